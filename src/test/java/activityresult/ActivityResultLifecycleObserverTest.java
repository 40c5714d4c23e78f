/*
 * Checks how ActivityResultLifecycleObserver works with a ResultRegistry. On start, it registers
 * the key's parser and callback and delivers the results waiting for that key. On stop, it drops
 * only the launcher entry. On destroy, it forgets the key in all three stores and leaves other
 * keys alone.
 */
package activityresult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import contracts.ActivityResultParser;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityResultLifecycleObserverTest {

    static class Owner implements LifecycleOwner {
        final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

        @Override
        public Lifecycle getLifecycle() {
            return lifecycle;
        }
    }

    @Test
    public void deliversOnStartDetachesOnStopUnregistersOnDestroy() {
        ResultRegistry registry = new ResultRegistry();
        List<Object> delivered = new ArrayList<>();
        ResultCallback callback = delivered::add;
        // The parser joins the Intent action and the code, so a saved result with action saved and
        // code 7 is delivered as saved:7.
        ActivityResultParser parser = (data, code) -> data.getAction() + ":" + code;
        registry.pendingResults.put("k", "pending");
        registry.savedState.putParcelable("k", new SavedActivityResult(7, new Intent("saved")));
        registry.pendingResults.put("other", "kept");

        Owner owner = new Owner();
        owner.lifecycle.addObserver(new ActivityResultLifecycleObserver(registry, "k", callback, parser));
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        // The already parsed pending value is expected first, then the parsed saved-state one, and
        // both are then removed from the registry.
        assertEquals("[pending, saved:7]", delivered.toString());
        assertSame(parser, registry.launchers.get("k").parser);
        assertSame(callback, registry.launchers.get("k").callback);
        assertFalse(registry.pendingResults.containsKey("k"));
        assertFalse(registry.savedState.containsKey("k"));

        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        assertFalse(registry.launchers.containsKey("k"));
        // Restarting registers the launcher again but delivers nothing new, because the first
        // start emptied both stores for k.
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
        assertTrue(registry.launchers.containsKey("k"));
        assertEquals(2, delivered.size());

        // Results added after stop must not be delivered: destroy discards them, so delivered
        // stays at two, and the unrelated key other survives.
        registry.pendingResults.put("k", "late");
        registry.savedState.putParcelable("k", new SavedActivityResult(1, new Intent("late")));
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        assertFalse(registry.launchers.containsKey("k"));
        assertFalse(registry.pendingResults.containsKey("k"));
        assertFalse(registry.savedState.containsKey("k"));
        assertEquals("kept", registry.pendingResults.get("other"));
        assertEquals(2, delivered.size());
    }
}

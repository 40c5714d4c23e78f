/*
 * Checks that TaskManagerSupplier lists the module's registered tasks or unregisters them all,
 * depending on the index given to its constructor.
 */
package expo.modules.taskManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import kotlin.Unit;
import org.junit.Test;

public class TaskManagerSupplierTest {

    @Test
    public void listsThenUnregistersTheTasks() {
        TaskManagerModule module = new TaskManagerModule();
        Map<String, Object> options = Map.of("interval", 60);
        module.tasks.put("sync", options);
        // Index 0 returns one map per task, holding its name under taskName and the options under
        // options.
        List<?> listed = (List<?>) new TaskManagerSupplier(module, 0).invoke();
        assertEquals(1, listed.size());
        assertEquals("sync", ((Map<?, ?>) listed.get(0)).get("taskName"));
        assertSame(options, ((Map<?, ?>) listed.get(0)).get("options"));

        // Index 1 clears every task and returns Unit.
        assertSame(Unit.INSTANCE, new TaskManagerSupplier(module, 1).invoke());
        assertTrue(module.tasks.isEmpty());
    }
}

// Stand-in for an already-done future: kind 1 has failed with the given error, any other kind holds the value.
package H;

import com.google.common.util.concurrent.D_2;

public class ImmediateFuture extends D_2 {
    public ImmediateFuture(Object value, int kind) {
        if (kind == 1) {
            setException((Throwable) value);
        } else {
            set(value);
        }
    }
}

// Stand-in for an already-done future: kind 1 has failed with the given error, any other kind holds the value.
package futures;

import com.google.common.util.concurrent.AbstractFuture;

public class ImmediateFuture extends AbstractFuture<Object> {
    public ImmediateFuture(Object value, int kind) {
        if (kind == 1) {
            setException((Throwable) value);
        } else {
            set(value);
        }
    }
}

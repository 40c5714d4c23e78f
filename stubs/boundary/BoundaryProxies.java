// Stand-in for the WebView support boundary helper: gives an invocation handler the face of a boundary interface.
package boundary;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class BoundaryProxies {
    private BoundaryProxies() {
    }

    public static <T> T asBoundary(Class<T> boundary, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return boundary.cast(Proxy.newProxyInstance(boundary.getClassLoader(), new Class<?>[] {boundary}, handler));
    }
}

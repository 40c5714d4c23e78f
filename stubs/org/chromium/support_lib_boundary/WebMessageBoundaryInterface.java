// Stand-in for WebView's boundary interface of a web message: its data and the ports sent with it.
package org.chromium.support_lib_boundary;

import java.lang.reflect.InvocationHandler;

public interface WebMessageBoundaryInterface {
    String getData();

    InvocationHandler[] getPorts();
}

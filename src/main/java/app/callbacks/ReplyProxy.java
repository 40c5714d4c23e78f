/*
 * The support-library face of the reply proxy WebView hands a web message listener; one per boundary
 * proxy, made through getOrCreatePeer.
 */
package app.callbacks;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

public class ReplyProxy {
    public final JsReplyProxyBoundaryInterface boundary;

    public ReplyProxy(JsReplyProxyBoundaryInterface boundary) {
        this.boundary = boundary;
    }
}

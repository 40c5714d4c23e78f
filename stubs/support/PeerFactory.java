// Stand-in for a merged peer factory picked by kind; kind 6 makes the reply proxy of a boundary reply proxy.
package support;

import app.callbacks.ReplyProxy;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

import java.util.concurrent.Callable;

public class PeerFactory implements Callable<Object> {
    private final Object boundary;
    private final int kind;

    public PeerFactory(Object boundary, int kind) {
        this.boundary = boundary;
        this.kind = kind;
    }

    @Override
    public Object call() {
        if (kind != 6) {
            throw new IllegalStateException("Unknown kind " + kind);
        }
        return new ReplyProxy((JsReplyProxyBoundaryInterface) boundary);
    }
}

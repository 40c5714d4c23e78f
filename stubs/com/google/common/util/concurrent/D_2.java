// Stand-in for the shrunk form of SettableFuture: a future its owner completes by hand.
package com.google.common.util.concurrent;

public class D_2 extends AbstractFuture<Object> implements x_2 {
    @Override
    public boolean set(Object value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable error) {
        return super.setException(error);
    }

    @Override
    public boolean setFuture(ListenableFuture<?> future) {
        return super.setFuture(future);
    }
}

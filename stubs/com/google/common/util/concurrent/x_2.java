// Stand-in for the shrunk form of ListenableFuture: a future that runs listeners when done.
package com.google.common.util.concurrent;

public interface x_2 extends ListenableFuture<Object> {
}

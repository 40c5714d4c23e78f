// Stand-in for React Native's UIImplementation (React Native stand-in): queued view operations run
// in order when a batch is dispatched.
package com.facebook.react.uimanager;

import java.util.ArrayList;
import java.util.List;

public class UIImplementation {
    public final List<Runnable> pendingOperations = new ArrayList<>();
    public int lastBatchId;

    public void dispatchViewUpdates(int batchId) {
        List<Runnable> operations;
        synchronized (pendingOperations) {
            operations = new ArrayList<>(pendingOperations);
            pendingOperations.clear();
        }
        for (Runnable operation : operations) {
            operation.run();
        }
        lastBatchId = batchId;
    }
}

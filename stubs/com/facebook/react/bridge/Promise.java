// Stand-in for React Native's Promise: settled once by a module method; the JS side reads the outcome.
package com.facebook.react.bridge;

public class Promise {
    private boolean settled;
    private boolean rejected;
    private Object value;
    private String code;
    private String message;

    public synchronized void resolve(Object value) {
        if (settled) return;
        settled = true;
        this.value = value;
        notifyAll();
    }

    public synchronized void reject(String code, String message) {
        if (settled) return;
        settled = true;
        rejected = true;
        this.code = code;
        this.message = message;
        notifyAll();
    }

    public synchronized boolean isSettled() {
        return settled;
    }

    public synchronized boolean isRejected() {
        return rejected;
    }

    /** The resolved value (null while pending or when rejected). */
    public synchronized Object getValue() {
        return value;
    }

    public synchronized String getMessage() {
        return message;
    }

    @Override
    public synchronized String toString() {
        if (!settled) return "pending";
        return rejected ? "rejected " + code + ": " + message : "resolved " + value;
    }
}

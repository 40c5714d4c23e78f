/*
 * Implements the Expo Promise by keeping the resolved value, or the rejection's code, message and
 * cause, in public fields that tests read afterwards.
 */
package expo.modules;

import expo.modules.kotlin.Promise;

/** Keeps how a promise was settled. */
public class RecordingPromise implements Promise {
    public Object value;
    public String code;
    public String message;
    public Throwable cause;

    @Override
    public void resolve(Object value) {
        this.value = value;
    }

    @Override
    public void reject(String code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }
}

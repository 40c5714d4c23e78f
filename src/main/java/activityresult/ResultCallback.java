/*
 * Receives a parsed activity result for the key it was registered under.
 */
package activityresult;

public interface ResultCallback {
    void onActivityResult(Object result);
}

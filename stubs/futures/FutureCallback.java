// Stand-in for a future's callback: told the value or the failure once the future is done.
package futures;

public interface FutureCallback {
    void onSuccess(Object result);

    void onFailure(Throwable t);
}

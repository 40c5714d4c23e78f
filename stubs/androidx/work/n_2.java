// Stand-in for WorkManager's ListenableWorker.Result.Retry under its shrunk name: run the work again later.
package androidx.work;

public final class n_2 extends ListenableWorker.Result {
    @Override
    public Data getOutputData() {
        return Data.EMPTY;
    }

    @Override
    public String toString() {
        return "Retry";
    }
}

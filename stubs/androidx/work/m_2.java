// Stand-in for WorkManager's ListenableWorker.Result.Failure under its shrunk name: a failed result.
package androidx.work;

public final class m_2 extends ListenableWorker.Result {
    @Override
    public Data getOutputData() {
        return Data.EMPTY;
    }

    @Override
    public String toString() {
        return "Failure {mOutputData=" + getOutputData() + '}';
    }
}

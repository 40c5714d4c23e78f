// Stand-in for an observer of an observable value, told each new value on its own executor.
package observers;

public interface StateObserver {
    void onNewData(Object value);
}

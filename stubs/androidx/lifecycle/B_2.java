// Stand-in for the shrunk form of LiveData: f observes forever, i removes an observer.
package androidx.lifecycle;

public class B_2 extends LiveData<Object> {
    public void f(Observer<Object> observer) {
        observeForever(observer);
    }

    public void i(Observer<Object> observer) {
        removeObserver(observer);
    }
}

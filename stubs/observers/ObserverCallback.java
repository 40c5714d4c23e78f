// Stand-in for an observer of a live value; LiveData calls it with each new value.
package observers;

import androidx.lifecycle.Observer;

public interface ObserverCallback extends Observer<Object> {
}

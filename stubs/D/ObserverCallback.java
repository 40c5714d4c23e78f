// Stand-in for an observer of a live value; the LiveData stand-in calls it with each new value.
package D;

import androidx.lifecycle.Observer;

public interface ObserverCallback extends Observer<Object> {
}

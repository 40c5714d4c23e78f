// Stand-in for a merged holder class whose one value, the object it watches or calls, sits in target.
package callbacks;

public class ObserverHolder {
    public final Object target;

    public ObserverHolder(Object target) {
        this.target = target;
    }
}

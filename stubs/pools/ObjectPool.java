// Stand-in for a bounded pool of reusable objects; the code only builds it with its capacity.
package pools;

public class ObjectPool {
    public final int capacity;

    public ObjectPool(int capacity) {
        this.capacity = capacity;
    }
}

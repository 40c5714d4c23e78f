// Stand-in for a callback that is handed one result.
package functional;

public interface ResultConsumer {
    void accept(Object result);
}

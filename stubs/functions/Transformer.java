// Stand-in for a one-argument function type: takes a value and returns a result.
package functions;

public interface Transformer {
    Object invoke(Object arg);
}

// Stand-in for a zero-argument function type: returns a result when invoked.
package functions;

public interface TimeMachineHost {
    Object invoke();
}

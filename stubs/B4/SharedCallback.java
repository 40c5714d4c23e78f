// Stand-in for the callback a transport caller hands in with an event to schedule; the runnable does not keep it.
package B4;

public interface SharedCallback {
}

// Stand-in for a work runtime handle type; the callback it is merged into takes none of its methods.
package work;

public interface WorkHandle {
}

// Stand-in for the neighbour function of a graph walk.
package graph;

public interface Neighbors {
    Iterable<Object> getNeighbors(Object current);
}

// Stand-in for something that refreshes its state on request.
package refresh;

public interface Refreshable {
    void refresh();
}

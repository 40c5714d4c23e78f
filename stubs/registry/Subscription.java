// Stand-in for a subscription that is ended by closing it.
package registry;

public interface Subscription {
    void close();
}

// Stand-in for a call made on a connected API client, completing the task source it is given.
package api;

public interface RemoteCall {
    void accept(Object client, Object source);
}

// Stand-in for the notifier a listener holder runs against its listener.
package api;

public interface ListenerNotifier {
    void notifyListener(Object listener);
}

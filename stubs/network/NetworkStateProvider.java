// Stand-in for a network-state source that tells whether the device is online.
package network;

public interface NetworkStateProvider {
    boolean isConnected();
}

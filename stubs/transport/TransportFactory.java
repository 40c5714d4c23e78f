// Stand-in for a transport backend: decorates an event before it is stored for sending.
package transport;


public interface TransportFactory {
    TransportEvent decorate(TransportEvent event);
}

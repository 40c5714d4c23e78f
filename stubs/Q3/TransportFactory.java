// Stand-in for a transport backend: decorates an event before it is stored for sending.
package Q3;

import S3.TransportEvent;

public interface TransportFactory {
    TransportEvent decorate(TransportEvent event);
}

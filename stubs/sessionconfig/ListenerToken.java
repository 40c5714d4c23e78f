// Stand-in for the token a surface update listener is registered under in a session configuration.
package sessionconfig;

public class ListenerToken {
}

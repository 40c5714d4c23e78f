// Stand-in for a component reference that owns a completer.
package registry;

public class ComponentRef {
    public Object completer;
}

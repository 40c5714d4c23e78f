// Stand-in for an entry of a registry map: it updates itself on request.
package registry;

public interface RegistryEntry {
    void update();
}

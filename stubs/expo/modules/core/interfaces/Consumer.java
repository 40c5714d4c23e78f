// Stand-in for a callback that takes one value.
package expo.modules.core.interfaces;

public interface Consumer {
    void apply(Object value);
}

// Stand-in for the shrinker's merged holder class: a small wrapper whose one value sits in field value.
package holders;

public class ValueHolder {
    public Object value;

    public ValueHolder() {
    }
}

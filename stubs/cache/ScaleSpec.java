// Stand-in for a scale setting: a count, a factor and whether it applies exactly.
package cache;

public class ScaleSpec {
    public final int count;
    public final float factor;
    public final boolean exact;

    public ScaleSpec(int count, float factor, boolean exact) {
        this.count = count;
        this.factor = factor;
        this.exact = exact;
    }
}

// Stand-in for the shrinker's merged holder class: a small wrapper whose one value sits in field V.
package android.support.v4.media;

public class s_2 {
    public Object V;

    public s_2() {
    }
}

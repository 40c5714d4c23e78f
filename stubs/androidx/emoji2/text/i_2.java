// Stand-in for emoji2's metadata loader interface: loads the emoji metadata and tells the callback.
package androidx.emoji2.text;

public interface i_2 {
    void b(k callback);
}

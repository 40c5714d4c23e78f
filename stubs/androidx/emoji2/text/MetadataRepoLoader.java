// Stand-in for emoji2's MetadataRepoLoader: loads the emoji metadata and tells the callback.
package androidx.emoji2.text;

public interface MetadataRepoLoader {
    void load(MetadataRepoLoaderCallback callback);
}

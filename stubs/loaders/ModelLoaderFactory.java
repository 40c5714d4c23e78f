// Stand-in for Glide's model loader factory: builds its loader, maybe from other registered loaders.
package loaders;

public interface ModelLoaderFactory {
    ModelLoader build(MultiModelLoaderFactory factory);
}

// Stand-in for Glide's loader registry: the loader for a model class and data class.
package loaders;

public interface MultiModelLoaderFactory {
    ModelLoader build(Class<?> modelClass, Class<?> dataClass);
}

// Stand-in for the Kotlin compiler's SourceElement: the source a declaration came from.
package descriptors;

public interface SourceElement {
}

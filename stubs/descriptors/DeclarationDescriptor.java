// Stand-in for the Kotlin compiler's DeclarationDescriptor: any declaration (class, function, property).
package descriptors;

public interface DeclarationDescriptor {
}

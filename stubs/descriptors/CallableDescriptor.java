// Stand-in for the Kotlin compiler's CallableDescriptor: a function or property declaration.
package descriptors;

public interface CallableDescriptor extends DeclarationDescriptor {
}

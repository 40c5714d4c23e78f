// Stand-in for the Kotlin compiler's ClassifierDescriptor: a class or type parameter, and its original declaration.
package descriptors;

public interface ClassifierDescriptor extends DeclarationDescriptor {
    // The declaration this one was substituted from; an unsubstituted one is its own original.
    default ClassifierDescriptor getOriginal() {
        return this;
    }
}

// Stand-in for the Kotlin compiler's ClassDescriptor: a class declaration and its default type.
package descriptors;

import typesystem.KotlinType;

public interface ClassDescriptor extends DeclarationDescriptor {
    // The class's type with its own type parameters as arguments.
    KotlinType getDefaultType();
}

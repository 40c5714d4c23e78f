// Stand-in for the Kotlin compiler's ClassDescriptor: a class declaration and its default type.
package descriptors;

import typesystem.KotlinType;
import typesystem.TypeConstructor;

public interface ClassDescriptor extends ClassifierDescriptor {
    // The class's type with its own type parameters as arguments.
    KotlinType getDefaultType();

    // The constructor of the class's type: the class itself and its supertypes.
    default TypeConstructor getTypeConstructor() {
        return getDefaultType().getConstructor();
    }
}

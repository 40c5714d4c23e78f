// Stand-in for the Kotlin compiler's TypeConstructor: the classifier a type is built on and its supertypes.
package typesystem;

import descriptors.ClassifierDescriptor;

import java.util.Collection;

public class TypeConstructor {
    private final ClassifierDescriptor declarationDescriptor;
    private final Collection<KotlinType> supertypes;

    public TypeConstructor(ClassifierDescriptor declarationDescriptor, Collection<KotlinType> supertypes) {
        this.declarationDescriptor = declarationDescriptor;
        this.supertypes = supertypes;
    }

    // null for a constructor with no classifier behind it
    public ClassifierDescriptor getDeclarationDescriptor() {
        return declarationDescriptor;
    }

    public Collection<KotlinType> getSupertypes() {
        return supertypes;
    }
}

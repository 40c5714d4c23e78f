// Stand-in for the Kotlin compiler's DeclarationDescriptorImpl: the base of named descriptors.
package descriptorimpl;

import descriptors.DeclarationDescriptor;
import names.Name;

public abstract class DescriptorImpl implements DeclarationDescriptor {
    private final Name name;

    protected DescriptorImpl(Name name) {
        this.name = name;
    }

    public Name getName() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name;
    }
}

// Stand-in for a class mapping (e.g. Kotlin to Java classes): the mapped class, or null if the class maps to none.
package mapping;

import descriptors.ClassDescriptor;

public interface ClassMapper {
    ClassDescriptor map(ClassDescriptor descriptor);
}

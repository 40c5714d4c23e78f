// Stand-in for the Kotlin compiler's KotlinType: a type, printed as it is written in source.
package typesystem;

public class KotlinType {
    private final String presentation;
    private final TypeConstructor constructor;

    public KotlinType(String presentation) {
        this(presentation, null);
    }

    public KotlinType(String presentation, TypeConstructor constructor) {
        this.presentation = presentation;
        this.constructor = constructor;
    }

    public TypeConstructor getConstructor() {
        return constructor;
    }

    @Override
    public String toString() {
        return presentation;
    }
}

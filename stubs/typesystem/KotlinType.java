// Stand-in for the Kotlin compiler's KotlinType: a type, printed as it is written in source.
package typesystem;

public class KotlinType {
    private final String presentation;

    public KotlinType(String presentation) {
        this.presentation = presentation;
    }

    @Override
    public String toString() {
        return presentation;
    }
}

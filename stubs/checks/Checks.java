// Stand-in for a library's argument checks.
package checks;

public final class Checks {
    private Checks() {
    }

    public static void requireNonNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}

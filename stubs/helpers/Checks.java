// Stand-in for a preconditions helper: a false state throws IllegalStateException with the message.
package helpers;

public final class Checks {
    private Checks() {
    }

    public static void checkState(String message, boolean state) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }
}

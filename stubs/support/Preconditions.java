// Stand-in for a preconditions helper: a false state throws IllegalStateException with the message.
package support;

public final class Preconditions {
    private Preconditions() {
    }

    public static void checkState(String message, boolean state) {
        if (!state) {
            throw new IllegalStateException(message);
        }
    }
}

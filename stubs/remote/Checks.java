// Stand-in for play-services preconditions: a false argument throws IllegalArgumentException with the message.
package remote;

public final class Checks {
    private Checks() {
    }

    public static void checkArgument(String message, boolean argument) {
        if (!argument) {
            throw new IllegalArgumentException(message);
        }
    }
}

// Stand-in for the name helper of encoder session state codes (1 to 5); 0 is no state.
package helpers;

public final class StringUtils {
    private static final String[] NAMES = {
        "NOT_INITIALIZED", "INITIALIZING", "PENDING_RELEASE", "READY", "RELEASED",
    };

    private StringUtils() {
    }

    public static String stateName(int state) {
        return state >= 1 && state <= NAMES.length ? NAMES[state - 1] : "null";
    }
}

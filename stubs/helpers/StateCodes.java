// Stand-in for the switch map of state codes: code n (from 1) is ordinal n - 1; code 0 is no state.
package helpers;

public final class StateCodes {
    private StateCodes() {
    }

    public static int ordinal(int code) {
        if (code == 0) {
            throw new NullPointerException("No state");
        }
        return code - 1;
    }
}

package it.jalvedex.lpx.api.check;

/**
 * The verdict of a check on a packet: let it pass, let it pass after it was changed, or drop it.
 */
public enum CheckResult {
    ALLOW,
    DENY,
    CHANGE;

    private static String marker;

    /**
     * Merges two verdicts: the stronger one wins, DENY over CHANGE over ALLOW.
     * @param first The first verdict.
     * @param second The second verdict.
     * @return The stronger of the two.
     */
    public static CheckResult merge(CheckResult first, CheckResult second) {
        if (first == DENY || second == DENY) {
            return DENY;
        }
        if (first == CHANGE || second == CHANGE) {
            return CHANGE;
        }
        return ALLOW;
    }

    /**
     * Obfuscator flow marker; nothing sets it, so it stays null.
     * @return The marker.
     */
    public static String getMarker() {
        return marker;
    }
}

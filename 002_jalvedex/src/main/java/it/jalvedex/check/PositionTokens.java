// Adventure's BlockNBTComponentImpl.Tokens (package-private in the served jar): only what Vector3Impl calls.
package it.jalvedex.check;

final class PositionTokens {
    private static final String LOCAL_SYMBOL = "^";

    private PositionTokens() {
    }

    static String serializeLocal(double value) {
        return LOCAL_SYMBOL + value;
    }
}

// adventure-nbt's BinaryTagScope.NoOp (not served): the scope that does nothing, returned by LimitedDataInput.
package it.jalvedex.check;

final class Sentinels {
    static final Scope EMPTY = () -> {
    };

    private Sentinels() {
    }
}

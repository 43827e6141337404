// adventure-nbt's DoubleBinaryTagImpl (package-private upstream, not served): what DoubleTag2 creates.
package it.jalvedex.check;

final class DoubleValue implements DoubleTag2 {
    private final double value;

    DoubleValue(double value) {
        this.value = value;
    }

    @Override
    public double value() {
        return this.value;
    }
}

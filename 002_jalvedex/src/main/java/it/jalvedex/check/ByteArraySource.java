package it.jalvedex.check;

/**
 * Wraps a byte array as a ByteSource, returning the same array reference it was given.
 */
final class ByteArraySource implements ByteSource
{
    final byte[] data;
    
    ByteArraySource(final byte[] data) {
        this.data = data;
    }
    
    @Override
    public byte[] bytes() {
        return this.data;
    }
}

/*
 * Mutable box around a byte array; getter and setter share the same reference, uncopied.
 */
package it.jalvedex.check;

public class ByteHolder {
    private byte[] bytes;

    public ByteHolder(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}

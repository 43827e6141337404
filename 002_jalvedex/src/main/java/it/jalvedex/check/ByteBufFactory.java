/*
 * Declares operations that each return a buffer, typed only as Object.
 */
package it.jalvedex.check;

public interface ByteBufFactory {

    Object wrappedBuffer(byte[] bytes);

    Object copiedBuffer(byte[] bytes);

    Object buffer();

    Object directBuffer();

    Object compositeBuffer();
}

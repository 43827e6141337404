// The packet library's packet processing exception (PacketProcessException), as the event copies declare it and
// PacketDecoder2 looks for it in a cause chain.
package it.jalvedex.check;

public class CodecException extends Exception {

    public CodecException(String message) {
        super(message);
    }
}

// adventure-nbt's BinaryTagScope (package-private upstream, not served): what LimitedDataInput implements.
package it.jalvedex.check;

import java.io.IOException;

interface Scope extends AutoCloseable {
    @Override
    void close() throws IOException;
}

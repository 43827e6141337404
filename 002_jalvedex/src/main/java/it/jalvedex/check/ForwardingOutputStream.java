package it.jalvedex.check;

import java.io.IOException;
import java.io.OutputStream;

class ForwardingOutputStream extends OutputStream {

  final OutputStream stream;

  ForwardingOutputStream(final OutputStream stream) {
    this.stream = stream;
  }

  @Override
  public void write(final int b) throws IOException {
    this.stream.write(b);
  }

  @Override
  public void write(final byte[] b) throws IOException {
    this.stream.write(b);
  }

  @Override
  public void write(final byte[] b, final int off, final int len) throws IOException {
    this.stream.write(b, off, len);
  }

}

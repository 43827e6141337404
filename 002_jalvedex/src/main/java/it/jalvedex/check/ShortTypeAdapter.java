/*
 * Reads JSON numbers as Short by narrowing in.nextInt(), and writes any Number back unchanged.
 * Whether a JSON null token is consumed and returned as null depends on RuntimeFlags.current().
 */
package it.jalvedex.check;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class ShortTypeAdapter extends TypeAdapter<Number> {
  private static final long key;
  
  static {
    key = 109059905502426L;
  }
  
  @Override
  public Number read(JsonReader in) throws IOException {
    long key = ShortTypeAdapter.key ^ 0x13C20759A07BL;
    String[] flags = RuntimeFlags.current();
    // The null check is only done while the flags are present
    if (flags != null)
      try {
        if (in.peek() == JsonToken.NULL) {
          in.nextNull();
          return null;
        } 
      } catch (NumberFormatException exception) {
        throw passThrough(exception);
      }  
    try {
      // The narrowing cast keeps the low 16 bits, so 70000 becomes 4464.
      return (short)in.nextInt();
    } catch (NumberFormatException ex) {
      // nextInt throws NumberFormatException for non-integer values, which surfaces here as a Gson
      // syntax error.
      throw new JsonSyntaxException(ex);
    } 
  }
  
  @Override
  public void write(JsonWriter out, Number value) throws IOException {
    out.value(value);
  }
  
  private static NumberFormatException passThrough(NumberFormatException input) {
    return input;
  }
}

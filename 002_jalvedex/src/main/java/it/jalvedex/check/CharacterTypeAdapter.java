/*
 * Gson adapter that maps a Character to and from a one-character JSON string. When
 * StringTable.getStrings() returns non-null, a JSON null reads as null and a null Character writes
 * as JSON null. In that case text of any other length is rejected with a message that starts with
 * token, which the static initializer decrypts with DES and interns once.
 */
package it.jalvedex.check;

import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class CharacterTypeAdapter extends TypeAdapter<Character> {

    private static final long seed;

    private static final String token;


    @Override
    public Character read(final JsonReader in) throws IOException {
        long key = seed ^ 0x2daab9e08af3L;
        String[] strings = StringTable.getStrings();
        if (strings != null && in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        final String value = in.nextString();
        int result = value.length();
        if (strings != null) {
            // With a non-null table, "a" yields 'a', while "" or "ab" throws JsonSyntaxException
            // carrying the bad text after token.
            if (result != 1) {
                throw new JsonSyntaxException(token + value);
            }
            result = value.charAt(0);
        }
        return (char) result;
    }

    @Override
    public void write(final JsonWriter out, final Character character) throws IOException {
        long key = seed ^ 0x6a99980dec19L;
        String[] strings = StringTable.getStrings();
        String text;
        if (strings != null && character == null) {
            text = null;
        } else {
            // A non-null Character becomes a one-character string, so 'x' is written as "x".
            text = String.valueOf(character);
        }
        out.value(text);
    }

    private static IOException asIOException (final IOException exception)
    {
        return exception;
    }

    /**
     * Each char consumes at least one byte, so bytes.length chars always suffice; for 0xE2 0x82
     * 0xAC the three-byte branch gives (2 << 12) | (2 << 6) | 0x2C = 0x20AC.
     */
    private static String decodeModifiedUtf8(final byte[] bytes)
    {
        final int j = bytes.length;
        final char[] chars = new char[j];
        int k = 0;
        for (int i = 0; i < j; i++)
        {
            final int value = 0xFF & bytes[i];
            if (value < 192)
            {
                chars[(k++)] = (char) value;
            }
            else if (value < 224)
            {
                chars[(k++)] = (char) ((char) (value & 0x1F) << 6 | (char) (bytes[(++i)] & 0x3F));
            }
            else if (i < j - 2)
            {
                chars[(k++)] = (char) ((char) (value & 0xF) << 12 | (char) (bytes[(++i)] & 0x3F) << 6 | (char) (bytes[(++i)] & 0x3F));
            }
        }
        return new String(chars, 0, k);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    static
    {
        try
        {
            seed = 33356817070011L;
            long key = seed ^ 0x6d7dd905e1b4L;
            // DES in CBC mode with PKCS5 padding; the key bytes come from key, most significant
            // byte first.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(int)(key >>> 56));
            for (int i = 1; i < 8; i++)
            {
                keyBytes[i] = ((byte)(int)(key << i * 8 >>> 56));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            token = decodeModifiedUtf8(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
        }
        catch (Throwable thrown)
        {
            // Throwing the result lets the compiler treat the catch as ending abruptly, so both
            // final fields stay definitely assigned; any exception here fails class
            // initialization.
            throw sneakyThrow(thrown);
        }
    }
}

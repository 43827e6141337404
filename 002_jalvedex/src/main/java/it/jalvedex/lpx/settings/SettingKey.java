/*
 * Holds four settings properties whose key strings are decrypted once, when the class loads, and
 * then passed with a parser and a default to PropertyFactory. The static initializer builds a DES
 * key from a constant and decrypts a series of length-prefixed chunks taken from two encoded
 * strings. It then assigns each property from a fixed slot of the results. Any failure is rethrown
 * unchanged.
 */
package it.jalvedex.lpx.settings;

import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ApiStatus.Internal
public final class SettingKey {

	/**
	 * Parsed with Boolean.parseBoolean, defaulting to false, and keyed by decrypted[3].
	 */
	public static final Property<Boolean> defaultOffToggle;

	public static final Property<String> optionalString;

	public static final Property<Boolean> defaultOnToggle;

	public static final Property<Boolean> secondDefaultOffToggle;

	/**
	 * Set to a one-element array by the static initializer when it is still null.
	 */
	private static String[] storedArray;

	// Decrypts the property keys in chunks, then creates the properties from them.
	static {
		try {
			long keySeed = 0x1bffa55c39f1L ^ 0x2a37c4d3baceL;
			if (getStoredArray() == null) {
				setStoredArray(new String[1]);
			}
			Cipher instance;
			Cipher cipher = instance = Cipher.getInstance("");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			// The key bytes are the seed's eight bytes from most to least significant: shifting
			// left by i*8 and then right by 56 isolates byte i, so i=1 takes bits 55..48.
			keyBytes[0] = (byte) (int) (keySeed >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (keySeed << i * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			String[] decrypted = new String[4];
			int index = 0;
			String encoded = "";
			int length = ""
					.length();
			char chunkLength = ' ';
			// Starts at -1 because each pass increments the offset before cutting a chunk; the
			// char just after a chunk holds the next chunk's length.
			int offset = -1;
			outer: while (true) {
				offset++;
				String chunk = encoded.substring(offset, offset + chunkLength);
				int state = -1;
				while (true) {
					String plain = decodeBytes(instance.doFinal(chunk.getBytes(""))).intern();
					// State -1 reads the first encoded string; when it runs out, the default
					// branch switches to the second string with a chunk length of 40, and state 0
					// reads that string.
					switch (state) {
						case 0:
							decrypted[index++] = plain;
							if ((offset += chunkLength) < length) {
								chunkLength = encoded.charAt(offset);
								break;
							}
							// Slots fill in decryption order, so reordering the chunks reassigns
							// the keys.
							defaultOffToggle = property(decrypted[3], Boolean::parseBoolean, false);
							optionalString = property(decrypted[0], Function.identity(), null);
							defaultOnToggle = property(decrypted[1], Boolean::parseBoolean, Boolean.TRUE);
							secondDefaultOffToggle = property(decrypted[2], Boolean::parseBoolean, Boolean.FALSE);
							break outer;
						default:
							decrypted[index++] = plain;
							if ((offset += chunkLength) < length) {
								chunkLength = encoded.charAt(offset);
								continue outer;
							}
							encoded = "";
							length = ""
									.length();
							chunkLength = '(';
							offset = -1;
							break;
					}
					offset++;
					chunk = encoded.substring(offset, offset + chunkLength);
					state = 0;
				}
			}
		} catch (Throwable thrown) {
			// Rethrows the original throwable without wrapping it, checked or not.
			throw sneakyThrow(thrown);
		}
	}

	@NotNull
	public static <T> Property<T> property(final @NotNull String key, final @NotNull Function<String, T> parser, final @Nullable T defaultValue) {
		return PropertyFactory.property(key, parser, defaultValue);
	}

    private SettingKey() {
    }

	public static void setStoredArray(String[] values) {
		storedArray = values;
	}

	public static String[] getStoredArray() {
		return storedArray;
	}

	// Turns UTF-8 style encoded bytes back into characters.
	private static String decodeBytes(byte[] bytes) {
		int count = 0;
		int length;
		char[] chars = new char[length = bytes.length];
		for (int pos = 0; pos < length; pos++) {
			int lead;
			// Bytes below 192 map to one char, 192-223 begin two-byte sequences and larger values
			// begin three-byte ones; 0xC3 0xA9 gives (3<<6)|0x29 = 0xE9.
			if ((lead = 0xff & bytes[pos]) < 192) {
				chars[count++] = (char) lead;
			} else if (lead < 224) {
				char high = (char) ((char) (lead & 0x1f) << 6);
				pos++;
				char combined = (char) (high | (char) (bytes[pos] & 0x3f));
				chars[count++] = combined;
			} else if (pos < length - 2) {
				char high = (char) ((char) (lead & 0xf) << 12);
				pos++;
				char middle = (char) (high | (char) (bytes[pos] & 0x3f) << 6);
				pos++;
				char combined = (char) (middle | (char) (bytes[pos] & 0x3f));
				chars[count++] = combined;
			}
		}
		return new String(chars, 0, count);
	}

	/**
	 * The cast to T makes the throw unchecked, and the return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

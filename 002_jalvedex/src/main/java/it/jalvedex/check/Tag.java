/*
 * Base for tag values that report an NBTType, define equality and hashing, and produce copies.
 * Every instance returns the same string from toString; the static initializer decrypts that
 * string once. A static, mutable registered name is reset to null during class loading and can
 * then be changed through the setter.
 */
package it.jalvedex.check;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class Tag {
	private static String registeredName;

	private static final long key;
	private static final String label;

	static {
		try {
			key = 64167764437174L;
			long stringKey = key ^ 0x7aff24bb8965L;
			setRegisteredName(null);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			// Splits the 64-bit key into eight bytes, most significant first: byte p is the key
			// shifted left by 8p, then right by 56.
			keyBytes[0] = (byte) (int) (stringKey >>> 56);
			for (int position = 1; position < 8; position++) {
				keyBytes[position] = (byte) (int) (stringKey << position * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			label = decodeUtf(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
		} catch (Throwable undeclared) {
			// Checked exceptions escape the initializer unwrapped here, so class initialization
			// fails.
			throw rethrow(undeclared);
		}
	}

	public abstract NBTType<?> getType();

	@Override
	public abstract boolean equals(Object obj);

	@Override
	public abstract int hashCode();

	@Override
	public String toString() {
		return label;
	}

	public abstract Tag copy();

	public static void setRegisteredName(String name) {
		Tag.registeredName = name;
	}

	public static String getRegisteredName() {
		return Tag.registeredName;
	}

	// decodes modified UTF-8 bytes into a string
	private static String decodeUtf(byte[] bytes) {
		int count = 0;
		int length;
		char[] chars = new char[length = bytes.length];
		for (int index = 0; index < length; index++) {
			int current;
			// Bytes below 192 map straight to a char. Lead bytes 192–223 take two bytes and higher
			// lead bytes take three; a three-byte lead too near the end is dropped. Example: 0xC3
			// 0xA9 gives (0x03<<6)|0x29 = 0xE9.
			if ((current = 0xff & bytes[index]) < 192) {
				chars[count++] = (char) current;
			} else if (current < 224) {
				char high = (char) ((char) (current & 0x1f) << 6);
				index++;
				char combined = (char) (high | (char) (bytes[index] & 0x3f));
				chars[count++] = combined;
			} else if (index < length - 2) {
				char high = (char) ((char) (current & 0xf) << 12);
				index++;
				char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
				index++;
				char combined = (char) (middle | (char) (bytes[index] & 0x3f));
				chars[count++] = combined;
			}
		}
		return new String(chars, 0, count);
	}

	/**
	 * Declared to return RuntimeException so a caller can write throw rethrow(t), yet it throws t
	 * itself, whether checked or not.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

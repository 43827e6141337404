/*
 * Implements ValueProvider by returning one fixed ProvidedValue for every key. The static
 * initializer DES-decrypts the text placed between the interface name and the value in toString.
 * equals compares wrapped values by reference and hashCode delegates to the wrapped value.
 */
package it.jalvedex.lpx;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ValueSource implements ValueProvider {
   /**
    * Returned for any key; hashCode dereferences it, so it must be non-null for hashing.
    */
   private final ProvidedValue resolved;
   private static final long KEY;
   private static final String VALUE_PREFIX;

   // Decrypts the text placed before the value in toString()
   static {
      try {
         KEY = 51342504125884L;
         // The key is derived by XOR and split big-endian into eight bytes, as in ConfigFile.
         long cipherKey = KEY ^ 0x6c31ca880f78L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (cipherKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
         }
         // Mode 2 is decrypt, with an all-zero IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         VALUE_PREFIX = decode(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   private ValueSource(ProvidedValue value) {
      this.resolved = value;
   }

   @Override
   @NotNull
   public ProvidedValue value(@NotNull String key) {
      return this.resolved;
   }

   @Override
   public String toString() {
      StateFlag[] states = StateHolder.getStates();
      String text = ValueProvider.class.getSimpleName() + VALUE_PREFIX + this.resolved + ")";
      // When no states exist, StateFlag.update is called with five null entries after the text is
      // built.
      if (states == null) {
         StateFlag.update(new String[5]);
      }
      return text;
   }

   @Override
   public boolean equals(@Nullable Object other) {
      StateFlag[] states = StateHolder.getStates();
      Object compared = this;
      if (states != null) {
         // Identity short-circuits before any class check.
         if (this == other) {
            return true;
         }
         compared = other;
      }
      if (compared == null) {
         return false;
      }
      // With the runtime guard states set, the classes are compared and the other value is cast
      Object candidate = this.getClass();
      if (states != null) {
         if (candidate != other.getClass()) {
            return false;
         }
         candidate = other;
      }
      ValueSource source = (ValueSource) candidate;
      // Wrapped values are compared by reference, not with equals.
      return this.resolved == source.resolved;
   }

   @Override
   public int hashCode() {
      return this.resolved.hashCode();
   }

   /**
    * The marker argument is not used; construction delegates to the private constructor.
    */
   ValueSource(ProvidedValue value, LogConfig marker) {
      this(value);
   }

   // Decodes modified UTF-8 bytes
   private static String decode(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int index = 0; index < length; index++) {
         int current;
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

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

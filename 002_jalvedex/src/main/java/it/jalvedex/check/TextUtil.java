/*
 * Cuts text down to a length limit, and drops one more character when the last kept character
 * matches mask. mask is fixed once, at class load, and trimLegacyFormat compares against it on
 * each call unless StringGuard.token() returns non-null.
 */
package it.jalvedex.check;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class TextUtil {
   /**
    * Set only in the static initializer; trimLegacyFormat compares a char against its low 32 bits.
    */
   private static final long mask;

   static {
      // Builds an 8-byte DES key big-endian from two XORed constants, decrypts one 8-byte block
      // with a zero IV and no padding, and packs the output big-endian into mask.
      try {
         long __k = 111799686691785L;
         long __ks = __k ^ 0x6f3a94b56117L;
         Cipher __dc = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory __kf = SecretKeyFactory.getInstance("DES");
         byte[] __kb = new byte[8];
         __kb[0] = (byte)((int)(__ks >>> 56));
         for (int i = 1; i < 8; i++) __kb[i] = (byte)((int)((__ks << i * 8) >>> 56));
         __dc.init(Cipher.DECRYPT_MODE, __kf.generateSecret(new DESKeySpec(__kb)), new IvParameterSpec(new byte[8]));
         long __dv = 5025584572874936231L;
         byte[] __in = new byte[] { (byte)((int)(__dv >>> 56)), (byte)((int)(__dv >>> 48)), (byte)((int)(__dv >>> 40)), (byte)((int)(__dv >>> 32)), (byte)((int)(__dv >>> 24)), (byte)((int)(__dv >>> 16)), (byte)((int)(__dv >>> 8)), (byte)((int)__dv) };
         byte[] __out = __dc.doFinal(__in);
         mask = (__out[0] & 0xFFL) << 56 | (__out[1] & 0xFFL) << 48 | (__out[2] & 0xFFL) << 40 | (__out[3] & 0xFFL) << 32 | (__out[4] & 0xFFL) << 24 | (__out[5] & 0xFFL) << 16 | (__out[6] & 0xFFL) << 8 | __out[7] & 0xFFL;
      } catch (Throwable thrown) {
         // Any failure escapes unchecked, so class initialisation fails and TextUtil cannot be
         // used.
         throw sneakyThrow(thrown);
      }
   }

   private TextUtil() {
   }

   public static String trimLegacyFormat(String text, int maxLength) {
      String guard = StringGuard.token();
      if (guard != null) {
         return text.length() == maxLength ? text.substring(0, maxLength - 1) : text.substring(0, maxLength);
      }
      // Text within the limit comes back unchanged.
      if (text.length() <= maxLength) {
         return text;
      } else {
         // With maxLength 5 and "abcdefg", the result is "abcde", or "abcd" when 'e' equals
         // (int)mask.
         return text.charAt(maxLength - 1) == (int)mask ? text.substring(0, maxLength - 1) : text.substring(0, maxLength);
      }
   }

   /**
    * The unchecked cast lets a checked Throwable leave without a throws clause; the
    * RuntimeException return type lets callers write throw before the call.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}

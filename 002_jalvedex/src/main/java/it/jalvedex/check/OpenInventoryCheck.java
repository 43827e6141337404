/*
 * Guards window click packets: a click is allowed only while the player has an open inventory, and
 * otherwise it is flagged with the clicked slot and denied. performCheck unpacks the player, a
 * long and the packet, and passes them to checkInventory with the long re-masked. checkInventory
 * also denies without flagging while InventoryClickCheck reports its guard active. The flag label
 * is decrypted once in the static initializer and turned into text by decodeString.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class OpenInventoryCheck extends BaseCheck<WindowClickPacket> {
   private static final long key;
   private static final String flagName;

   public OpenInventoryCheck(ProtocolPlayer player, CheckOptions options) {
      super(player, options, key ^ 0x2245e423c282L ^ 0x657a9a929e38L);
   }

   public CheckResult checkInventory(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer)args[0];
      WindowClickPacket windowClickPacket = (WindowClickPacket)args[1];
      long _kl = (Long)args[2];
      long _k = key ^ _kl;
      long _ci = _k ^ 0x4ab43cd0e34L;
      // While the guard is active every click is denied and nothing is flagged.
      boolean blocked = InventoryClickCheck.isGuardActive();
      if (!blocked) {
         if (player.getPlayer().getOpenInventory() != null) {
            return CheckResult.ALLOW;
         }
         // flags the click on a slot while no inventory is open
         this.checkPunish(new Object[]{_ci, windowClickPacket, new FlagInfo[]{FlagInfo.of(flagName, windowClickPacket.getSlot())}});
      }
      return CheckResult.DENY;
   }

   @Override
   public CheckResult performCheck(Object[] _elmArgs) {
      ProtocolPlayer player = (ProtocolPlayer)_elmArgs[0];
      long _elmV0 = (Long)_elmArgs[1];
      Object var1 = _elmArgs[2];
      WindowClickPacket packet = (WindowClickPacket)var1;
      // The long is XORed with a fixed constant here, then checkInventory mixes it with key again.
      return this.checkInventory(new Object[] {player, packet, (Object)(_elmV0 ^ 0x6665df93cd3cL)});
   }

   // decodes one-, two- and three-byte UTF-8 style sequences
   private static String decodeString(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int i = 0; i < length; i++) {
         int value;
         // Bytes below 192 become one char each, including stray continuation bytes from 128 to
         // 191.
         if ((value = 0xff & bytes[i]) < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            char high = (char)((char)(value & 0x1f) << 6);
            i++;
            // Two-byte form: five bits from the lead byte and six from the next; e.g. C3 A9 gives
            // (3<<6)|0x29 = 233.
            char combined = (char)(high | (char)(bytes[i] & 0x3f));
            chars[count++] = combined;
         } else if (i < length - 2) {
            char high = (char)((char)(value & 0xf) << 12);
            i++;
            char middle = (char)(high | (char)(bytes[i] & 0x3f) << 6);
            i++;
            char combined = (char)(middle | (char)(bytes[i] & 0x3f));
            chars[count++] = combined;
         }
      }
      // count can be below the input length, since each multi-byte sequence gives one char.
      return new String(chars, 0, count);
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   static {
      try {
         key = 49550272783L;
         long _kd = key ^ 0x3ddcf03cd88bL;
         Cipher _cb = Cipher.getInstance("DES" + "/" + "CBC" + "/" + "PKCS5Padding");
         SecretKeyFactory _skf = SecretKeyFactory.getInstance("DES");
         byte[] _es = new byte[8];
         _es[0] = (byte)((int)(_kd >>> 56));

         for(int _i = 1; _i < 8; ++_i) {
            _es[_i] = (byte)((int)((long)(_i * 8) & 63L) == 0L ? _kd : _kd << (int)((long)(_i * 8) & 63L) >>> 56);
         }

         _cb.init(2, _skf.generateSecret(new DESKeySpec(_es)), new IvParameterSpec(new byte[8]));
         // The decrypted bytes are decoded and interned once, so every flag reuses the same string
         // instance.
         flagName = decodeString(_cb.doFinal("".getBytes("ISO-8859-1"))).intern();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }
}

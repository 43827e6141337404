/*
 * Limits how often a player sends items of the checked type and how large the packets carrying
 * tagged items are. loadOptions reads three integers from the configuration: two become interval
 * counters and one becomes a size ceiling. performCheck passes each item to evaluate. evaluate
 * lets other item types through, denies and calls checkPunish when the rate counter trips, and
 * compares the last received packet's size with the ceiling for items whose NBT holds a given tag.
 * Option paths, defaults and flag labels come from DES-encrypted static tables, read through
 * lazily linked call sites that cache each value after first use. loadOptions must run before
 * evaluate, which dereferences the counters it creates.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public class PacketRateCheck extends BaseCheck<ItemStackData> {
   /**
    * Incremented once per checked item with a positive key; a true result from increment makes
    * evaluate flag with this counter's getMaxCounter value and deny.
    */
   private IntervalCounter rateCounter;
   /**
    * Incremented only when the last packet is strictly larger than maxPacketSize, so oversized
    * packets alone feed it; a true result leads to the size flag.
    */
   private IntervalCounter sizeCounter;
   /**
    * Ceiling compared as a long against the last received packet's size; equal sizes pass.
    */
   private int maxPacketSize;
   /**
    * Base value XORed into the constructor's key, the static table key and the key evaluate
    * receives, so every derived key depends on it.
    */
   private static final long keySeed;
   /**
    * Ciphertext for each string slot, filled once by the static initializer; decryptString indexes
    * it by the slot it computes.
    */
   private static final java.lang.String[] encryptedStrings;
   /**
    * Parallel to encryptedStrings; a null entry means that slot has not been decrypted yet.
    */
   private static final java.lang.String[] decryptedStrings;
   /**
    * Maps a thread id to a Cipher, key factory and IV, so each thread initialises its own Cipher
    * rather than interleaving init and doFinal on a shared one.
    */
   private static final Map cipherCache;
   /**
    * One packed long per number slot, read by decryptInt.
    */
   private static final long[] keyData;
   /**
    * Decrypted ints parallel to keyData; null until decryptInt first fills the slot.
    */
   private static final Integer[] intCache;
   /**
    * Per-thread Cipher triples for numbers, kept apart from cipherCache because this cipher uses
    * NoPadding.
    */
   private static final Map intCipherCache;

   // Decrypts the packed string table and the packed number table.
   static {
      try {
         keySeed = 48071747716896L;
         cipherCache = new HashMap<>(13);
         long tableKey = keySeed ^ 0x347165975626L;
         Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Spreads the 64-bit key big-endian over eight bytes; for a key of 0x0102030405060708 the
         // bytes would be 01 through 08.
         keyBytes[0] = (byte)((int)(tableKey >>> 56));

         for (int index = 1; index < 8; ++index) {
            // Shifting left by index*8 moves the index-th most significant byte to the top, and
            // >>> 56 brings it down to the low byte.
            keyBytes[index] = (byte)((int)(tableKey << index * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         stringCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Two segments of chunks, each chunk prefixed by its length
         String[] strings = new String[7];
         // Starting offset at -1 lets the pre-increment land on 0 for the first chunk, whose
         // length is given up front; later increments step past the length character read after
         // each chunk.
         int count = 0;
         String packed = "";
         int packedLength = "".length();
         char chunkLength = '\u0018';
         int offset = -1;
         boolean secondSegment = false;

         while (true) {
            ++offset;
            String chunk = packed.substring(offset, offset + chunkLength);
            // ISO-8859-1 maps each char 0 to 255 to exactly one byte, so the chunk's byte count
            // equals its char length; interning shares equal results.
            strings[count++] = decodeUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
            // If data remains, the character right after the chunk holds the next chunk's length.
            if ((offset += chunkLength) < packedLength) {
               chunkLength = packed.charAt(offset);
            } else if (!secondSegment) {
               secondSegment = true;
               packed = "";
               packedLength = "".length();
               chunkLength = '\u0010';
               offset = -1;
            } else {
               break;
            }
         }

         encryptedStrings = strings;
         decryptedStrings = new String[7];
         intCipherCache = new HashMap<>(13);
         // Each number entry is one 8-byte DES block, so no padding is removed.
         Cipher numberCipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory numberKeyFactory = SecretKeyFactory.getInstance("DES");
         byte[] numberKeyBytes = new byte[8];
         numberKeyBytes[0] = (byte)((int)(tableKey >>> 56));

         for (int index = 1; index < 8; ++index) {
            numberKeyBytes[index] = (byte)((int)(tableKey << index * 8 >>> 56));
         }

         numberCipher.init(2, numberKeyFactory.generateSecret(new DESKeySpec(numberKeyBytes)), new IvParameterSpec(new byte[8]));
         long[] numbers = new long[3];
         int numberCount = 0;
         String packedNumbers = "";
         int packedNumbersLength = "".length();
         int position = 0;

         do {
            int start = position;
            position += 8;
            // Takes exactly eight chars for one block.
            byte[] bytes = packedNumbers.substring(start, position).getBytes("ISO-8859-1");
            int slot = numberCount++;
            long packedValue = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                    | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                    | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                    | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
            byte[] decrypted = numberCipher.doFinal(new byte[]{});
            // Reassembles the 8-byte result big-endian into the slot's long.
            numbers[slot] = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                    | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                    | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
         } while (position < packedNumbersLength);

         keyData = numbers;
         intCache = new Integer[3];
      } catch (Throwable thrown) {
         // Rethrows the original throwable unwrapped; because it is not an Error, class
         // initialisation reports it wrapped in ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   public PacketRateCheck(ProtocolPlayer player, CheckOptions options) {
      // Hands BaseCheck a key derived from keySeed.
      super(player, options, keySeed ^ 0x724d70361ae0L ^ 0x1ec114982875L);
   }

   @Override
   public void loadOptions(long key) {
      // Both counters get the same key, split into halves: high holds bits 63 to 32 and low holds
      // bits 31 to 0. For 0x0000000100000002 that gives high 1 and low 2.
      long counterKey = key ^ 0x4344a7d50bcfL;
      int counterKeyHigh = (int)(counterKey >>> 32);
      int counterKeyLow = (int)(counterKey << 32 >>> 32);
      long pathKey = key ^ 0x62caf2832f51L;
      // Each getInt uses the path built from pathKey and a resolved option name; Bukkit's
      // getInt(path, def) returns def when the path is absent, so the intSite value acts as the
      // default.
      FileConfiguration config = getConfiguration(new Object[0]);
      // The site key is the method key XORed with a fixed value, and it must match the index for
      // decryptString's slot to fall inside the table.
      java.lang.String rateOption = stringSite0(15635, 0x3d8e6c71eaa4b98cL ^ key);
      this.rateCounter = new IntervalCounter(counterKeyHigh, counterKeyLow, config.getInt(getOptionPath(new Object[]{pathKey, rateOption}), intSite1(30060, 0x335a30f81bf15e1eL ^ key)));
      int[] flowState = FlowState.get();
      FileConfiguration sizeConfig = getConfiguration(new Object[0]);
      java.lang.String sizeOption = stringSite2(7109, 0x7b73b7f955001f5dL ^ key);
      this.sizeCounter = new IntervalCounter(counterKeyHigh, counterKeyLow, sizeConfig.getInt(getOptionPath(new Object[]{pathKey, sizeOption}), intSite3(12453, 0x365ba4e1f9c9bd4L ^ key)));
      FileConfiguration maxSizeConfig = getConfiguration(new Object[0]);
      java.lang.String maxSizeOption = stringSite4(31721, 0x1ddeb24b7b437f73L ^ key);
      this.maxPacketSize = maxSizeConfig.getInt(getOptionPath(new Object[]{pathKey, maxSizeOption}), intSite5(20765, 0x2ced4cd1f16a7a6eL ^ key));

      try {
         // When RuntimeGuard reports a current value, FlowState receives a fresh array; evaluate
         // denies every checked item while FlowState.get() is non-null.
         if (RuntimeGuard.current() != null) {
            FlowState.set(new int[5]);
         }
      } catch (CheckFlowException exception) {
         // forward returns the exception unchanged, so it propagates as thrown.
         throw forward(exception);
      }
   }

   @Override
   protected CheckResult performCheck(Object[] args) {
      // Expects args in the order player, key, item; other orders fail with ClassCastException.
      // evaluate takes player, item, then a re-keyed long.
      ProtocolPlayer player = (ProtocolPlayer)args[0];
      long key = (Long)args[1];
      ItemStackData item = (ItemStackData)args[2];
      return this.evaluate(new Object[]{player, item, key ^ 0x63a6ee8a7fbfL});
   }

   protected CheckResult evaluate(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer)args[0];
      ItemStackData item = (ItemStackData)args[1];
      long key = (Long)args[2];
      // Undoes the XOR with keySeed; the sign of the result then decides the early deny below.
      key = keySeed ^ key;
      long counterKey = key ^ 0x7db72628e5a1L;
      long flagKey = key ^ 0x2adb68cbd298L;
      int[] flowState = FlowState.get();
      // Items of other types return before any counter is touched.
      if (item.getType() != ItemTypes.CHECKED) {
         return CheckResult.ALLOW;
      } else if (key <= 0L) {
         return CheckResult.DENY;
      } else {
         // The count is taken before the FlowState test, so an item denied through FlowState still
         // uses up rate budget.
         boolean exceeded = this.rateCounter.increment(counterKey);
         if (flowState != null) {
            return CheckResult.DENY;
         } else if (exceeded) {
            // The flag carries one entry: a label and the rate counter's maximum.
            this.checkPunish(new Object[]{flagKey, item, new FlagInfo[]{FlagInfo.of(stringSite6(14890, 0xff3194fd38a2379L ^ key), this.rateCounter.getMaxCounter())}});
            return CheckResult.DENY;
         } else {
            CompoundTag nbt = item.getNBT();
            // Here key is positive, so key < 0L is false; the branch depends only on nbt, and an
            // item without NBT is allowed.
            if (key < 0L || nbt != null) {
               // Only items whose NBT contains the resolved tag name get the packet-size test;
               // others fall through to ALLOW.
               if (nbt.getTags().containsKey(stringSite7(23860, 0x6dfe3774e021c462L ^ key))) {
                  long packetSize = player.getLastReceivedPacket().getSize();
                  // With key > 0 this reduces to packetSize > maxPacketSize &&
                  // sizeCounter.increment(...). With maxPacketSize 100: a 150-byte packet
                  // increments the counter and flags if increment returns true; a 100-byte packet
                  // leaves the counter untouched and is allowed.
                  if (packetSize > (long)this.maxPacketSize && (key <= 0L || this.sizeCounter.increment(counterKey)) && (key < 0L || packetSize > (long)this.maxPacketSize)) {
                     // Reports the size counter's maximum together with the measured packet size.
                     this.checkPunish(new Object[]{flagKey, item, new FlagInfo[]{FlagInfo.of(stringSite8(29286, 0x1a0a7aa65e666b32L ^ key), this.sizeCounter.getMaxCounter()), FlagInfo.of(stringSite9(22156, 0x36078f3060a2cfddL ^ key), packetSize)}});
                     return CheckResult.DENY;
                  }
               }

               return CheckResult.ALLOW;
            } else {
               return CheckResult.ALLOW;
            }
         }
      }
   }

   private static CheckFlowException forward(CheckFlowException exception) {
      return exception;
   }

   /**
    * Decodes UTF-8-style bytes. Bytes below 0xC0 become one char each. 0xC0 to 0xDF start a
    * two-byte sequence of 5+6 bits. Higher values start a three-byte sequence of 4+6+6 bits, which
    * is decoded only when two more bytes follow; otherwise that lead byte is dropped. For C3 A9:
    * (0x03 << 6) | 0x29 = 0xE9.
    */
   private static java.lang.String decodeUtf8(byte[] bytes) {
      int written = 0;
      int length;
      // Every char uses at least one byte, so the byte count is an upper bound for the output.
      char[] chars = new char[length = bytes.length];

      for (int index = 0; index < length; index++) {
         int value;
         if ((value = 255 & bytes[index]) < 192) {
            chars[written++] = (char)value;
         } else if (value < 224) {
            char high = (char)((char)(value & 31) << 6);
            index++;
            chars[written++] = (char)(high | (char)(bytes[index] & 63));
         } else if (index < length - 2) {
            char high = (char)((char)(value & 15) << 12);
            index++;
            high = (char)(high | (char)(bytes[index] & 63) << 6);
            index++;
            chars[written++] = (char)(high | (char)(bytes[index] & 63));
         }
      }

      // Returns only the chars actually written, which is fewer than the byte count when
      // multi-byte sequences occur.
      return new java.lang.String(chars, 0, written);
   }

   // Decrypts and caches one entry of the string table.
   private static java.lang.String decryptString(int index, long key) {
      try {
         // XORs the index with the key's low 15 bits and a constant; callers must pair index and
         // key so the result falls in 0 to 6, or the array access throws.
         int slot = index ^ (int)(key & 32767L) ^ 27538;
         if (decryptedStrings[slot] == null) {
            Object[] cache;
            try {
               long threadId = java.lang.Thread.currentThread().getId();
               // Builds this thread's Cipher, factory and IV once and reuses them on later calls
               // from the same thread.
               if ((cache = (Object[])cipherCache.get(threadId)) == null) {
                  (cache = new Object[3])[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cache[1] = SecretKeyFactory.getInstance("DES");
                  cache[2] = new IvParameterSpec(new byte[8]);
                  cipherCache.put(threadId, cache);
               }
            } catch (Exception exception) {
               throw new RuntimeException("", exception);
            }

            // Same big-endian key spread as the static initializer, now using the caller's key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int position = 1; position < 8; ++position) {
               keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cache[1]).generateSecret(spec);
            ((Cipher)cache[0]).init(2, secretKey, (IvParameterSpec)cache[2]);
            byte[] encrypted = encryptedStrings[slot].getBytes("ISO-8859-1");
            // Once filled, the slot is returned directly on later calls without decrypting.
            decryptedStrings[slot] = decodeUtf8(((Cipher)cache[0]).doFinal(encrypted));
         }

         return decryptedStrings[slot];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Runs on a site's first call. It decrypts the string, then retargets the site to a constant
    * handle that ignores its (int, long) arguments, so later calls return the string directly.
    */
   private static Object stringConstantBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, java.lang.String name, Object[] args) {
      int index = (Integer)args[0];
      long key = (Long)args[1];
      java.lang.String decrypted = decryptString(index, key);
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decrypted), 0, int.class, Long.TYPE));
      return decrypted;
   }

   private static CallSite stringCallSiteBootstrap(MethodHandles.Lookup lookup, java.lang.String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // The initial target packs the call's arguments into an Object[] and prepends lookup,
         // site and name, so the first call reaches the string bootstrap handle;
         // explicitCastArguments adapts its Object return to the site's type.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringConstantHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception exception) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
      }
   }

   // Decrypts and caches one entry of the number table.
   private static int decryptInt(int index, long key) {
      // Same slot scheme as decryptString with a different constant; the result must fall in 0 to
      // 2, the size of keyData and intCache.
      int slot = index ^ (int)(key & 32767L) ^ 17531;
      if (intCache[slot] == null) {
         byte[] keyBytes = new byte[]{};
         long encrypted = keyData[slot];
         byte[] input = new byte[0];
         long threadId = java.lang.Thread.currentThread().getId();
         Object[] cache = (Object[])intCipherCache.get(threadId);
         byte[] output;

         try {
            if (cache == null) {
               (cache = new Object[3])[0] = Cipher.getInstance("DES/CBC/NoPadding");
               cache[1] = SecretKeyFactory.getInstance("DES");
               cache[2] = new IvParameterSpec(new byte[8]);
               intCipherCache.put(threadId, cache);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cache[1]).generateSecret(spec);
            Cipher cipher = (Cipher)cache[0];
            cipher.init(2, secretKey, (IvParameterSpec)cache[2]);
            output = cipher.doFinal(input);
         } catch (Exception exception) {
            throw new RuntimeException("", exception);
         }

         // Only bytes 4 to 7 of the block form the int, big-endian; bytes 00 00 01 2C give 300.
         int value = (output[4] & 255) << 24 | (output[5] & 255) << 16 | (output[6] & 255) << 8 | output[7] & 255;
         intCache[slot] = value;
      }

      return intCache[slot];
   }

   /**
    * Decrypts once, then retargets the site to a constant int handle, so later calls skip
    * decryption.
    */
   private static int intConstantBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, java.lang.String name, Object[] args) {
      int index = (Integer)args[0];
      long key = (Long)args[1];
      int value = decryptInt(index, key);
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, value), 0, int.class, Long.TYPE));
      return value;
   }

   private static CallSite intCallSiteBootstrap(MethodHandles.Lookup lookup, java.lang.String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // Same wiring as the string variant, sending the first call to the int bootstrap handle.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intConstantHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception exception) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 holds this site's linker. On first use it links a call site of type (int,long)String;
    * a LinkageError is stored instead, so every later call rethrows that same error from get().
    */
   private static java.lang.String stringSite0(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(0);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(0, CallSiteLinker.site(stringCallSiteHandle(), MethodHandles.lookup(), "", stringDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact requires the call's descriptor to match the site type exactly, which the
         // String cast and the (int, long) arguments ensure.
         return (java.lang.String)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the string call-site bootstrap handle; a reflective failure is turned into a
    * LinkageError by failure and stored, so every call rethrows it.
    */
   private static MethodHandle stringCallSiteHandle() {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(1);
      if (linker == null) {
         Object handle;
         try {
            handle = MethodHandles.lookup().findStatic(PacketRateCheck.class, "", callSiteBootstrapType());
         } catch (ReflectiveOperationException exception) {
            linker = CallSiteLinker.keep(1, (Object)null, CallSiteLinker.failure(exception));
            return (MethodHandle)linker.get();
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(1, (Object)null, error);
            return (MethodHandle)linker.get();
         }

         linker = CallSiteLinker.keep(1, handle, (LinkageError)null);
      }

      return (MethodHandle)linker.get();
   }

   /**
    * Shape of the call-site bootstraps: (Lookup, String, MethodType) returning CallSite.
    */
   private static MethodType callSiteBootstrapType() {
      java.lang.Class[] parameters = new java.lang.Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * Site type for string lookups; site checks the linked target against it.
    */
   private static MethodType stringDecryptType() {
      java.lang.Class[] parameters = new java.lang.Class[]{int.class, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Site type for int lookups, returning a primitive int.
    */
   private static MethodType intDecryptType() {
      java.lang.Class[] parameters = new java.lang.Class[]{int.class, Long.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   /**
    * Cell 2: int site linked through intCallSiteHandle; otherwise it works like stringSite0.
    */
   private static int intSite1(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(2);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(2, CallSiteLinker.site(intCallSiteHandle(), MethodHandles.lookup(), "", intDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 3 caches the int call-site bootstrap handle, with the same failure caching as cell 1.
    */
   private static MethodHandle intCallSiteHandle() {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(3);
      if (linker == null) {
         Object handle;
         try {
            handle = MethodHandles.lookup().findStatic(PacketRateCheck.class, "", callSiteBootstrapType());
         } catch (ReflectiveOperationException exception) {
            linker = CallSiteLinker.keep(3, (Object)null, CallSiteLinker.failure(exception));
            return (MethodHandle)linker.get();
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(3, (Object)null, error);
            return (MethodHandle)linker.get();
         }

         linker = CallSiteLinker.keep(3, handle, (LinkageError)null);
      }

      return (MethodHandle)linker.get();
   }

   /**
    * Cell 4: string site used for the size option name.
    */
   private static java.lang.String stringSite2(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(4);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(4, CallSiteLinker.site(stringCallSiteHandle(), MethodHandles.lookup(), "", stringDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(4, (Object)null, error);
         }
      }

      try {
         return (java.lang.String)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 5: int site supplying the size counter default.
    */
   private static int intSite3(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(5);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(5, CallSiteLinker.site(intCallSiteHandle(), MethodHandles.lookup(), "", intDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(5, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 6: string site for the maximum-size option name.
    */
   private static java.lang.String stringSite4(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(6);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(6, CallSiteLinker.site(stringCallSiteHandle(), MethodHandles.lookup(), "", stringDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(6, (Object)null, error);
         }
      }

      try {
         return (java.lang.String)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 7: int site supplying the maxPacketSize default.
    */
   private static int intSite5(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(7);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(7, CallSiteLinker.site(intCallSiteHandle(), MethodHandles.lookup(), "", intDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(7, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 8: string site for the rate flag label.
    */
   private static java.lang.String stringSite6(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(8);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(8, CallSiteLinker.site(stringCallSiteHandle(), MethodHandles.lookup(), "", stringDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(8, (Object)null, error);
         }
      }

      try {
         return (java.lang.String)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 9: string site for the NBT tag name evaluate looks for.
    */
   private static java.lang.String stringSite7(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(9);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(9, CallSiteLinker.site(stringCallSiteHandle(), MethodHandles.lookup(), "", stringDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(9, (Object)null, error);
         }
      }

      try {
         return (java.lang.String)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 10: string site for the size counter flag label.
    */
   private static java.lang.String stringSite8(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(10);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(10, CallSiteLinker.site(stringCallSiteHandle(), MethodHandles.lookup(), "", stringDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(10, (Object)null, error);
         }
      }

      try {
         return (java.lang.String)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 11: string site for the packet-size flag label.
    */
   private static java.lang.String stringSite9(int index, long key) {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(11);
      if (linker == null) {
         try {
            linker = CallSiteLinker.keep(11, CallSiteLinker.site(stringCallSiteHandle(), MethodHandles.lookup(), "", stringDecryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(11, (Object)null, error);
         }
      }

      try {
         return (java.lang.String)((CallSite)linker.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 12 caches the handle the string call sites route their first call to.
    */
   private static MethodHandle stringConstantHandle() {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(12);
      if (linker == null) {
         Object handle;
         try {
            handle = MethodHandles.lookup().findStatic(PacketRateCheck.class, "", stringConstantBootstrapType());
         } catch (ReflectiveOperationException exception) {
            linker = CallSiteLinker.keep(12, (Object)null, CallSiteLinker.failure(exception));
            return (MethodHandle)linker.get();
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(12, (Object)null, error);
            return (MethodHandle)linker.get();
         }

         linker = CallSiteLinker.keep(12, handle, (LinkageError)null);
      }

      return (MethodHandle)linker.get();
   }

   /**
    * (Lookup, MutableCallSite, String, Object[]) returning Object, matching the prefix that
    * insertArguments fills.
    */
   private static MethodType stringConstantBootstrapType() {
      java.lang.Class[] parameters = new java.lang.Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Cell 13 caches the int counterpart of cell 12.
    */
   private static MethodHandle intConstantHandle() {
      CallSiteLinker linker = (CallSiteLinker)CallSiteLinker.cells.get(13);
      if (linker == null) {
         Object handle;
         try {
            handle = MethodHandles.lookup().findStatic(PacketRateCheck.class, "", intConstantBootstrapType());
         } catch (ReflectiveOperationException exception) {
            linker = CallSiteLinker.keep(13, (Object)null, CallSiteLinker.failure(exception));
            return (MethodHandle)linker.get();
         } catch (LinkageError error) {
            linker = CallSiteLinker.keep(13, (Object)null, error);
            return (MethodHandle)linker.get();
         }

         linker = CallSiteLinker.keep(13, handle, (LinkageError)null);
      }

      return (MethodHandle)linker.get();
   }

   /**
    * Same parameters as the string type but returning int, so the int constant handle can be
    * adapted to the int site type.
    */
   private static MethodType intConstantBootstrapType() {
      java.lang.Class[] parameters = new java.lang.Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   // Lazily links and caches call sites and method handles, remembering linkage failures.
   private static final class CallSiteLinker {
      /**
       * The linked object; meaningful only when error is null.
       */
      final Object value;
      final LinkageError error;
      /**
       * One slot per cell number 0 to 13 used by the site and handle methods.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet stores only into an empty cell, so when threads race the first linker
         // wins, and returning the cell's content gives every thread that same result.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return (CallSiteLinker)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap and checks that it returned a CallSite whose target type equals
       * arguments[2], the MethodType callers pass third. Errors pass through; other throwables are
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires at least two parameters with Lookup first; the identity handle for the
            // class in arguments[2] then casts the bootstrap's result to that class.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // Reuses a LinkageError cause directly. Otherwise it chooses the matching error subclass;
         // the three exception types are unrelated, so at most one replacement applies. The cause
         // is set to the original's cause, or to the exception itself.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

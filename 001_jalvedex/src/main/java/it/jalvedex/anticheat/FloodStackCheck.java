/*
 * Screens decoded item stacks for writable books and denies them when they arrive too often, or
 * when a book carrying a particular NBT tag comes in a packet larger than a configured limit.
 * loadOptions reads three integers from the check's config into two interval counters and a size
 * limit, and performCheck reorders its arguments and hands off to evaluate, which walks the
 * book-rate test and then the size test. Config paths, defaults and flag labels come from
 * encrypted tables that the static initializer loads. Each table entry is decrypted on first use,
 * cached, and then bound into a method-handle call site so later lookups return the value
 * directly.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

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

/**
 * Builds on AbstractCheck, which supplies getConfig, buildPath, handleViolation and the entry
 * point that reaches performCheck for each ItemStackDecodeEvent.
 */
public class FloodStackCheck extends AbstractCheck<ItemStackDecodeEvent> {
   /**
    * Counts writable books seen within its interval. It stays null until loadOptions runs, and
    * evaluate dereferences it for every writable book, so loadOptions must come first.
    */
   private IntervalCounter bookCounter;
   /**
    * Packets whose getSize() is strictly greater than this value feed sizeCounter. A size equal to
    * it is allowed.
    */
   private int sizeLimit;
   /**
    * Counts oversized book packets. evaluate flags only when its increment() reports that the
    * interval maximum was passed.
    */
   private IntervalCounter sizeCounter;
   /**
    * XORed into every key this class derives: the static DES key, the loadOptions keys and the key
    * that evaluate receives.
    */
   private static final long seed;
   /**
    * Encrypted strings, one per slot. decryptString picks the slot from its id and key.
    */
   private static final String[] stringTable;
   /**
    * Decrypted strings, parallel to stringTable. A null slot means that string has not been
    * decrypted yet.
    */
   private static final String[] decodedStrings;
   /**
    * Per-thread Cipher, SecretKeyFactory and IV triples keyed by thread id. A Cipher keeps state
    * between init and doFinal, so threads do not share one.
    */
   private static final Map cipherCache;
   /**
    * Encrypted numbers, one long per slot. decryptInt reads them.
    */
   private static final long[] keyTable;
   /**
    * Decrypted ints, parallel to keyTable. A null slot means the value has not been decrypted yet.
    */
   private static final Integer[] intCache;
   /**
    * Per-thread cipher triples for decryptInt, kept apart from cipherCache because the number
    * cipher uses no padding.
    */
   private static final Map intCipherCache;

   // Decrypts the encoded string and number tables; the DES key is derived from the seed.
   static {
      try {
         seed = 100836650537669L;
         cipherCache = new HashMap<>(13);
         // One derived key serves both ciphers in this block. Its eight bytes become the DES key
         // below.
         long key = seed ^ 0xa5921d758f0L;
         Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Splits the long big-endian: byte i is (key << 8i) >>> 56. For example,
         // 0x0102030405060708 yields bytes 01, 02, through 08.
         keyBytes[0] = (byte) (int) (key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, which decryptString also
         // uses so the two decryptions agree.
         stringCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Seven slots, matching the size of decodedStrings and the slot range decryptString can
         // address.
         String[] strings = new String[7];
         int count = 0;
         String data = "";
         int length = "".length();
         char chunkLength = ' ';
         // Chunks are length-prefixed. The first chunk's length is preset, and every later length
         // is the char stored just after the previous chunk. Starting offset at -1 lets the
         // increment at the top land on 0.
         int offset = -1;

         outer:
         while (true) {
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int stage = -1;

            while (true) {
               // Chars are turned into bytes through ISO-8859-1, so each char maps to exactly one
               // byte. interned keeps a single copy of each decrypted string.
               String decoded = decodeModifiedUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               // stage is -1 while the first data string is being read. The default branch moves
               // to the next chunk, or switches to a second data string when the first runs out.
               // Stage 0 reads that second string and leaves the outer loop when it is used up.
               switch (stage) {
                  case 0: {
                     strings[count++] = decoded;
                     if ((offset += chunkLength) < length) {
                        chunkLength = data.charAt(offset);
                        break;
                     }

                     break outer;
                  }
                  default:
                     strings[count++] = decoded;
                     if ((offset += chunkLength) < length) {
                        chunkLength = data.charAt(offset);
                        continue outer;
                     }

                     data = "";
                     length = "".length();
                     chunkLength = '\u0010';
                     offset = -1;
                     break;
               }

               // The inner loop goes on from here for the second data string, so later chunks go
               // through case 0.
               offset++;
               chunk = data.substring(offset, offset + chunkLength);
               stage = 0;
            }
         }

         stringTable = strings;
         decodedStrings = new String[7];
         intCipherCache = new HashMap<>(13);
         Cipher numberCipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory numberKeyFactory = SecretKeyFactory.getInstance("DES");
         byte[] numberKeyBytes = new byte[8];
         numberKeyBytes[0] = (byte) (int) (key >>> 56);

         for (int i = 1; i < 8; i++) {
            numberKeyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }

         numberCipher.init(2, numberKeyFactory.generateSecret(new DESKeySpec(numberKeyBytes)), new IvParameterSpec(new byte[8]));
         // Three slots, matching intCache, which decryptInt fills lazily.
         long[] values = new long[3];
         int valueIndex = 0;
         String valueData = "";
         int valueLength = "".length();
         int position = 0;

         do {
            int start = position;
            position += 8;
            // Each value takes exactly eight chars, one DES block, which is why NoPadding is used
            // for the numbers.
            byte[] bytes = valueData.substring(start, position).getBytes("ISO-8859-1");
            int slot = valueIndex++;
            long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                  | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                  | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                  | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
            byte[] decrypted = numberCipher.doFinal(new byte[]{});
            values[slot] = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                  | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                  | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
         } while (position < valueLength);

         keyTable = values;
         intCache = new Integer[3];
      } catch (Throwable thrown) {
         // rethrow raises the original Throwable unwrapped, checked or not, so class
         // initialization fails with the real cause.
         throw rethrow(thrown);
      }
   }

   /**
    * All per-player state lives in the superclass. The counters and size limit are filled later by
    * loadOptions.
    */
   public FloodStackCheck(ProtocolPlayer player, CheckOptions options) {
      super(player, options);
   }

   @Override
   public void loadOptions() {
      // The literals XORed with seed set each call's key. Changing any of them changes which table
      // slot stringSiteN or intSiteN resolves.
      long key = seed ^ 0x2ef0b044723dL;
      long pathKey = key ^ 0x12b60861d41cL;
      // The shared CommandCheck tag is read before the config work. evaluate treats any non-null
      // tag as grounds to deny.
      String tag = CommandCheck.getTag();
      FileConfiguration config = this.getConfig(new Object[0]);
      // The config path name and its default come from the tables. buildPath receives {pathKey,
      // name} in that order.
      String bookPath = stringSite0(27924, 0x227ff851a5ca18d9L ^ key);
      Object[] bookPathArgs = new Object[2];
      bookPathArgs[1] = bookPath;
      bookPathArgs[0] = pathKey;
      // The config value wins when present. Otherwise the decrypted default becomes the counter's
      // maximum.
      this.bookCounter = new IntervalCounter(config.getInt(buildPath(bookPathArgs), intSite1(27100, 0x26d8558046811bdfL ^ key)));
      FileConfiguration sizeConfig = this.getConfig(new Object[0]);
      String sizePath = stringSite2(13216, 0x19e8c9bf40fd466bL ^ key);
      Object[] sizePathArgs = new Object[2];
      sizePathArgs[1] = sizePath;
      sizePathArgs[0] = pathKey;
      this.sizeCounter = new IntervalCounter(sizeConfig.getInt(buildPath(sizePathArgs), intSite3(17218, 0x2fc54d476d7d3142L ^ key)));
      String savedTag = tag;

      try {
         FileConfiguration limitConfig = this.getConfig(new Object[0]);
         String limitPath = stringSite4(29120, 0x3be3e8da9aa18408L ^ key);
         Object[] limitPathArgs = new Object[2];
         limitPathArgs[1] = limitPath;
         limitPathArgs[0] = pathKey;
         // The size limit is a plain int with no counter. evaluate widens it to long before
         // comparing it with packet sizes.
         this.sizeLimit = limitConfig.getInt(buildPath(limitPathArgs), intSite5(6657, 0x7747c905ed7ae803L ^ key));
         // A null result from PacketWrapper.TY() sets the shared tag through CommandCheck, and
         // evaluate reads that tag through getTag.
         if (PacketWrapper.TY() == null) {
            CommandCheck.setTag("");
         }

      } catch (RuntimeException e) {
         // wrap returns the exception unchanged, so this behaves as if the exception were not
         // caught.
         throw wrap(e);
      }
   }

   /**
    * args must be {key, player, event} in that order, which differs from the order performCheck
    * receives. The key is XORed with seed before any test.
    */
   protected CheckResult evaluate(Object[] args) {
      long key = (Long) args[0];
      ProtocolPlayer player = (ProtocolPlayer) args[1];
      ItemStackDecodeEvent event = (ItemStackDecodeEvent) args[2];
      key ^= seed;
      // flagKey travels as the first element of every handleViolation call below.
      long flagKey = key ^ 0x63686730d416L;
      String tag = CommandCheck.getTag();
      ItemStack itemStack = event.getItemStack();

      try {
         // Any item type other than a writable book is allowed at once, and neither counter moves.
         if (itemStack.getType() != ItemTypes.WRITABLE_BOOK) {
            return CheckResult.ALLOW;
         }
      } catch (RuntimeException e) {
         throw wrap(e);
      }

      // Too many writable books decoded within the interval.
      try {
         // A non-positive derived key denies every writable book before the counter is touched.
         if (key <= 0L) {
            return CheckResult.DENY;
         }

         // The counter advances for every writable book that gets this far, so books that the tag
         // test then denies still count toward the interval.
         boolean exceeded = this.bookCounter.increment();
         if (tag != null) {
            return CheckResult.DENY;
         }

         if (exceeded) {
            FlagInfo[] infos = new FlagInfo[1];
            // The flag records the counter's configured maximum, not the current count.
            infos[0] = FlagInfo.of(stringSite6(8089, 0x4703c95abfe0fb5dL ^ key), this.bookCounter.getMaxCounter());
            Object[] flagArgs = new Object[3];
            flagArgs[2] = infos;
            flagArgs[1] = event;
            flagArgs[0] = flagKey;
            this.handleViolation(flagArgs);
            return CheckResult.DENY;
         }
      } catch (RuntimeException e) {
         throw wrap(e);
      }

      NBTCompound nbt = itemStack.getNBT();

      try {
         // With a non-negative key, no tag and no NBT, nothing below can apply, so the book is
         // allowed.
         if (key >= 0L && tag == null && nbt == null) {
            return CheckResult.ALLOW;
         }

         // Only books whose NBT holds the tag named by this table entry reach the size test.
         if (!nbt.getTags().containsKey(stringSite7(7442, 0xcd0dbbe0b3f79d2L ^ key))) {
            return CheckResult.ALLOW;
         }
      } catch (RuntimeException e) {
         throw wrap(e);
      }

      // Oversized book packets.
      long packetSize = player.getLastReceivedPacket().getSize();

      try {
         long limit = this.sizeLimit;
         // Three-way compare: -1 below the limit, 0 equal, 1 above. For example, with a limit of
         // 1000, a size of 1000 gives 0 and is allowed, while 1500 gives 1.
         int state = packetSize < limit ? -1 : (packetSize == limit ? 0 : 1);
         if (key > 0L && tag == null) {
            if (state <= 0) {
               return CheckResult.ALLOW;
            }

            // An oversized packet is flagged only if the counter passes its maximum. Otherwise
            // state becomes 0 and the book is allowed. For example, 1500 against 1000 increments
            // the counter, and a false result lets the book through.
            state = this.sizeCounter.increment() ? 1 : 0;
         }

         // A non-null tag denies regardless of size.
         if (tag != null) {
            return CheckResult.DENY;
         }

         if (state == 0) {
            return CheckResult.ALLOW;
         }

         // Two flag entries record the counter's maximum and the measured packet size.
         FlagInfo[] infos = new FlagInfo[2];
         infos[0] = FlagInfo.of(stringSite8(28433, 0x2eacf77540678bd4L ^ key), this.sizeCounter.getMaxCounter());
         infos[1] = FlagInfo.of(stringSite9(20437, 0x717c32c96e302b13L ^ key), packetSize);
         Object[] flagArgs = new Object[3];
         flagArgs[2] = infos;
         flagArgs[1] = event;
         flagArgs[0] = flagKey;
         this.handleViolation(flagArgs);
         return CheckResult.DENY;
      } catch (RuntimeException e) {
         throw wrap(e);
      }
   }

   @Override
   protected CheckResult performCheck(Object[] args) {
      // args arrive as {player, key, event}. The key is XORed with a literal and the arguments are
      // repacked in the order evaluate expects.
      ProtocolPlayer player = (ProtocolPlayer) args[0];
      long key = (Long) args[1];
      Object rawEvent = args[2];
      long innerKey = key ^ 0x7a529e87c751L;
      ItemStackDecodeEvent event = (ItemStackDecodeEvent) rawEvent;
      Object[] checkArgs = new Object[3];
      checkArgs[2] = event;
      checkArgs[1] = player;
      checkArgs[0] = innerKey;
      return this.evaluate(checkArgs);
   }

   /**
    * Returns its argument unchanged. Callers write throw wrap(e), so the original exception and
    * its stack trace propagate.
    */
   private static RuntimeException wrap(RuntimeException exception) {
      return exception;
   }

   /**
    * Reads modified UTF-8. Bytes below 192 map straight to one char. Bytes from 192 to 223 combine
    * with the next byte, so 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. Bytes of 224 or more combine
    * with the next two. A three-byte lead with fewer than two bytes after it is dropped. The
    * result can never be longer than the input, so chars is sized to the byte count and trimmed to
    * count.
    */
   private static String decodeModifiedUtf8(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for (int i = 0; i < length; i++) {
         int value;
         if ((value = 0xff & bytes[i]) < 192) {
            chars[count++] = (char) value;
         } else if (value < 224) {
            char high = (char) ((char) (value & 0x1f) << 6);
            i++;
            char combined = (char) (high | (char) (bytes[i] & 0x3f));
            chars[count++] = combined;
         } else if (i < length - 2) {
            char high = (char) ((char) (value & 0xf) << 12);
            i++;
            char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
            i++;
            char combined = (char) (middle | (char) (bytes[i] & 0x3f));
            chars[count++] = combined;
         }
      }

      return new String(chars, 0, count);
   }

   private static String decryptString(int id, long key) {
      try {
         // The slot is the id XORed with the key's low 15 bits and a literal, so each caller's id
         // and key pair must land inside the seven slots.
         int index = id ^ (int) (key & 0x7fffL) ^ 0x5536;
         if (decodedStrings[index] == null) {
            Object[] cipherParts;
            try {
               // Cipher objects are reused per thread so that concurrent decryptions never share
               // one Cipher's init and doFinal state.
               Long threadId = Thread.currentThread().getId();
               cipherParts = (Object[]) cipherCache.get(threadId);
               if (cipherParts == null) {
                  cipherParts = new Object[3];
                  cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherParts[1] = SecretKeyFactory.getInstance("DES");
                  cipherParts[2] = new IvParameterSpec(new byte[8]);
                  cipherCache.put(threadId, cipherParts);
               }
            } catch (Exception e) {
               // Setup failures are wrapped unchecked, so callers see a RuntimeException with the
               // original as its cause.
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            // Same big-endian split as in the static block. Here the DES key comes from the
            // caller's key argument rather than the seed.
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
            ((Cipher) cipherParts[0]).init(2, secretKey, (IvParameterSpec) cipherParts[2]);
            byte[] encrypted = stringTable[index].getBytes("ISO-8859-1");
            // Caches the plaintext, so later calls for this slot skip the cipher.
            decodedStrings[index] = decodeModifiedUtf8(((Cipher) cipherParts[0]).doFinal(encrypted));
         }

         return decodedStrings[index];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Runs only on a call site's first invocation. It decrypts using that call's id and key, then
    * rebinds the site to a constant that ignores both arguments, so later calls return the same
    * string whatever they pass.
    */
   private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * Links a MutableCallSite of type (int, long) to String. Its first target collects the two
    * arguments into an Object[] and passes them, after lookup, site and name, to the string
    * bootstrap. explicitCastArguments casts the bootstrap's Object result to String.
    */
   private static CallSite bootstrapStringSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringBootstrapHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         // Any failure while building the target becomes a RuntimeException whose message includes
         // the site's name and type.
         throw new RuntimeException(new StringBuilder().append("").append("").append(name)
               .append("").append(type.toString()).toString(), e);
      }
   }

   private static int decryptInt(int id, long key) {
      // The slot is chosen as in decryptString but with a different literal, and it must fall
      // within the three slots of keyTable.
      int index = id ^ (int) (key & 0x7fffL) ^ 0x52fa;
      if (intCache[index] == null) {
         byte[] keyBytes = {};
         long encrypted = keyTable[index];
         byte[] input = {};
         Long threadId = Thread.currentThread().getId();
         Object[] cipherParts = (Object[]) intCipherCache.get(threadId);

         byte[] decrypted;
         try {
            if (cipherParts == null) {
               cipherParts = new Object[3];
               cipherParts[0] = Cipher.getInstance("DES/CBC/NoPadding");
               cipherParts[1] = SecretKeyFactory.getInstance("DES");
               cipherParts[2] = new IvParameterSpec(new byte[8]);
               intCipherCache.put(threadId, cipherParts);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
            Cipher cipher = (Cipher) cipherParts[0];
            cipher.init(2, secretKey, (IvParameterSpec) cipherParts[2]);
            decrypted = cipher.doFinal(input);
         } catch (Exception e) {
            throw new RuntimeException("", e);
         }

         // Only bytes 4 to 7 of the decrypted block are used, read big-endian as an int. Bytes 0
         // to 3 are ignored.
         int value = (decrypted[4] & 0xff) << 24 | (decrypted[5] & 0xff) << 16 | (decrypted[6] & 0xff) << 8 | decrypted[7] & 0xff;
         intCache[index] = value;
      }

      return intCache[index];
   }

   /**
    * The int counterpart of bootstrapString. After the first call the site returns the cached
    * value as a constant and drops the id and key.
    */
   private static int bootstrapInt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      int value = decryptInt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class,
            long.class));
      return value;
   }

   /**
    * Mirrors bootstrapStringSite for (int, long) to int sites, casting the collected bootstrap's
    * result to int.
    */
   private static CallSite bootstrapIntSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intBootstrapHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append("").append(name)
               .append("").append(type.toString()).toString(), e);
      }
   }

   /**
    * Generic erasure turns the cast into a no-op, so any Throwable, checked or not, is thrown
    * unwrapped. The RuntimeException return type only lets callers write throw rethrow(x) so the
    * compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String stringSite0(int id, long key) {
      // Cell 0 holds this site once it is linked. After that, each call invokes the site's current
      // target with the id and key.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            // A linkage failure is stored in the cell as well, so every later call rethrows the
            // same error instead of retrying.
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's static types to match exactly, which is why (int, long) is
         // passed unconverted and the result is cast to String.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // Errors from the target propagate unwrapped through pass.
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle stringSiteBootstrap() {
      // Caches the handle of the method that builds string call sites. The int sites use cell 3
      // for their own bootstrap handle.
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(FloodStackCheck.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // failure converts the reflective exception into the matching LinkageError before
            // caching it.
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * The standard invokedynamic bootstrap shape, (Lookup, String, MethodType) to CallSite, which
    * both site bootstraps share.
    */
   private static MethodType siteBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static int intSite1(int id, long key) {
      // Same lazy linking as stringSite0, using cell 2 and the int bootstrap. The result is cast
      // to int for invokeExact.
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle intSiteBootstrap() {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(FloodStackCheck.class, "", siteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(3, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType intSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   private static String stringSite2(int id, long key) {
      // Each stringSiteN and intSiteN owns one cell, so each is linked once and fixed to the value
      // from its first call.
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static int intSite3(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, null, error);
         }
      }

      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String stringSite4(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static int intSite5(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.site(intSiteBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, null, error);
         }
      }

      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String stringSite6(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(8, CallSiteLinker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(8, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String stringSite7(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(9, CallSiteLinker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(9, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String stringSite8(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(10, CallSiteLinker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(10, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static String stringSite9(int id, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(11, CallSiteLinker.site(stringSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(11, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle stringBootstrapHandle() {
      // Handle of bootstrapString, used by bootstrapStringSite to build each string site's first
      // target.
      CallSiteLinker linked = CallSiteLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(12, MethodHandles.lookup().findStatic(FloodStackCheck.class, "", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(12, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(12, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType stringBootstrapType() {
      // Matches bootstrapString: lookup, site, name, then the collected call arguments as
      // Object[].
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodHandle intBootstrapHandle() {
      // Handle of bootstrapInt, cached in the last of the fourteen cells.
      CallSiteLinker linked = CallSiteLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(13, MethodHandles.lookup().findStatic(FloodStackCheck.class, "", intBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(13, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(13, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType intBootstrapType() {
      // Same parameters as the string bootstrap, but bootstrapInt returns int.
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(int.class, parameters);
   }

   /**
    * Stores, in one of fourteen cells, either a linked value or the LinkageError raised while
    * linking it, much as the JVM remembers an invokedynamic linkage result or failure.
    */
   private static final class CallSiteLinker {
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(14);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first of several racing threads store a result. Every
         // caller then returns whatever the cell holds, so all threads share one site per cell.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure is rethrown on every access, so a site that failed to link never
         // yields a value.
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      /**
       * arguments are {lookup, name, type}. The bootstrap must return a CallSite whose target type
       * equals the requested type. Errors pass through, and any other Throwable becomes
       * BootstrapMethodError, as in JVM call-site linking.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Checks that the bootstrap takes at least two parameters and that the first is a Lookup,
       * then invokes it. The result is cast to the class given in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, anything
       * else becomes IncompatibleClassChangeError, and the cause is set to the original cause or
       * the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }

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

      /**
       * Throws its argument unwrapped by means of generic erasure, as rethrow does in the outer
       * class.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

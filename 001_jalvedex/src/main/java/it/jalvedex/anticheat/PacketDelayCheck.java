/*
 * Checks the size of the last packet received from a player against a limit read from the plugin
 * configuration, and either allows the packet or reports a violation and denies it. loadOptions
 * sets the base limit, and evaluatePacket compares the packet size with it, first multiplying the
 * limit by a decoded multiplier when the check does not run before Via. Text and numbers used by
 * the check come from DES-encrypted tables that the static initializer loads; decryptString and
 * decryptInt decode single entries on first use and cache them. A static level shared by every
 * instance controls behaviour: while it is 0, getFlagCode returns 18 and packets are evaluated.
 * Once loadOptions raises the level, every packet is denied. The bootstrap and link methods build
 * call sites that decode a value once and then relink to a constant.
 */
package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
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
 * The packet type is ByteBuf, and performCheck receives it as the third argument.
 */
public class PacketDelayCheck extends AbstractCheck<ByteBuf> {

   /**
    * The base size limit, set by loadOptions and read on every evaluation; it stays 0 until
    * loadOptions runs.
    */
   private int limit;
   /**
    * When false, evaluatePacket scales the limit by multiplier before comparing.
    */
   private final boolean preVia;
   /**
    * The level shared by all instances; any non-zero value makes getFlagCode return 0, so
    * evaluatePacket denies every packet.
    */
   private static int state;
   /**
    * XORed with per-method constants to derive the table cipher key and the seeds each method
    * passes on.
    */
   private static final long key18 = 71763050418702L;
   /**
    * Encrypted string entries, addressed by the index decryptString derives from an id and key.
    */
   private static final String[] strings;
   /**
    * Per-index cache of decoded strings, filled lazily by decryptString.
    */
   private static final String[] decryptedStrings;
   /**
    * One cipher, key factory and zero IV per thread id, reused by decryptString on later misses.
    */
   private static final Map threadCiphers;
   private static final long[] hashes;
   /**
    * Per-index cache of decoded ints, filled lazily by decryptInt.
    */
   private static final Integer[] intCache;
   private static final Map threadIntCiphers;
   /**
    * Factor applied to the limit when preVia is false.
    */
   private static final long multiplier;

   // Decrypts the encrypted string table, the encrypted number table and the size multiplier.
   static {
      try {
         threadCiphers = new HashMap<>(13);
         // Resets the shared level before anything reads it, so getFlagCode starts at 18.
         setLevel(0);
         long cipherKey = key18 ^ 0x1e4f28370b47L;

         Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
         byte[] stringKeyBytes = new byte[8];
         // The key is split big-endian: byte i takes bits 63-8i down to 56-8i, so for i = 1 the
         // shift left by 8 and then right by 56 leaves the second-highest byte.
         stringKeyBytes[0] = (byte) (cipherKey >>> 56);
         for (int i = 1; i < 8; i++) {
            stringKeyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV.
         stringCipher.init(2, stringKeyFactory.generateSecret(new DESKeySpec(stringKeyBytes)), new IvParameterSpec(new byte[8]));

         // Each chunk is prefixed by its length; the table is stored in two parts.
         String[] loadedStrings = new String[5];
         int stringCount = 0;
         String data = "";
         int length = data.length();
         // The first chunk of the first part is 16 chars long; after that, each length is the char
         // that follows the previous chunk.
         char chunkLength = '\u0010';
         int index = -1;
         boolean lastPart = false;
         while (true) {
            // The pre-increment skips the length char just read. For example, from index -1 the
            // first chunk is substring(0, 16); index then becomes 16, its char gives the next
            // length, and the next chunk starts at 17.
            index++;
            String chunk = data.substring(index, index + chunkLength);
            // ISO-8859-1 turns each char 0–255 into exactly one byte, so the ciphertext bytes come
            // back unchanged.
            loadedStrings[stringCount++] = decodeModifiedUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
            if ((index += chunkLength) < length) {
               chunkLength = data.charAt(index);
               continue;
            }
            if (lastPart) {
               break;
            }
            data = "";
            length = data.length();
            // The second part starts with a chunk length of 32, which is the char value of a
            // space.
            chunkLength = ' ';
            index = -1;
            lastPart = true;
         }
         strings = loadedStrings;
         decryptedStrings = new String[5];
         threadIntCiphers = new HashMap<>(13);

         Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
         byte[] longKeyBytes = new byte[8];
         longKeyBytes[0] = (byte) (cipherKey >>> 56);
         for (int i = 1; i < 8; i++) {
            longKeyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
         }
         longCipher.init(2, longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)), new IvParameterSpec(new byte[8]));

         long[] loadedLongs = new long[3];
         int longCount = 0;
         String longData = "";
         int longLength = longData.length();
         int offset = 0;
         do {
            int start = offset;
            offset += 8;
            byte[] bytes = longData.substring(start, offset).getBytes("ISO-8859-1");
            int slot = longCount++;
            // Packs the 8-char slice big-endian into a long, with bytes[0] as the most significant
            // byte.
            long encryptedValue = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                  | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                  | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                  | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
            byte[] block = longCipher.doFinal(new byte[]{});
            // Each decrypted 8-byte block is packed big-endian into the next slot of the number
            // table.
            loadedLongs[slot] = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                  | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                  | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
         } while (offset < longLength);
         hashes = loadedLongs;
         intCache = new Integer[3];

         Cipher multiplierCipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory multiplierKeyFactory = SecretKeyFactory.getInstance("DES");
         byte[] multiplierKeyBytes = new byte[8];
         multiplierKeyBytes[0] = (byte) (cipherKey >>> 56);
         for (int i = 1; i < 8; i++) {
            multiplierKeyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
         }
         multiplierCipher.init(2, multiplierKeyFactory.generateSecret(new DESKeySpec(multiplierKeyBytes)), new IvParameterSpec(new byte[8]));
         long encryptedMultiplier = -3856928918112949815L;
         byte[] multiplierBlock = multiplierCipher.doFinal(new byte[]{});
         // Built from the decrypted block in the same big-endian way as the number table.
         multiplier = (multiplierBlock[0] & 0xffL) << 56 | (multiplierBlock[1] & 0xffL) << 48 | (multiplierBlock[2] & 0xffL) << 40
               | (multiplierBlock[3] & 0xffL) << 32 | (multiplierBlock[4] & 0xffL) << 24 | (multiplierBlock[5] & 0xffL) << 16
               | (multiplierBlock[6] & 0xffL) << 8 | multiplierBlock[7] & 0xffL;
      } catch (Throwable thrown) {
         // Rethrows the failure unchanged, even when it is checked; an unchecked throw from a
         // static initializer fails class loading with ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   public PacketDelayCheck(final ProtocolPlayer player, final CheckOptions options, final boolean preVia) {
      super(player, options);
      this.preVia = preVia;
   }

   @Override
   public void loadOptions() {
      // Both seeds come from the same base, so pathSeed and defaultSeed differ only by their XOR
      // constants.
      long seed = key18 ^ 0x3401cfd8f2f6L;
      long pathSeed = seed ^ 0x12b60861d41cL;
      long defaultSeed = seed ^ 0x14580443a27fL;
      int level = getLevel();
      FileConfiguration config = this.getConfig(new Object[0]);
      String path = this.buildPath(new Object[]{pathSeed, decryptString(24114, 0x7ac422f07dd245d7L ^ seed)});
      int value;
      // At a non-zero level, the first path is read directly as an int.
      if (level != 0) {
         value = config.getInt(path);
      } else if (config.getBoolean(path)) {
         value = isLegacyServer(new Object[]{defaultSeed});
      } else {
         config = this.getConfig(new Object[0]);
         path = this.buildPath(new Object[]{pathSeed, decryptString(31481, 0x251619b5eddae11dL ^ seed)});
         value = config.getInt(path);
      }

      this.limit = value;
      // When PacketWrapper has no marker, the shared level rises, so from then on getFlagCode
      // returns 0 and evaluatePacket denies every packet.
      if (PacketWrapper.lookupMarker() == null) {
         level++;
         setLevel(level);
      }
   }

   // Returns the default limit for the running server version.
   private int isLegacyServer(final Object[] args) {
      long seed = (Long) args[0];
      seed = key18 ^ seed;
      int level = getLevel();
      ServerVersion version = PacketEvents.getAPI().getServerManager().getVersion();
      if (level != 0) {
         return version.isOlderThanOrEquals(ServerVersion.V_1_8_8) ? 1 : 0;
      }
      if (version.isOlderThanOrEquals(ServerVersion.V_1_8_8)) {
         return decryptInt(23296, 0x2992b52e7473d25dL ^ seed);
      }
      if (version.isOlderThanOrEquals(ServerVersion.V_1_12_2)) {
         return decryptInt(3849, 0x858a7c2ce968657L ^ seed);
      }
      return decryptInt(30368, 0x4c2d96d5a18ffffcL ^ seed);
   }

   /**
    * The arguments are taken in the order seed, player, buffer, which is the order performCheck
    * builds them in.
    */
   public CheckResult evaluatePacket(final Object[] args) {
      long seed = (Long) args[0];
      ProtocolPlayer player = (ProtocolPlayer) args[1];
      ByteBuf buffer = (ByteBuf) args[2];
      seed = key18 ^ seed;
      long violationSeed = seed ^ 0x319619200144L;
      // Uses the size of the player's last received packet, not the size of the buffer passed in.
      long size = player.getLastReceivedPacket().getSize();
      int flagCode = getFlagCode();
      long threshold = this.limit;
      // A zero flag code, which happens whenever the shared level is non-zero, denies the packet
      // without reporting.
      if (flagCode == 0) {
         return CheckResult.DENY;
      }

      // The threshold is a long, so limit times multiplier is computed in 64 bits.
      if (!this.preVia) {
         threshold *= multiplier;
      }

      // A negative size skips the comparison and goes straight to reporting.
      if (size >= 0L) {
         // A non-positive derived seed denies the packet without reporting.
         if (seed <= 0L) {
            return CheckResult.DENY;
         }

         // The comparison is strict. With preVia true and a limit of 100, a size of 99 is allowed,
         // while a size of 100 is reported and denied.
         if (size < threshold) {
            CheckResult result = CheckResult.ALLOW;
            int count = flagCode;
            if (seed >= 0L) {
               if (count != 0) {
                  return result;
               }
               count = 3;
            }
            PacketWrapper.submitMarker(new String[count]);
            return result;
         }
      }

      // The report carries three labelled values: the measured size, the threshold actually used,
      // and the unscaled limit.
      FlagInfo[] infos = new FlagInfo[]{FlagInfo.of(decryptString(5331, 0xfc9614af7b2cb6dL ^ seed), size),
            FlagInfo.of(decryptString(24901, 0x7878eb3eece83efaL ^ seed), threshold),
            FlagInfo.of(decryptString(21722, 0x18ace67560cd0b62L ^ seed), this.limit)};
      this.handleViolation(new Object[]{violationSeed, buffer, infos});
      return CheckResult.DENY;
   }

   @Override
   public boolean isPreVia() {
      return this.preVia;
   }

   @Override
   public CheckResult performCheck(final Object[] args) {
      // Unlike evaluatePacket, the argument order here is player, seed, packet; the seed is XORed
      // before being passed on.
      ProtocolPlayer player = (ProtocolPlayer) args[0];
      long seed = (Long) args[1];
      Object packet = args[2];
      long forwardedSeed = seed ^ 0x325d9f0b92c8L;
      ByteBuf buffer = (ByteBuf) packet;
      return this.evaluatePacket(new Object[]{forwardedSeed, player, buffer});
   }

   public static void setLevel(final int level) {
      state = level;
   }

   public static int getLevel() {
      return state;
   }

   /**
    * Returns 18 while the shared level is 0, and 0 at any other level.
    */
   public static int getFlagCode() {
      int level = getLevel();
      if (level == 0) {
         return 18;
      }
      return 0;
   }

   /**
    * Decodes modified UTF-8. Bytes below 192 map straight to a char, 192–223 start a two-byte
    * sequence, and 224 and above start a three-byte sequence. For example, bytes C3 A9 give (0x03
    * << 6) | 0x29 = 0xE9.
    */
   private static String decodeModifiedUtf8(final byte[] bytes) {
      int count = 0;
      int length;
      // The output can never hold more chars than there are input bytes, so a buffer of the input
      // length always fits.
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

   private static String decryptString(final int id, final long key) {
      try {
         // The slot is the id XOR the low 15 bits of the key XOR a fixed constant. Only the slot
         // is cached, so later calls that land on the same slot return the first decoding,
         // whatever key they pass.
         int index = id ^ (int) (key & 32767L) ^ 15132;
         if (decryptedStrings[index] == null) {
            Object[] cipherSet;

            try {
               // Cipher objects are not shared between threads; each thread gets its own set,
               // created on its first miss.
               Long threadId = Thread.currentThread().getId();
               cipherSet = (Object[]) threadCiphers.get(threadId);
               if (cipherSet == null) {
                  cipherSet = new Object[3];
                  cipherSet[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherSet[1] = SecretKeyFactory.getInstance("DES");
                  cipherSet[2] = new IvParameterSpec(new byte[8]);
                  threadCiphers.put(threadId, cipherSet);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherSet[1]).generateSecret(spec);
            ((Cipher) cipherSet[0]).init(2, secretKey, (IvParameterSpec) cipherSet[2]);
            byte[] encrypted = strings[index].getBytes("ISO-8859-1");
            decryptedStrings[index] = decodeModifiedUtf8(((Cipher) cipherSet[0]).doFinal(encrypted));
         }

         return decryptedStrings[index];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The first call returns the decoded value directly. It then retargets the site to a constant
    * that ignores its int and long arguments, so later calls skip decoding.
    */
   private static Object linkString(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final Object[] args) {
      String value = decryptString((Integer) args[0], (Long) args[1]);
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * The initial target gathers the call arguments into an Object[] and prepends lookup, site and
    * name, cast to the site's type. The site type must be (int, long) returning String, or the
    * later setTarget in linkString fails.
    */
   private static CallSite bootstrapString(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(getLinkStringMH().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   private static int decryptInt(final int id, final long key) {
      // Slots are derived the same way as in decryptString, but with a different XOR constant.
      int index = id ^ (int) (key & 32767L) ^ 22997;
      if (intCache[index] == null) {
         byte[] keyBytes = {};
         long encrypted = hashes[index];
         byte[] input = {};
         Long threadId = Thread.currentThread().getId();
         Object[] cipherSet = (Object[]) threadIntCiphers.get(threadId);
         byte[] output;

         try {
            if (cipherSet == null) {
               cipherSet = new Object[3];
               cipherSet[0] = Cipher.getInstance("DES/CBC/NoPadding");
               cipherSet[1] = SecretKeyFactory.getInstance("DES");
               cipherSet[2] = new IvParameterSpec(new byte[8]);
               threadIntCiphers.put(threadId, cipherSet);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherSet[1]).generateSecret(spec);
            Cipher cipher = (Cipher) cipherSet[0];
            cipher.init(2, secretKey, (IvParameterSpec) cipherSet[2]);
            output = cipher.doFinal(input);
         } catch (Exception e) {
            throw new RuntimeException("", e);
         }

         // Keeps only the low four bytes of the decrypted 8-byte block, packed big-endian into an
         // int.
         intCache[index] = (output[4] & 0xff) << 24 | (output[5] & 0xff) << 16 | (output[6] & 0xff) << 8 | output[7] & 0xff;
      }

      return intCache[index];
   }

   /**
    * The int counterpart of linkString: it decodes once, then relinks the site to a constant.
    */
   private static int linkInt(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final Object[] args) {
      int value = decryptInt((Integer) args[0], (Long) args[1]);
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class, long.class));
      return value;
   }

   /**
    * Same construction as bootstrapString, but with a site type of (int, long) returning int.
    */
   private static CallSite bootstrapInt(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(getLinkIntMH().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Cell 10 caches the handle to linkString. A failed lookup is stored as a LinkageError, and
    * that error is rethrown on every later call.
    */
   private static MethodHandle getLinkStringMH() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, MethodHandles.lookup().findStatic(PacketDelayCheck.class, "linkString",
                  MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class)), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Cell 11 holds the handle to linkInt, and failures are cached the same way as in cell 10.
    */
   private static MethodHandle getLinkIntMH() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, MethodHandles.lookup().findStatic(PacketDelayCheck.class, "linkInt",
                  MethodType.methodType(int.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class)), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(11, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Holds, per cell, either a linked value or the LinkageError that stopped it from linking.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(final Object value, final LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first entry stored in a cell is kept, so threads that race to link a cell all get
       * back the same entry.
       */
      static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap with the arguments lookup, name and type, and requires a CallSite whose
       * target type equals the third argument. Errors pass through unchanged, and other throwables
       * are wrapped in BootstrapMethodError.
       */
      static Object site(final MethodHandle bootstrap, final Object... arguments) {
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
       * Requires a bootstrap that takes at least two parameters, the first being a Lookup. Its
       * result is passed through identity for the class in the third argument, which casts it to
       * that type.
       */
      static Object constant(final MethodHandle bootstrap, final Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned directly. Otherwise the error type starts as
       * IncompatibleClassChangeError and is replaced according to the exception's kind. The cause
       * is set to the exception's own cause, or to the exception itself when it has none.
       */
      static LinkageError failure(final ReflectiveOperationException thrown) {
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

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

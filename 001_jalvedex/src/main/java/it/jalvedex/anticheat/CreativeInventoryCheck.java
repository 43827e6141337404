/*
 * Checks creative-mode inventory actions: runCheck reads a string tag from the packet's item and
 * denies the action when the tag is longer than a configured limit, reporting a violation with the
 * length and the tag. loadOptions must run before checks, since maxLength stays zero until it
 * does. performCheck derives a key and forwards to runCheck. The config path and the two flag
 * labels come from pathSite, firstLabelSite and secondLabelSite, which go through lazily built
 * call sites that decrypt a slot of the table filled in the static block and then keep the result.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;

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

public class CreativeInventoryCheck extends AbstractCheck<WrapperPlayClientCreativeInventoryAction> {
   /**
    * Upper limit on tag length, compared with strict greater-than, so a tag of exactly maxLength
    * passes.
    */
   private int maxLength;
   /**
    * Mixed by XOR into the keys derived in the static block, loadOptions and runCheck.
    */
   private static final long seed;
   /**
    * Output of the static block's decryption, one entry per slot; decrypt decrypts an entry a
    * second time with a per-call key.
    */
   private static final String[] encryptedStrings;
   /**
    * Per-slot cache of decrypt's results, the same length as encryptedStrings; a slot is null
    * until first requested.
    */
   private static final String[] decryptedStrings;
   // per-thread cipher, key factory and IV used by decrypt
   private static final Map cipherCache;

   static {
      try {
         seed = 10003035086152L;
         cipherCache = new HashMap<>(13);
         // The DES key for the first decryption layer is this 64-bit value, laid out big-endian
         // below.
         long key = seed ^ 0x19bf5c8099bbL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Byte i is the top byte of key shifted left by i*8, so key 0x0102030405060708 gives
         // bytes 01 through 08.
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is all zeros.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // the data is a sequence of chunks, each prefixed by its length
         String[] strings = new String[3];
         int count = 0;
         String data = "";
         int length = ""
               .length();
         // The first chunk's length is fixed at 16; each later length is read from the char just
         // before its chunk.
         char chunkLength = '\u0010';
         int offset = -1;
         while (true) {
            // Moves past the length char; on the first pass this takes offset from -1 to 0.
            offset++;
            // ISO-8859-1 turns each char 0 to 255 into one byte of the same value, giving back the
            // ciphertext bytes.
            String decoded = decode(cipher.doFinal(data.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
            // strings has three slots, so the data may hold at most three chunks.
            strings[count++] = decoded;
            if ((offset += chunkLength) >= length) {
               break;
            }
            // The char at the new offset is the next chunk's length; the increment at the top of
            // the loop then skips it.
            chunkLength = data.charAt(offset);
         }
         encryptedStrings = strings;
         decryptedStrings = new String[3];
      } catch (Throwable thrown) {
         // rethrow throws the original throwable unwrapped; escaping a static initializer, it
         // reaches callers as an ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   public CreativeInventoryCheck(ProtocolPlayer player, CheckOptions options) {
      super(player, options);
   }

   @Override
   public void loadOptions() {
      long key = seed ^ 0x7c5c6fa27db0L;
      // pathKey is passed to buildPath, while key picks the decrypted path string.
      long pathKey = key ^ 0x12b60861d41cL;
      FileConfiguration config = this.getConfig(new Object[0]);
      String path = pathSite(23737, 0x3958ebb50c73f6e5L ^ key);
      // With Bukkit's getInt a missing path gives the configured default, or 0 if none is set,
      // which would flag any non-empty tag.
      this.maxLength = config.getInt(this.buildPath(new Object[]{pathKey, path}));
   }

   public CheckResult runCheck(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer) args[0];
      long key = (Long) args[1];
      WrapperPlayClientCreativeInventoryAction action = (WrapperPlayClientCreativeInventoryAction) args[2];
      // args[1] is the key already XORed by performCheck; XOR with seed gives the working key.
      key = seed ^ key;
      long tagKey = key ^ 0x4d48b3098f99L;
      long flagKey = key ^ 0x3b0779ccc978L;
      String[] flags = ControlFlags.getKeys();
      ItemStack itemStack = action.getItemStack();
      // Null when the item carries no such string tag.
      String tag = (String) ItemTagReader.getStringTag(new Object[]{tagKey, itemStack}).orElse(null);
      // Only the case where both flags and tag are null is allowed here.
      if (flags == null) {
         if (tag == null) {
            return CheckResult.ALLOW;
         }
      }

      int length = tag.length();
      // A negative key or a non-null flags array denies without reporting a violation.
      if (key < 0L || flags != null) {
         return CheckResult.DENY;
      } else {
         // With maxLength 32, a 33-character tag is flagged and denied; a 32-character one is
         // allowed.
         if (length > this.maxLength) {
            FlagInfo flag1 = FlagInfo.of(firstLabelSite(3495, 0x7a0f5650d5422b9eL ^ key), length);
            FlagInfo flag2 = FlagInfo.of(secondLabelSite(27024, 0x4d242d2c3e1e4faaL ^ key), tag);
            // handleViolation receives flagKey, the packet and the length and tag flag entries.
            this.handleViolation(new Object[]{flagKey, action, new FlagInfo[]{flag1, flag2}});
            return CheckResult.DENY;
         } else {
            return CheckResult.ALLOW;
         }
      }
   }

   @Override
   public CheckResult performCheck(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer) args[0];
      long key = (Long) args[1];
      Object packet = args[2];
      // runCheck expects this XORed key and applies seed on top.
      long checkKey = key ^ 0x70915f9dd5b2L;
      WrapperPlayClientCreativeInventoryAction action = (WrapperPlayClientCreativeInventoryAction) packet;
      return this.runCheck(new Object[]{player, checkKey, action});
   }

   private static RuntimeException passThrough(RuntimeException e) {
      return e;
   }

   // decodes modified UTF-8 bytes into a string
   private static String decode(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int i = 0; i < length; i++) {
         int value;
         // Bytes below 192 become one char each, so 128 to 191 pass through as their own values.
         if ((value = 0xff & bytes[i]) < 192) {
            chars[count++] = (char) value;
         } else if (value < 224) {
            // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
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
      // count can be lower than length, so only the filled chars form the string.
      return new String(chars, 0, count);
   }

   // decrypts and caches the string for the given index and key
   private static String decrypt(int index, long key) {
      try {
         // The slot must land between 0 and 2 to index the tables.
         int slot = index ^ (int) (key & 0x7fffL) ^ 0xaa4;
         // Concurrent first calls may each decrypt the same slot; both store the same result.
         if (decryptedStrings[slot] == null) {
            Object[] cached;
            try {
               // Each thread gets its own Cipher because init and doFinal change cipher state.
               Long threadId = Thread.currentThread().getId();
               cached = (Object[]) cipherCache.get(threadId);
               if (cached == null) {
                  cached = new Object[3];
                  cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cached[1] = SecretKeyFactory.getInstance("DES");
                  cached[2] = new IvParameterSpec(new byte[8]);
                  cipherCache.put(threadId, cached);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
            ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
            byte[] bytes = encryptedStrings[slot].getBytes("ISO-8859-1");
            decryptedStrings[slot] = decode(((Cipher) cached[0]).doFinal(bytes));
         }
         return decryptedStrings[slot];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // resolves the string on first call and fixes the call site to the result
   private static Object link(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decrypt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
      // After the first call the site returns this constant and ignores its int and long
      // arguments, so later calls skip decryption.
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         // The target gathers the call's arguments into an Object[], prepends lookup, site and
         // name, calls link, then casts to the site's type.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * Throws any throwable, checked or not, without wrapping, by casting to the unchecked type
    * parameter.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String pathSite(int index, long key) {
      // Cell 0 holds the path call site; a linking error is stored there too, so later calls
      // rethrow that same error.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) to String type that siteType builds.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Looks up the bootstrap method by name with bootstrapType's signature and keeps the
            // handle in cell 1.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CreativeInventoryCheck.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String firstLabelSite(int index, long key) {
      // Same as pathSite, using cell 2.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static String secondLabelSite(int index, long key) {
      // Same as pathSite, using cell 3.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle linkHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            // The link method handle, kept in cell 4.
            linked = Linkage.keep(4, MethodHandles.lookup().findStatic(CreativeInventoryCheck.class, "", linkType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType linkType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // lazily resolved call sites and handles, one cell each
   private static final class Linkage {
      /**
       * Cells: 0 path site, 1 bootstrap handle, 2 and 3 label sites, 4 link handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored entry; a thread that loses the race returns the
         // winner's.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored error is rethrown on each get, so a failed link fails the same way every
            // time.
            throw this.error;
         }
         return this.value;
      }

      /**
       * Calls bootstrap with lookup, name and type, and requires a CallSite whose target type
       * equals that type; non-Error failures become BootstrapMethodError.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap must take at least two parameters, the first a Lookup.
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Passes the bootstrap's result through an identity handle of the class in
            // arguments[2], which casts it to that class.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError; a cause that is already a
       * LinkageError is returned as is.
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
         // Keeps the underlying cause, or the exception itself when it has none.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

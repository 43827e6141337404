/*
 * Loads seven settings (two booleans, two ints and three strings) from a configuration section
 * once, in the constructor, and hands them out through getters that ignore their argument arrays.
 * Every setting key and the section path suffix come from a DES-encrypted string table. The static
 * initializer decrypts that table, and each key method reaches decryptString through its own
 * MutableCallSite, which is retargeted after the first call to return the decrypted string as a
 * constant. Linked call sites and method handles are cached in the shared CallSiteLinkage cells,
 * so a linking failure is recorded once and rethrown on every later use.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.LPXPlugin;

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

/**
 * All instance fields are final and assigned only in the constructor, so an instance never changes
 * after it is built.
 */
public class PluginSettings extends ConfigSection {
   private static final String label;
   private final boolean enabled;
   private final int maxCount;
   private final int minCount;
   private final boolean verbose;
   private final String host;
   private final String user;
   private final String token;
   /**
    * Combined by XOR with every incoming seed, both in the static initializer and in the
    * constructor, before any key or table index is derived.
    */
   private static final long key;
   /**
    * Ciphertext table of nine entries; each char is one byte (0 to 255) so it round-trips through
    * ISO-8859-1.
    */
   private static final String[] strings;
   /**
    * Plaintext cache parallel to strings, filled lazily by decryptString; a null slot means that
    * entry is not yet decrypted.
    */
   private static final String[] decoded;
   /**
    * Keyed by thread id; each value is a three-element array holding a Cipher, a SecretKeyFactory
    * and a zero IV for that thread.
    */
   private static final Map threadCiphers;

   // Decrypts the encrypted string table with a DES key derived from the class key.
   static {
      try {
         key = 95630303765060L;
         threadCiphers = new HashMap(13);
         long seed = key ^ 0x2e7e89780355L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         // Spreads the 64-bit seed into eight key bytes, most significant first; for a seed of
         // 0x0102030405060708 the bytes are 01 02 03 04 05 06 07 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (seed >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, matching the one
         // decryptString builds.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] table = new String[9];
         int count = 0;
         String data = "";
         int length = "".length();
         // The first chunk is 16 chars long; each later chunk length is read from the single char
         // just before that chunk.
         char chunkLength = '\u0010';
         int offset = -1;
         outer:
         while (true) {
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            // State -1 (the default branch) walks the first data segment; when that runs out it
            // loads a second segment and sets state 0, and state 0 ends the loop once the second
            // segment is exhausted.
            int state = -1;
            while (true) {
               // Chunk chars become bytes one-to-one through ISO-8859-1, are decrypted, decoded
               // and interned into the next table slot.
               String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               switch (state) {
                  case 0:
                     table[count++] = value;
                     if ((offset += chunkLength) < length) {
                        chunkLength = data.charAt(offset);
                        break;
                     }
                     // strings and decoded must be assigned before labelString runs, because
                     // decryptString reads both arrays.
                     strings = table;
                     decoded = new String[9];
                     label = labelString(23879, 0x19965143555a890dL ^ seed);
                     break outer;
                  default:
                     table[count++] = value;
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
               offset++;
               chunk = data.substring(offset, offset + chunkLength);
               state = 0;
            }
         }
      } catch (Throwable t) {
         // rethrow lets a checked exception leave the initializer unchanged; the throw keyword
         // tells the compiler that the final fields need no assignment on this path.
         throw rethrow(t);
      }
   }

   public PluginSettings(LPXPlugin plugin, long seed, String path, ConfigSource source) {
      // The section path is the caller's path with a decrypted suffix appended.
      super(plugin, path + "" + pathSuffixString(3222, 0x3482ce2f0129e53L ^ (key ^ seed)), source);
      seed = key ^ seed;
      // Extra value passed first to the three string lookups, ahead of the key name.
      long readKey = seed ^ 0xd5a30441bceL;
      String flag = Flags.get();
      // Read outside the try, so a ConfigException here propagates without going through
      // passThrough.
      this.enabled = this.getBoolean(new Object[]{enabledKeyString(12974, 0x1dd945a179eba06cL ^ seed)});
      try {
         this.maxCount = this.getInt(new Object[]{maxCountKeyString(863, 0x58f39bcd87251199L ^ seed)});
         this.minCount = this.getInt(new Object[]{minCountKeyString(20793, 0x5889e7881a6fc3fdL ^ seed)});
         this.verbose = this.getBoolean(new Object[]{verboseKeyString(16669, 0x3b1feb4ffd9553deL ^ seed)});
         this.host = this.getString(new Object[]{readKey, hostKeyString(2812, 0x4071274c2993983dL ^ seed)});
         this.user = this.getString(new Object[]{readKey, userKeyString(21155, 0x498afeeaac6406bL ^ seed)});
         this.token = this.getString(new Object[]{readKey, tokenKeyString(26630, 0x1d3bfbdd438bfac1L ^ seed)});
         if (FlagHolder.current() != null) {
            Flags.set("");
         }
      } catch (ConfigException e) {
         // passThrough returns its argument, so the original ConfigException is rethrown as it is.
         throw passThrough(e);
      }
   }

   /**
    * Each getter ignores args and returns the value captured at construction.
    */
   public boolean getEnabled(Object[] args) {
      return this.enabled;
   }

   public int getMaxCount(Object[] args) {
      return this.maxCount;
   }

   public int getMinCount(Object[] args) {
      return this.minCount;
   }

   public boolean getVerbose(Object[] args) {
      return this.verbose;
   }

   public String getHost(Object[] args) {
      return this.host;
   }

   public String getUser(Object[] args) {
      return this.user;
   }

   public String getToken(Object[] args) {
      return this.token;
   }

   private static ConfigException passThrough(ConfigException e) {
      return e;
   }

   /**
    * Decodes a UTF-8-like byte sequence into chars: bytes below 192 become one char each, 192 to
    * 223 start a two-byte char, and 224 and above start a three-byte char only when at least two
    * bytes follow, otherwise that byte is dropped. For example C3 A9 gives (3 << 6) | 0x29 = 0xE9.
    * The char buffer is sized to the byte count, which is never smaller than the char count.
    */
   private static String decodeUtf8(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for (int i = 0; i < length; i++) {
         int b;
         if ((b = 0xff & bytes[i]) < 192) {
            chars[count++] = (char) b;
         } else if (b < 224) {
            char high = (char) ((char) (b & 0x1f) << 6);
            i++;
            chars[count++] = (char) (high | (char) (bytes[i] & 0x3f));
         } else if (i < length - 2) {
            char high = (char) ((char) (b & 0xf) << 12);
            i++;
            char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
            i++;
            chars[count++] = (char) (middle | (char) (bytes[i] & 0x3f));
         }
      }

      return new String(chars, 0, count);
   }

   // Decrypts and caches one entry of the string table, using a cipher kept per thread.
   private static String decryptString(int id, long seed) {
      try {
         // Table index from the id and the low 15 bits of the seed; an id of 0x755B with those
         // seed bits all zero gives index 0. The result must fall in 0 to 8.
         int index = id ^ (int) (seed & 0x7fffL) ^ 0x755b;
         if (decoded[index] == null) {
            Object[] cipherParts;
            try {
               Long threadId = Thread.currentThread().getId();
               cipherParts = (Object[]) threadCiphers.get(threadId);
               if (cipherParts == null) {
                  cipherParts = new Object[3];
                  cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherParts[1] = SecretKeyFactory.getInstance("DES");
                  cipherParts[2] = new IvParameterSpec(new byte[8]);
                  threadCiphers.put(threadId, cipherParts);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }
            // Builds the key from the whole seed with the same byte layout as the static
            // initializer, so each entry can carry its own key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
            ((Cipher) cipherParts[0]).init(2, secretKey, (IvParameterSpec) cipherParts[2]);
            byte[] encrypted = strings[index].getBytes("ISO-8859-1");
            decoded[index] = decodeUtf8(((Cipher) cipherParts[0]).doFinal(encrypted));
         }
         return decoded[index];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Runs on the first invocation of a string call site: it decrypts the entry, then swaps the
    * site target for a constant handle that discards the int and long arguments, so later calls
    * skip decryption. It returns the value for this first call.
    */
   private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));
      return value;
   }

   /**
    * Creates a site whose first target is bootstrapConstant with lookup, site and name bound and
    * the remaining (int, long) arguments collected into an Object array, then cast to the site
    * type mt.
    */
   private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType mt) {
      MutableCallSite site = new MutableCallSite(mt);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapConstantHandle().asCollector(Object[].class, mt.parameterCount()), 0, new Object[]{lookup, site, name}), mt));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(mt.toString()).toString(), e);
      }
   }

   /**
    * T is inferred as RuntimeException at call sites, so checked exceptions leave undeclared; the
    * return type lets callers write throw rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Uses cell 0: the first call links a call site through bootstrapSiteHandle, or records the
    * LinkageError if linking fails. keep makes concurrent first callers share one stored linkage.
    * invokeExact needs the exact (int, long) to String type that stringSiteType provides.
    */
   private static String labelString(int id, long seed) {
      String value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         value = (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
      return value;
   }

   /**
    * Uses cell 1 to cache the handle for the site bootstrap; a reflective lookup failure is turned
    * into a LinkageError that get() throws on every later call.
    */
   private static MethodHandle bootstrapSiteHandle() {
      MethodHandle value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PluginSettings.class, "", bootstrapSiteType()), null);
         } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, null, error);
         }
      }
      value = (MethodHandle) linkage.get();
      return value;
   }

   /**
    * Matches the signature of bootstrapSite: Lookup, String and MethodType returning CallSite.
    */
   private static MethodType bootstrapSiteType() {
      Class<?>[] param;
      param = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, param);
   }

   /**
    * The (int, long) to String type that every string call site must have; CallSiteLinkage.site
    * checks it.
    */
   private static MethodType stringSiteType() {
      Class<?>[] param;
      param = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, param);
   }

   /**
    * Same linking as labelString, using cell 2; this method's own site caches only the path
    * suffix.
    */
   private static String pathSuffixString(int id, long seed) {
      String value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         value = (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
      return value;
   }

   /**
    * Same linking pattern, cell 3.
    */
   private static String enabledKeyString(int id, long seed) {
      String value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         value = (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
      return value;
   }

   /**
    * Same linking pattern, cell 4.
    */
   private static String maxCountKeyString(int id, long seed) {
      String value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         value = (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
      return value;
   }

   /**
    * Same linking pattern, cell 5.
    */
   private static String minCountKeyString(int id, long seed) {
      String value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         value = (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
      return value;
   }

   /**
    * Same linking pattern, cell 6.
    */
   private static String verboseKeyString(int id, long seed) {
      String value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         value = (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
      return value;
   }

   /**
    * Same linking pattern, cell 7.
    */
   private static String hostKeyString(int id, long seed) {
      String value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         value = (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
      return value;
   }

   /**
    * Same linking pattern, cell 8.
    */
   private static String userKeyString(int id, long seed) {
      String value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(8, null, error);
         }
      }
      try {
         value = (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
      return value;
   }

   /**
    * Same linking pattern, cell 9.
    */
   private static String tokenKeyString(int id, long seed) {
      String value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(9, null, error);
         }
      }
      try {
         value = (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
      return value;
   }

   /**
    * Uses cell 10 for the handle that bootstrapSite binds as each site's first target.
    */
   private static MethodHandle bootstrapConstantHandle() {
      MethodHandle value;
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(10, MethodHandles.lookup().findStatic(PluginSettings.class, "", bootstrapConstantType()), null);
         } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(10, null, CallSiteLinkage.failure(e));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(10, null, error);
         }
      }
      value = (MethodHandle) linkage.get();
      return value;
   }

   /**
    * Matches bootstrapConstant: Lookup, MutableCallSite, String and Object array returning Object.
    */
   private static MethodType bootstrapConstantType() {
      Class<?>[] param;
      param = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, param);
   }

   /**
    * Holds either a linked value or the LinkageError from linking it; the eleven cells (indices 0
    * to 10) each belong to one of the methods above.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(11);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first linkage stored in a cell wins through compareAndSet; every caller gets back
       * whatever the cell holds, even if its own attempt lost.
       */
      static CallSiteLinkage keep(int cellIndex, Object value, LinkageError error) {
         CallSiteLinkage linkage = new CallSiteLinkage(value, error);
         cells.compareAndSet(cellIndex, null, linkage);
         return cells.get(cellIndex);
      }

      /**
       * A stored error is thrown again on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
       * CallSite whose target type equals the requested type in args[2]. Errors pass through
       * unchanged, and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle tocall, Object... args) {
         try {
            Object result = tocall.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return result;
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Requires a handle with at least two parameters whose first is Lookup, then passes its
       * result through an identity handle for the class in args[2].
       */
      static Object constant(MethodHandle tocall, Object... args) {
         try {
            if (tocall.type().parameterCount() < 2 || tocall.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) args[2]).invoke(tocall.invokeWithArguments(args));
         } catch (Error e) {
            throw e;
         } catch (Throwable t) {
            throw new BootstrapMethodError(t);
         }
      }

      /**
       * Returns the cause itself when it is already a LinkageError. Otherwise it maps
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their matching
       * Error types and anything else to IncompatibleClassChangeError, with the original cause, or
       * the exception itself when there is none, set as the cause.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError) e.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
         }
         if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
         }
         if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
         }
         error.initCause((Throwable) (e.getCause() == null ? e : e.getCause()));
         return error;
      }

      /**
       * Same trick as rethrow: the exception escapes unchecked and unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T) e;
      }
   }
}

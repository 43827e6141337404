/*
 * Configuration section for a packet limit: two flags, a threshold, a limit and three message
 * strings, each read once in the constructor through the inherited read helpers. Every lookup
 * string comes from a stringSiteN call, which turns an (id, key) pair into a string decrypted with
 * DES and cached in decryptedStrings. The static initializer fills the encrypted table and sets
 * seed and label before any instance exists. Each string site is linked lazily through
 * BootstrapLinker, whose cells array holds one linked handle or linkage error per slot. After a
 * site's first call, it returns its constant without decrypting again.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.ConfigSection;
import it.jalvedex.check.LpxConfig;
import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

public class PacketLimitCheck extends ConfigSection {
   private static final String label;
   private final boolean alertsEnabled;
   private final int threshold;
   private final int limit;
   private final boolean silent;
   private final String kickMessage;
   private final String banMessage;
   private final String warnMessage;
   private static final long seed;
   private static final String[] encryptedStrings;
   private static final String[] decryptedStrings;
   private static final Map threadCipherState;

   public PacketLimitCheck(LPXPlugin plugin, String name, EncryptedStringHolder holder, byte keyHigh, int keyMiddle, int keyLow) {
      // The constructor's byte and two ints are packed into one long. keyHigh fills bits 56–63,
      // keyMiddle's 32 bits are shifted into bits 24–55, and keyLow's low 24 bits fill bits 0–23;
      // for example 1, 2, 3 gives 0x0100000002000003 before the XOR with seed. The packing is
      // repeated here because super must be the first statement.
      super(plugin, name + stringSite1(9973, 0x18ca780db8f67221L ^ (((long)keyHigh << 56 | (long)keyMiddle << 32 >>> 8 | (long)keyLow << 40 >>> 40) ^ seed)), holder);
      long key = ((long)keyHigh << 56 | (long)keyMiddle << 32 >>> 8 | (long)keyLow << 40 >>> 40) ^ seed;
      // readString receives this second derived key in args[0] with the decrypted lookup string in
      // args[1].
      long stringKey = key ^ 0x2a5ecdfdb42fL;
      int[] buffer = LpxConfig.getSharedBuffer();
      int[] bufferCopy = buffer;
      try {
         this.alertsEnabled = readBoolean(new Object[]{stringSite2(31999, 0x3b405c891056282fL ^ key)});
         this.threshold = readInt(new Object[]{stringSite3(27453, 0x9890c9920ac3febL ^ key)});
         this.limit = readInt(new Object[]{stringSite4(13569, 0x55d2ae57a9c2e1d3L ^ key)});
         this.silent = readBoolean(new Object[]{stringSite5(13912, 0x3042057f080ae28fL ^ key)});
         // Each message read builds a fresh two-slot array, so readString never sees the array
         // from the previous read.
         Object[] args = new Object[]{stringKey, null};
         args[1] = stringSite6(21721, 0x14260769a239800cL ^ key);
         this.kickMessage = readString(args);
         args = new Object[]{stringKey, null};
         args[1] = stringSite7(15312, 0x13f656e9ea39ef01L ^ key);
         this.banMessage = readString(args);
         args = new Object[]{stringKey, null};
         args[1] = stringSite8(3443, 0x7ad2bf0802f59a8L ^ key);
         this.warnMessage = readString(args);
         if (PacketWrapper.TY() == null) {
            LpxConfig.setSharedBuffer(new int[5]);
         }
      } catch (RuntimeException e) {
         // unwrap returns the exception unchanged, so it propagates as it was thrown.
         throw unwrap(e);
      }
   }

   public boolean isAlertsEnabled(Object[] args) {
      return this.alertsEnabled;
   }

   public int getThreshold(Object[] args) {
      return this.threshold;
   }

   public int getLimit(Object[] args) {
      return this.limit;
   }

   public boolean isSilent(Object[] args) {
      return this.silent;
   }

   public String getKickMessage(Object[] args) {
      return this.kickMessage;
   }

   public String getBanMessage(Object[] args) {
      return this.banMessage;
   }

   public String getWarnMessage(Object[] args) {
      return this.warnMessage;
   }

   private static RuntimeException unwrap(RuntimeException e) {
      return e;
   }

   /**
    * Decodes one-, two- and three-byte UTF-8 sequences into chars. A lead byte below 192 is copied
    * as is. From 192 to 223, five bits are joined with the next byte's six. From 224 up, four bits
    * are joined with two continuation bytes, but only when at least two bytes remain; otherwise
    * the byte is dropped. For example, bytes C3 A9 give (3 << 6) | 0x29 = 0xE9, "é".
    */
   private static String decodeUtf8(byte[] bytes) {
      int count = 0;
      char[] chars;
      int length = (chars = new char[bytes.length]).length;

      for(int i = 0; i < length; ++i) {
         int value;
         if ((value = 255 & bytes[i]) < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            char c = (char)((char)(value & 31) << 6);
            ++i;
            c = (char)(c | (char)(bytes[i] & 63));
            chars[count++] = c;
         } else if (i < length - 2) {
            char c = (char)((char)(value & 15) << 12);
            ++i;
            c = (char)(c | (char)(bytes[i] & 63) << 6);
            ++i;
            c = (char)(c | (char)(bytes[i] & 63));
            chars[count++] = c;
         }
      }

      // count can be less than the byte length, so only the filled prefix of chars becomes the
      // string.
      return new String(chars, 0, count);
   }

   /**
    * Decrypts one table entry on first request and caches it. The index mixes id with only the low
    * 15 bits of key, so keys that differ only above bit 14 select the same slot.
    */
   private static String decryptString(int id, long key) {
      try {
         int index = id ^ (int)(key & 32767L) ^ 17306;
         if (decryptedStrings[index] == null) {
            Object[] state;
            try {
               // Cipher objects are kept per thread, keyed by thread id, because a Cipher holds
               // state between init and doFinal. The first call on a thread creates its set.
               Long threadId = Thread.currentThread().getId();
               state = (Object[])threadCipherState.get(threadId);
               if (state == null) {
                  state = new Object[]{null, null, null};
                  state[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  state[1] = SecretKeyFactory.getInstance("DES");
                  state[2] = new IvParameterSpec(new byte[8]);
                  threadCipherState.put(threadId, state);
               }
            } catch (Exception e) {
               // A failure to obtain the DES cipher or key factory is wrapped in an unchecked
               // exception.
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            // The key is split big-endian into eight bytes: shifting left by i*8 and then right by
            // 56 isolates byte i. For example, 0x0102030405060708 gives 01 through 08.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)state[1]).generateSecret(spec);
            ((Cipher)state[0]).init(2, secretKey, (IvParameterSpec)state[2]);
            // ISO-8859-1 maps each char to exactly one byte, so chars 0–255 come back as the
            // original ciphertext bytes.
            byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
            decryptedStrings[index] = decodeUtf8(((Cipher)state[0]).doFinal(encrypted));
         }

         return decryptedStrings[index];
      } catch (Throwable thrown) {
         // rethrow throws the caught Throwable unchanged, checked or not, without wrapping it.
         throw rethrow(thrown);
      }
   }

   /**
    * First-call target of a string site. It decrypts the value, then swaps the site's target for a
    * constant handle that discards the int and long arguments. Later calls through the site return
    * the cached string directly.
    */
   private static Object bootstrapConstant(Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString((Integer)args[0], (Long)args[1]);
      MethodHandle target = MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class);
      site.setTarget(target);
      return value;
   }

   /**
    * The site's initial target gathers the call's arguments into an Object[]. It prepends lookup,
    * site and name, and calls the handle from constantHandle, whose type matches
    * bootstrapConstant. explicitCastArguments then adapts its Object result to the site's String
    * return type.
    */
   private static CallSite bootstrapSite(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle target = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name}), type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
      }
   }

   /**
    * The unchecked cast to T lets any Throwable be thrown from a method that declares none.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Each string site links lazily and resolves to the decrypted constant.
   private static String stringSite0(int id, long key) {
      // Cell 0 holds the linked call site. The first caller links it, and keep stores only the
      // first result, so racing threads end up sharing one site. A LinkageError is cached too, and
      // get rethrows it on every later call.
      BootstrapLinker linked = BootstrapLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(0, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type, which stringSiteType fixes and
         // BootstrapLinker.site checks.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap method handle. A reflective failure is turned by failure into the
    * matching LinkageError before it is cached.
    */
   private static MethodHandle bootstrapHandle() {
      BootstrapLinker linked = BootstrapLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(1, MethodHandles.lookup().findStatic(PacketLimitCheck.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = BootstrapLinker.keep(1, null, BootstrapLinker.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Signature (Lookup, String, MethodType) -> CallSite, matching bootstrapSite.
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
   }

   /**
    * Signature every string site must have: (int, long) -> String.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Same linking as stringSite0, in cell 2. Its value is appended to the section name passed to
    * super.
    */
   private static String stringSite1(int id, long key) {
      BootstrapLinker linked = BootstrapLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(2, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 3; supplies the lookup string for alertsEnabled.
    */
   private static String stringSite2(int id, long key) {
      BootstrapLinker linked = BootstrapLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(3, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 4; supplies the lookup string for threshold.
    */
   private static String stringSite3(int id, long key) {
      BootstrapLinker linked = BootstrapLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(4, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 5; supplies the lookup string for limit.
    */
   private static String stringSite4(int id, long key) {
      BootstrapLinker linked = BootstrapLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(5, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 6; supplies the lookup string for silent.
    */
   private static String stringSite5(int id, long key) {
      BootstrapLinker linked = BootstrapLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(6, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 7; supplies the lookup string for kickMessage.
    */
   private static String stringSite6(int id, long key) {
      BootstrapLinker linked = BootstrapLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(7, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 8; supplies the lookup string for banMessage.
    */
   private static String stringSite7(int id, long key) {
      BootstrapLinker linked = BootstrapLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(8, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 9; supplies the lookup string for warnMessage.
    */
   private static String stringSite8(int id, long key) {
      BootstrapLinker linked = BootstrapLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(9, BootstrapLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw BootstrapLinker.pass(thrown);
      }
   }

   /**
    * Cell 10 caches the handle that initial site targets call, looked up with constantType.
    */
   private static MethodHandle constantHandle() {
      BootstrapLinker linked = BootstrapLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = BootstrapLinker.keep(10, MethodHandles.lookup().findStatic(PacketLimitCheck.class, "", constantType()), null);
         } catch (ReflectiveOperationException error) {
            linked = BootstrapLinker.keep(10, null, BootstrapLinker.failure(error));
         } catch (LinkageError error) {
            linked = BootstrapLinker.keep(10, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Signature (Lookup, MutableCallSite, String, Object[]) -> Object, matching bootstrapConstant.
    */
   private static MethodType constantType() {
      return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   // Decrypts the string table with a DES key derived from the seed.
   static {
      try {
         seed = 138988027173310L;
         threadCipherState = new HashMap<>(13);
         // The table key is seed XOR a constant, split into DES key bytes as in decryptString.
         long key = seed ^ 0x2750f65a98e6L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Sized 9, the same as decryptedStrings, so each table index has a cache slot.
         String[] decoded = new String[9];
         int count = 0;
         String data = "";
         int length = "".length();
         // The first chunk's length is fixed at 16. After that, each chunk is preceded by one char
         // giving its length.
         char chunkLength = 16;
         int index = -1;

         // Walks the data as length-prefixed chunks. After a chunk, index points at its length
         // char, and ++index skips it: a chunk at 0..15 puts index at 16, charAt(16) gives n, and
         // the next chunk spans 17 to 17+n. Stage -1 handles the first block, then stage 0 handles
         // a second block that starts with length 32.
         outer:
         while(true) {
            ++index;
            String chunk = data.substring(index, index + chunkLength);
            int stage = -1;

            while(true) {
               // Each decrypted entry is interned, so equal strings from the table share one
               // instance.
               String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               switch (stage) {
                  case 0:
                     decoded[count++] = value;
                     if ((index += chunkLength) < length) {
                        chunkLength = data.charAt(index);
                        break;
                     }

                     encryptedStrings = decoded;
                     decryptedStrings = new String[9];
                     // label is resolved only after both tables are assigned, because
                     // decryptString reads both.
                     label = stringSite0(17309, 0xa01c5085ddf415fL ^ key);
                     break outer;
                  default:
                     decoded[count++] = value;
                     if ((index += chunkLength) < length) {
                        chunkLength = data.charAt(index);
                        continue outer;
                     }

                     data = "";
                     length = "".length();
                     chunkLength = ' ';
                     index = -1;
               }

               ++index;
               chunk = data.substring(index, index + chunkLength);
               stage = 0;
            }
         }
      } catch (Throwable thrown) {
         // An exception escaping here fails class initialization, so neither the class nor its
         // instances can be used.
         throw rethrow(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError from linking it, so a failure is cached and
    * thrown again on every use.
    */
   private static final class BootstrapLinker {
      /**
       * Eleven slots: 0 for stringSite0, 1 for the bootstrap handle, 2 to 9 for stringSite1
       * through stringSite8, and 10 for the constant handle.
       */
      static final AtomicReferenceArray<BootstrapLinker> cells = new AtomicReferenceArray<>(11);
      final Object value;
      final LinkageError error;

      BootstrapLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps only the first stored result. The method returns whatever the cell
       * holds, which may be another thread's result.
       */
      static BootstrapLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new BootstrapLinker(value, error));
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
       * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose target
       * type equals the requested type in arguments[2]. Errors pass through unchanged, and any
       * other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts a bootstrap with at least two parameters and Lookup first. It invokes it and
       * passes the result through an identity handle for the class in arguments[2], which casts it
       * to that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise the later checks override the
       * IncompatibleClassChangeError default, and the new error takes the original cause, or the
       * exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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
       * Throws the Throwable unchanged through an unchecked cast, like rethrow in the outer class.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

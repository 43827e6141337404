/*
 * Enforces a length limit on the title in client edit-book packets. loadOptions reads an integer
 * limit from the check's configuration, and performCheck unpacks the player, a keyed long and the
 * packet and passes them on to check. check allows titles up to the limit, and otherwise returns
 * DENY, calling handleViolation first when its derived long is positive and the level is non-zero.
 * Option paths and flag labels are fetched through helpers that lazily link a MutableCallSite; the
 * first call on each site decrypts one entry of a static DES-encrypted table, after which the site
 * returns that string as a constant. Linkage cells keep each handle and call site once per class.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEditBook;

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

public class EditBookCheck extends AbstractCheck<WrapperPlayClientEditBook> {
   /**
    * maxLength is an inclusive bound in characters; strings holds the encrypted table, cache holds
    * its decrypted entries at the same indexes, and cacheMap holds cipher objects per thread id.
    */
   private int maxLength; private static final long key6; private static final String[] strings; private static final String[] cache; private static final Map cacheMap;
   static {
      try {
         // Base value that is XORed with per-site constants to form the keys used by the static
         // block, loadOptions and check.
         key6 = 3506370559711L;

         cacheMap = new HashMap<>(13); long key1 = key6 ^ 0x6081c86f841bL;
         Cipher cipher, decryptor = cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
         // Spreads key1 over eight bytes with the most significant first, as DESKeySpec needs an
         // 8-byte key; for example, 0x0102030405060708 gives bytes 01 through 08.
         byte[] keyBytes = new byte[8]; keyBytes[0] = (byte) (key1 >>> 56);
         for (int i = 1; i < 8; i++) { keyBytes[i] = (byte) (key1 << i * 8 >>> 56); }

         // Uses an eight-byte IV built the same way as the one values creates per thread, so both
         // paths decrypt the same table format.
         cipher.init(
                 Cipher.DECRYPT_MODE,
                 factory.generateSecret(new DESKeySpec(keyBytes)),
                 new IvParameterSpec(new byte[8]));
         // encrypted string table: each chunk is decrypted and stored in order
         String[] decryptedStrings = new String[4];
         int i = 0; String encrypted = "";
         // The first entry has an implicit length of 16. After each entry, step lands on a char
         // that gives the next entry's length, and step++ moves past that char before the next
         // substring is taken.
         int length = "".length(); char decrKeyLength = '\u0010'; int step = -1;
   outer:
         while (true) {
            step++;
            String chunk = encrypted.substring(step, step + decrKeyLength);
            int state = -1;
            while (true) {
               final String decrypted = bytesToString(
                       decryptor.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               // state is -1 on entry from the outer loop and 0 from the inner loop. The default
               // branch, on reaching the end of its input, reloads encrypted, length and the first
               // length for a second segment and reads it under state 0. Case 0 publishes strings
               // and cache when its segment ends.
               switch (state) {
                  case 0:
                     decryptedStrings[i++] = decrypted;
                     if ((step += decrKeyLength) < length) {
                        decrKeyLength = encrypted.charAt(step);
                        break;
                     }
                     strings = decryptedStrings;
                     cache = new String[4];
                     break outer;
                  default:
                     decryptedStrings[i++] = decrypted;
                     if ((step += decrKeyLength) < length) {
                        decrKeyLength = encrypted.charAt(step);
                        continue outer;
                     }
                     encrypted = "";
                     length = "".length();
                     decrKeyLength = '\u0010';
                     step = -1;
                     break;
               }
               step++;
               chunk = encrypted.substring(step, step + decrKeyLength);
               state = 0;
            }
         }
      }
      catch (Throwable t) { throw rethrow(t); }
   }

   public EditBookCheck(ProtocolPlayer player, CheckOptions opt) {
      super(player, opt);
   }

   @Override
   public void loadOptions() { long key1 = key6 ^ 0x76750f009e27L;
      long optionKey = key1 ^ 0x12b60861d41cL;
      FileConfiguration configuration = getConfig(new Object[0]);
      String option = optionName(18618, 0x6ad7c128377d9ff6L ^ key1);
      // buildPath receives the derived key at index 0 and the option name at index 1.
      Object[] args = new Object[2];
      args[1] = option;
      args[0] = optionKey;
      maxLength = configuration.getInt(buildPath(args));
   }

   protected CheckResult check(Object[] args) {
      // args must hold a Long, a ProtocolPlayer and the packet, in that order. The Long is XORed
      // with key6, and key1, derived from the result, is what handleViolation receives.
      long key1; ProtocolPlayer player; String editBookTitle; int titleLength; long executionTime = (Long) args[0]; player = (ProtocolPlayer) args[1]; WrapperPlayClientEditBook packet = (WrapperPlayClientEditBook) args[2]; executionTime = key6 ^ executionTime; key1 = executionTime ^ 0x500c2d22e720L;
      int level = BookEditCheck.getLevel();
      editBookTitle = packet.getTitle();

      // With a non-zero level, a missing title is allowed before length() is called on it.
      if (level != 0 && editBookTitle == null) {
         return CheckResult.ALLOW;
      }
      titleLength = editBookTitle.length();

      // Only a positive derived value combined with a non-zero level reaches the comparison; every
      // other case falls through to DENY without flagging.
      if (executionTime > 0L && level != 0) {
         // With maxLength 32, a 32-character title is allowed, while a 33-character one is flagged
         // and denied.
         if (titleLength <= this.maxLength) {
            return CheckResult.ALLOW;
         }
         // Reports three FlagInfo entries (the title, its length and the limit), whose labels are
         // decrypted on first use; execution then continues to DENY.
         handleViolation(new Object[]{key1, packet,

                 new FlagInfo[]{FlagInfo.of(titleLabel(14288, 0x359663392667c2a3L ^ executionTime),
                         editBookTitle),
                         FlagInfo.of(lengthLabel(5080, 0x4751fb1eab57e6aaL ^ executionTime),
                                 titleLength),
                         FlagInfo.of(limitLabel(16950, 0x5e380b10420cb747L ^ executionTime), this.maxLength)}});
      }

      return CheckResult.DENY;
   }

   @Override
   protected CheckResult performCheck(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer) args[0];
      long currentTime = (Long) args[1];
      Object packet = args[2];
      // XORs the incoming long with a fixed constant before check XORs it again with key6.
      currentTime = currentTime ^ 0x11b36bd1187dL;
      WrapperPlayClientEditBook book = (WrapperPlayClientEditBook) packet;
      // The order here must match the casts at the start of check.
      return check(new Object[]{currentTime, player, book});
   }

   private static RuntimeException unwrap8(RuntimeException exception) {
      return exception;
   }

   /**
    * Decodes modified UTF-8 by hand. Bytes below 0xC0 map straight to a char, 0xC0–0xDF start a
    * two-byte sequence (5+6 bits), and higher values start a three-byte sequence (4+6+6 bits). For
    * example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9. A three-byte lead within the last two bytes
    * writes nothing.
    */
   private static String bytesToString(byte[] bytes) {
      // chars is sized to the byte count, an upper bound because each char uses at least one byte;
      // index counts the chars actually written.
      int index = 0; int length; char[] chars = new char[length = bytes.length];
      for (int i = 0; i < length; ++i) {
         int unsigned;
         if ((unsigned = 0xFF & bytes[i]) < 0xC0) { chars[index++] = (char) unsigned; }
         else if (unsigned < 0xE0) { char c = (char) ((char) (unsigned & 0x1F) << 6);
            i++;
            chars[index++] = (char) (c | (char) (bytes[i] & 0x3F)); }
         else if (i < length - 2) {
            char c = (char) ((char) (unsigned & 0xF) << 12);
            i++;
            c = (char) (c | (char) (bytes[i] & 0x3F) << 6);
            i++;
            chars[index++] = (char) (c | (char) (bytes[i] & 0x3F)); }
      } return new String(chars, 0, index);
   }

   // decrypts one entry of the string table on first use, keeping cipher objects per thread
   private static String values(int key1, long key2) {
      try {
         // The index is the XOR of key1, the low 15 bits of key2 and a fixed constant; it must
         // fall within the four-entry table, or the array access throws.
         int index = key1 ^ (int) (key2 & 32767L) ^ 30646;
         // Decrypts only on the first request for an index; later calls return the stored string.
         if (cache[index] == null) {
            Object[] cls;
            try {
               // A Cipher keeps per-operation state between init and doFinal, so each thread id
               // gets its own Cipher, factory and IV, created once and then reused.
               Long threadId = Thread.currentThread().getId();
               cls = (Object[]) cacheMap.get(threadId);
               if (cls == null) {
                  cls = new Object[3];
                  cls[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cls[1] = SecretKeyFactory.getInstance("DES");
                  cls[2] = new IvParameterSpec(new byte[8]);
                  cacheMap.put(threadId, cls);
               }
            }
            catch (Exception exception) {
               throw new RuntimeException("", exception);
            }

            // Same big-endian byte layout as in the static block, but taken from key2.
            byte[] keyBytes = new byte[8]; keyBytes[0] = (byte) (key2 >>> 56);
            for (int i = 1; i < 8; i++) { keyBytes[i] = (byte) (key2 << i * 8 >>> 56); }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cls[1]).generateSecret(keySpec);

            ((Cipher) cls[0]).init(
                    Cipher.DECRYPT_MODE,
                    secretKey,
                    (IvParameterSpec) cls[2]);
            // ISO-8859-1 turns each stored char back into one ciphertext byte.
            byte[] bytes = strings[index].getBytes("ISO-8859-1");
            cache[index] = bytesToString(((Cipher) cls[0]).doFinal(bytes));
         }
         return cache[index];
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   // resolves the string once, then binds the call site to a constant
   private static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite callSite, String id, Object[] params) {
      // The int and long arrive boxed in params, matching the site's (int, long)String type.
      String string = values((Integer) params[0],
              (Long) params[1]);
      {
         // dropArguments lets the constant handle accept and ignore the int and long, keeping the
         // site's type, so later invokeExact calls return the string without decrypting again.
         callSite.setTarget(

                 MethodHandles.dropArguments(
                         MethodHandles.constant(
                                 String.class, string), 0, new Class[]{Integer.TYPE, Long.TYPE}));

         return string;
      }
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
      MutableCallSite callSite = new MutableCallSite(
              methodType);

      try {
         // Collects the call's arguments into an Object[] and prepends the lookup, site and name,
         // so the site's first call reaches the resolver; explicitCastArguments adapts the
         // resolver's Object result to the site's String type.
         MethodHandle invoker = MethodHandles.explicitCastArguments(

                 MethodHandles.insertArguments(resolverHandle().asCollector(Object[].class, methodType.parameterCount()),
                         0, new Object[]{lookup, callSite, name}),
                 methodType); callSite.setTarget(invoker);
      } catch (Exception exception) {
         throw new RuntimeException("" + "" + name + "" + methodType.toString(), exception);
      }
      return callSite;
   }

   /**
    * Throws any Throwable unwrapped, without declaring it, because T is erased at runtime.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
      throw (T) throwable;
   }

   private static String optionName(int index, long key) {
      // On first use, cell 0 gets a call site from bootstrapHandle; a LinkageError is stored too,
      // so later calls rethrow it from get instead of retrying.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long)String signature that stringSiteType gives the
         // site.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle; reflective failures are turned into a LinkageError by
      // failure.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EditBookCheck.class, "", bootstrapType()), null);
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

   /**
    * Shape that every string call site must have; Linkage.site checks the created site's target
    * against it.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String titleLabel(int index, long key) {
      // Same pattern as optionName but on cell 2, so this label has its own call site and cached
      // constant.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

   private static String lengthLabel(int index, long key) {
      // Same pattern on cell 3, with its own call site.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

   private static String limitLabel(int index, long key) {
      // Same pattern on cell 4, with its own call site.
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle resolverHandle() {
      // Cell 5 caches the resolver handle that bootstrap wraps around each new site.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, MethodHandles.lookup().findStatic(EditBookCheck.class, "", resolverType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(5, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType resolverType() {
      // Matches resolveString's parameters, so that findStatic and asCollector can fit the
      // bootstrap's arguments to it.
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   // lazily linked handles and call sites, each kept in its own cell
   private static final class Linkage {
      /**
       * Slot 1 holds the bootstrap handle, slot 5 the resolver handle, and slots 0 and 2 to 4 hold
       * string call sites.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps whichever Linkage is stored first, so concurrent callers that each
         // build one all use the same value.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored failure is thrown again on every get.
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments are the lookup, name and type; the result must be a CallSite whose target
            // type equals arguments[2]. Errors pass through, and other throwables are wrapped in
            // BootstrapMethodError.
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
            // Requires a bootstrap with at least two parameters and a Lookup first, then runs it
            // and passes the result through an identity handle for the class in arguments[2],
            // which casts it to that type.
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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is. Otherwise, IllegalAccessException,
         // NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         // anything else maps to IncompatibleClassChangeError, with the cause chained.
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

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Throws the given Throwable unwrapped, in the same way as rethrow.
         throw (T) thrown;
      }
   }
}

/*
 * Checks client book-edit packets. performCheck mixes the caller's key and passes the packet to
 * checkBookEdit. That method allows the packet when the held item's type name contains one of two
 * decrypted substrings; otherwise it reports a violation carrying a flag name and an item name,
 * then denies. String literals sit in an encrypted table that the static initializer decrypts with
 * DES, and decryptString decrypts entries again on demand, caching them per index. Each
 * decryptSiteN call links lazily to a MutableCallSite stored in CallLinkage cells, and the static
 * state field, zeroed at class init, drives getLevel and the branch conditions.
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

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class BookEditCheck extends AbstractCheck<WrapperPlayClientEditBook> {
   /**
    * Flag read through getFlagCode; getLevel maps 0 to 125 and any other value to 0.
    */
   private static int state;
   /**
    * Base key, XORed into the incoming key in checkBookEdit and into the table key in the static
    * initializer.
    */
   private static final long key3;
   /**
    * Encrypted entries indexed by decryptString; each is read as ISO-8859-1 bytes before
    * decryption.
    */
   private static final String[] strings;
   /**
    * Lazily filled twin of strings: a slot stays null until its entry is first decrypted, and is
    * reused afterwards.
    */
   private static final String[] stringCache;
   /**
    * Maps a thread id to an array of {Cipher, SecretKeyFactory, zero IV}, so each thread reuses
    * its own cipher objects.
    */
   private static final Map threadCiphers;

   public BookEditCheck(ProtocolPlayer player, CheckOptions opt) {
      super(player, opt);
   }

   @Override
   public boolean isPreVia() {
      return true;
   }

   @Override
   public CheckResult performCheck(Object[] args) {
      // Argument layout is {player, key, packet}; the key is mixed with a constant before being
      // forwarded in the same layout.
      ProtocolPlayer player = (ProtocolPlayer)args[0];
      long key = (Long)args[1];
      Object packet = args[2];
      long checkKey = key ^ 0x7d75a75ad32L;
      WrapperPlayClientEditBook book = (WrapperPlayClientEditBook)packet;
      return this.checkBookEdit(new Object[]{player, checkKey, book});
   }

   public CheckResult checkBookEdit(Object[] args) {
      ProtocolPlayer protocolPlayer = (ProtocolPlayer)args[0];
      long key = (Long)args[1];
      WrapperPlayClientEditBook packet = (WrapperPlayClientEditBook)args[2];
      // Every decryption key below and the violation key are derived from this mixed value, so a
      // different incoming key yields different strings.
      key = key3 ^ key;
      long violationKey = key ^ 0x451e01370dbeL;
      // With state at its initial 0 this is 125, so every level != 0 test below holds.
      int level = getLevel();
      Player player = (Player)protocolPlayer.getPlayer().orElse(null);
      // Without an online player there is no inventory to inspect, so the packet is let through.
      if (level != 0 && player == null) {
         return CheckResult.ALLOW;
      } else {
         ItemStack item = player.getInventory().getItemInHand();
         // An edit packet is only accepted while a book is held
         if (!(key > 0L && level != 0 && item == null)) {
            // Contains, not equals, so any material whose name includes the decrypted substring
            // counts as a book.
            boolean isBook = item.getType().name().contains(decryptSite0(4803, 0x88ab0df5947cc08L ^ key));
            if (key >= 0L && level != 0 && !isBook) {
               // The second substring is tried only when the first failed and the key is
               // non-negative.
               isBook = item.getType().name().contains(decryptSite1(17833, 0x1a77ef06cd719b63L ^ key));
            }

            if (isBook) {
               return CheckResult.ALLOW;
            }
         }

         FlagInfo[] infos = new FlagInfo[1];
         String flagName = decryptSite2(32479, 0x4c4ce85fc878a017L ^ key);
         // A null item gets a decrypted placeholder name instead of a material name, keeping the
         // flag info non-null.
         String itemName = level != 0 && item == null ? decryptSite3(19400, 0x29615f96e92a1501L ^ key) : item.getType().name();
         infos[0] = FlagInfo.of(flagName, itemName);

         // The violation is reported with its own derived key, the packet and the single flag
         // entry before denying.
         handleViolation(new Object[]{violationKey, packet, infos});
         return CheckResult.DENY;
      }
   }

   public static void setLevel(int level) {
      state = level;
   }

   public static int getFlagCode() {
      return state;
   }

   public static int getLevel() {
      int flagCode = getFlagCode();

      try {
         // Example: flag 0 gives 125 and flag 3 gives 0.
         return flagCode != 0 ? 0 : 125;
      } catch (RuntimeException e) {
         throw unwrap5(e);
      }
   }

   private static RuntimeException unwrap5(RuntimeException e) {
      // Returns its argument unchanged, so the catch in getLevel rethrows the same exception.
      return e;
   }

   // Decodes modified UTF-8 bytes
   private static String decodeBytes(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for (int i = 0; i < length; i++) {
         int value;
         if ((value = 0xff & bytes[i]) < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            char high = (char)((char)(value & 31) << 6);
            i++;
            char combined = (char)(high | (char)(bytes[i] & 63));
            chars[count++] = combined;
         } else if (i < length - 2) {
            char high = (char)((char)(value & 15) << 12);
            i++;
            char middle = (char)(high | (char)(bytes[i] & 63) << 6);
            i++;
            char combined = (char)(middle | (char)(bytes[i] & 63));
            chars[count++] = combined;
         }
      }

      return new String(chars, 0, count);
   }

   private static String decryptString(int id, long key) {
      try {
         // Only the low 15 bits of the key affect the index, while the full 64 bits form the DES
         // key.
         int index = id ^ (int)(key & 32767L) ^ 0x3691;
         if (stringCache[index] == null) {
            Object[] cipherState;
            // One cipher set is kept per thread
            try {
               Long threadId = Thread.currentThread().getId();
               cipherState = (Object[])threadCiphers.get(threadId);
               if (cipherState == null) {
                  cipherState = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCiphers.put(threadId, cipherState);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            // Splits the key big-endian: key 0x0102030405060708 gives bytes {1, 2, 3, 4, 5, 6, 7,
            // 8}.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
               keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherState[1]).generateSecret(spec);
            ((Cipher)cipherState[0]).init(2, secretKey, (IvParameterSpec)cipherState[2]);
            byte[] encrypted = strings[index].getBytes("ISO-8859-1");
            stringCache[index] = decodeBytes(((Cipher)cipherState[0]).doFinal(encrypted));
         }

         return stringCache[index];
      } catch (Throwable thrown) {
         // sneak rethrows any failure, checked ones included, without wrapping.
         throw sneak(thrown);
      }
   }

   private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      Integer id = (Integer)args[0];
      Long key = (Long)args[1];
      String value = decryptString(id, key);
      // Replacing the target with a constant that ignores the int and long arguments means later
      // calls through this site return the cached value without decrypting.
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // The initial target pre-binds lookup, site and name to the string bootstrap handle and
         // collects the call's own arguments into an Object[], so the first call runs the
         // bootstrap, which rewrites the target.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("" + "" + name + "" + type.toString(), e);
      }
   }

   private static <T extends Throwable> RuntimeException sneak(Throwable thrown) throws T {
      // The unchecked generic cast lets a checked Throwable escape without declaration, and the
      // RuntimeException return type lets callers write throw sneak(...).
      throw (T)thrown;
   }

   private static String decryptSite0(int id, long key) {
      // Cell 0 holds this site; the first thread to store wins, and later callers reuse the stored
      // site or rethrow its stored error.
      CallLinkage linkage = CallLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type, which CallLinkage.site checked when
         // the site was made.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallLinkage linkage = CallLinkage.cells.get(1);
      if (linkage == null) {
         try {
            // A lookup failure is stored as a LinkageError in cell 1, so every later call rethrows
            // the same error rather than retrying.
            linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(BookEditCheck.class, "", bootstrapCallSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType bootstrapCallSiteType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType decryptType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   private static String decryptSite1(int id, long key) {
      // Same linking as decryptSite0 but in cell 2, giving this call its own site and cached
      // constant.
      CallLinkage linkage = CallLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decryptSite2(int id, long key) {
      // Own site in cell 3, used for the flag name.
      CallLinkage linkage = CallLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static String decryptSite3(int id, long key) {
      // Own site in cell 4, used for the null-item placeholder.
      CallLinkage linkage = CallLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle stringBootstrapHandle() {
      // Cell 5 holds the handle that bootstrapCallSite pre-binds, typed like bootstrapString by
      // stringBootstrapType.
      CallLinkage linkage = CallLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = CallLinkage.keep(5, MethodHandles.lookup().findStatic(BookEditCheck.class, "", stringBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linkage = CallLinkage.keep(5, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallLinkage.keep(5, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType stringBootstrapType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   // Decrypts the string table
   static {
      try {
         key3 = 302766481678L;
         threadCiphers = new HashMap(13);
         // The table key is the base key mixed with a constant, split into DES key bytes the same
         // way as in decryptString.
         long key = key3 ^ 0x6f11292a01d1L;
         setLevel(0);
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] decrypted = new String[4];
         int count = 0;
         String data = "";
         int dataLength = "".length();
         // The first chunk is 16 chars long; each later chunk is preceded by one char giving its
         // length, read at offset and skipped by the ++offset that follows.
         char chunkLength = '\u0010';
         int offset = -1;

         outer:
         while(true) {
            ++offset;
            String chunk = data.substring(offset, offset + chunkLength);
            int pass = -1;

            while(true) {
               String value = decodeBytes(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               // pass -1 handles the first data block; once it runs out, the default branch loads
               // the second block and the inner loop continues it with pass 0 until break outer.
               switch(pass) {
               case 0:
                  decrypted[count++] = value;
                  if ((offset += chunkLength) < dataLength) {
                     chunkLength = data.charAt(offset);
                     break;
                  }

                  break outer;
               default:
                  decrypted[count++] = value;
                  if ((offset += chunkLength) < dataLength) {
                     chunkLength = data.charAt(offset);
                     continue outer;
                  }

                  data = "";
                  dataLength = "".length();
                  chunkLength = '\u0010';
                  offset = -1;
                  break;
               }

               ++offset;
               chunk = data.substring(offset, offset + chunkLength);
               pass = 0;
            }
         }

         // Both blocks' decoded entries end up in one array, and the cache is sized to match it.
         strings = decrypted;
         stringCache = new String[4];
      } catch (Throwable thrown) {
         throw sneak(thrown);
      }
   }

   private static final class CallLinkage {
      /**
       * Six slots: 0 and 2 to 4 hold the string call sites, while 1 and 5 hold bootstrap handles.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(6);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null keeps only the first result stored for a cell; the get
         // afterwards returns whichever result won, even one from another thread.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored linkage failure is rethrown on each access, not only the first.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // The bootstrap must return a CallSite whose target type equals the requested
            // MethodType in arguments[2]; otherwise a ClassCastException or
            // WrongMethodTypeException is thrown and wrapped below.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unwrapped; any other throwable becomes a BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires at least two parameters with a Lookup first, then casts the bootstrap's
            // result to the class in arguments[2].
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         Object error;
         // A LinkageError cause is reused as is; otherwise IllegalAccessException,
         // NoSuchMethodException and NoSuchFieldException map to their matching Error, and
         // anything else becomes IncompatibleClassChangeError, with the original cause, or the
         // exception itself, attached.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         }

         return (LinkageError)error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as sneak, used by the decryptSite methods to propagate whatever
         // the call site threw.
         throw (T)thrown;
      }
   }
}

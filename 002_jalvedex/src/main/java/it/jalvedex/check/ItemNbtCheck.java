/*
 * Decides whether an item stack is allowed by searching its NBT for each configured blocked
 * string, denying and calling checkPunish on the first match. performCheck reorders its arguments
 * and passes a transformed long key to checkItemStack, where that key's sign and
 * ControlFlags.current() also decide which item types are inspected and whether a deny comes
 * early. The config path and flag label come from a two-entry string table: the static initializer
 * DES-decrypts it once, and decryptString decrypts an entry again on first use with a
 * caller-derived key and caches it. linkedString0 and linkedString1 get their strings through
 * lazily built call sites cached in CallSiteLinkage; bootstrapString rebinds such a site to a
 * constant.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public class ItemNbtCheck extends BaseCheck<ItemStackData> {
   /**
    * Filled only by loadOptions and walked in list order by checkItemStack, so loadOptions must
    * run before any check.
    */
   private List<String> blockedNames;
   /**
    * XORed into the static-initializer DES key, the constructor's key and the key inside
    * checkItemStack.
    */
   private static final long keySeed;
   /**
    * Two entries produced by the static initializer; each is still ciphertext that decryptString
    * decrypts again.
    */
   private static final String[] decodedNames;
   /**
    * Same length as decodedNames; slot k holds the decrypted form of decodedNames[k] once it has
    * been computed.
    */
   private static final String[] decodedCache;
   /**
    * Maps a thread id to an Object[] of cipher, key factory and zero IV for that thread.
    */
   private static final Map cipherCache;

   // Decrypts the string table with a DES key derived from keySeed
   static {
      try {
         keySeed = 68354535084433L;
         cipherCache = new HashMap<>(13);
         String encString = "";
         // The DES key is keySeed with a fixed mask XORed in.
         long key = keySeed ^ 0x3ba0b79db4e6L;
         Cipher[] cipherRef = new Cipher[]{Cipher.getInstance("DES/CBC/PKCS5Padding")};
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Packs the long big-endian into eight bytes, e.g. 0x0102030405060708 gives bytes 01, 02,
         // … 08; byte i is taken by shifting it to the top and then down by 56.
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
         // CBC with an all-zero IV, matching the IV decryptString uses.
         cipherRef[0].init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
         String[] decryptedArray = new String[2];
         // The first chunk is always 32 chars long; each later length is read from the char just
         // after the previous chunk.
         int i = 32;
         int j = -1;
         int arrayIndex = 0;
         int total = encString.length();

         // Each chunk is preceded by a character holding the length of the next chunk
         while (true) {
            // Trace: j goes from -1 to 0, chars 0..31 are decrypted, and j becomes 32; if more
            // input remains, i = charAt(32) and the next pass reads from 33 for i chars.
            j++;
            // ISO-8859-1 turns each char 0..255 back into exactly one byte, giving the raw
            // ciphertext.
            decryptedArray[arrayIndex++] = decodeUtf8(cipherRef[0].doFinal(encString.substring(j, j + i).getBytes("ISO-8859-1"))).intern();
            j += i;
            if (j >= total) {
               break;
            }
            i = encString.charAt(j);
         }

         decodedNames = decryptedArray;
         decodedCache = new String[2];
      } catch (Throwable thrown) {
         // rethrow lets any checked exception leave the initializer without being wrapped.
         throw rethrow(thrown);
      }
   }

   public ItemNbtCheck(ProtocolPlayer player, CheckOptions options) {
      super(player, options, ItemNbtCheck.keySeed ^ 0xfd6e2de88ceL ^ 0x76c912caaceaL);
   }

   @Override
   public void loadOptions(long key) {
      long pathKey = key ^ 0x62caf2832f51L;
      FileConfiguration config = this.getConfig(new Object[0]);
      // The path segment is table entry text returned for index 19044 and a mask of the given key;
      // buildPath receives pathKey ahead of it.
      String path = this.buildPath(new Object[]{pathKey, linkedString0(19044, 0x14d79ec2e6bd9931L ^ key)});
      // Bukkit returns an empty list for a missing path, in which case every item with NBT is
      // allowed.
      this.blockedNames = config.getStringList(path);
   }

   /**
    * Expects args as {Long key, ProtocolPlayer, ItemStackData}, the order performCheck builds.
    */
   public CheckResult checkItemStack(Object[] args) {
      long key = (Long)args[0];
      ProtocolPlayer player = (ProtocolPlayer)args[1];
      ItemStackData item = (ItemStackData)args[2];
      key = keySeed ^ key;
      long nbtKey = key ^ 0x7e0130b8c6e4L;
      long punishKey = key ^ 0x680c3343c022L;
      // A non-null result narrows the type gate to PRIMARY alone and makes the loop deny after its
      // first search.
      String[] flags = ControlFlags.current();
      ItemType itemType = item.getType();

      // With flags null and key >= 0, PRIMARY, SECONDARY or TERTIARY items go on; with flags null
      // and key < 0, only PRIMARY or SECONDARY; with flags set, only PRIMARY; every other type is
      // allowed at once.
      typeCheck: {
         ItemType current = itemType;
         ItemType expected = ItemTypes.PRIMARY;
         if (flags == null) {
            if (current == expected) {
               break typeCheck;
            }
            expected = ItemTypes.SECONDARY;
         }

         if (key >= 0L && flags == null) {
            if (current == expected) {
               break typeCheck;
            }
            expected = ItemTypes.TERTIARY;
         }

         if (current != expected) {
            return CheckResult.ALLOW;
         }
      }

      CompoundTag nbt = item.getNBT();
      if (nbt == null) {
         return CheckResult.ALLOW;
      }

      // Order matters: the first blocked string found is the one reported and punished.
      for (String blocked : this.blockedNames) {
         // A negative key denies on the first iteration whenever the list is non-empty, before any
         // search.
         if (key < 0L) {
            return CheckResult.DENY;
         }

         boolean contains = NbtHelper.tagContainsString(new Object[]{nbtKey, nbt, blocked});
         if (flags != null) {
            return CheckResult.DENY;
         }

         if (contains) {
            // The flag carries a label from linkedString1 and the matched blocked string.
            FlagInfo[] infos = new FlagInfo[]{FlagInfo.of(linkedString1(4503, 0x656fcb52c9aa4db1L ^ key), blocked)};
            // Punishment runs before the deny is returned, using punishKey rather than the raw
            // key.
            this.checkPunish(new Object[]{punishKey, item, infos});
            return CheckResult.DENY;
         }
      }

      return CheckResult.ALLOW;
   }

   @Override
   public CheckResult performCheck(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer)args[0];
      long long1 = (Long)args[1];
      Object o = args[2];
      // The key reaching checkItemStack is args[1] XOR this mask, then XOR keySeed there.
      long key = long1 ^ 0x34e221b87bb4L;
      ItemStackData item = (ItemStackData)o;
      return this.checkItemStack(new Object[]{key, player, item});
   }

   private static CheckFlowException passThrough(CheckFlowException ex) {
      return ex;
   }

   /**
    * Lead bytes below 0xC0 map straight to a char, 0xC0–0xDF start two-byte forms and higher ones
    * three-byte forms. Example: 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9. The char array is sized to
    * the byte count because no form yields more chars than bytes; xx counts chars actually
    * written.
    */
   private static final String decodeUtf8(byte[] data) {
      int x = 0;
      int xx = 0;
      char[] result = new char[data.length];

      while (x < result.length) {
         int currentChar = 255 & data[x];
         if (currentChar < 192) {
            result[xx++] = (char)currentChar;
         } else if (currentChar < 224) {
            result[xx++] = (char)((char)(currentChar & 31) << 6 | (char)(data[++x] & 63));
         } else if (x < result.length - 2) {
            result[xx++] = (char)((char)(currentChar & 15) << 12 | (char)(data[++x] & 63) << 6 | (char)(data[++x] & 63));
         }
         x++;
      }

      return new String(result, 0, xx);
   }

   // Lazily decrypts and caches a table entry; each thread keeps its own cipher objects
   private static String decryptString(int index, long key) {
      try {
         // The slot is index ^ (key & 0x7fff) ^ 0x3c5d, e.g. index 5 with key low bits 0x3c5d
         // gives slot 5; it must land in 0..1.
         if (decodedCache[index ^ (int)(key & 0x7fffL) ^ 0x3c5d] != null) {
            return decodedCache[index ^ (int)(key & 0x7fffL) ^ 0x3c5d];
         } else {
            Object[] cipherBundle = null;

            try {
               // Cipher objects keep state between init and doFinal, so each thread gets its own
               // set.
               long threadId = Thread.currentThread().getId();
               cipherBundle = (Object[])cipherCache.get(threadId);
               if (cipherBundle == null) {
                  cipherBundle = new Object[]{
                     Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])
                  };
                  cipherCache.put(threadId, cipherBundle);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }

            // Same big-endian key packing as the static initializer.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for (int i = 1; i < 8; i++) {
               keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherBundle[1]).generateSecret(keySpec);
            ((Cipher)cipherBundle[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)cipherBundle[2]);
            byte[] encBytes = decodedNames[index ^ (int)(key & 0x7fffL) ^ 0x3c5d].getBytes("ISO-8859-1");
            decodedCache[index ^ (int)(key & 0x7fffL) ^ 0x3c5d] = decodeUtf8(((Cipher)cipherBundle[0]).doFinal(encBytes));
            return decodedCache[index ^ (int)(key & 0x7fffL) ^ 0x3c5d];
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Resolves the string once, then binds the call site to the constant result
   private static Object bootstrapString(Lookup callerClass, MutableCallSite callSite, String invokedName, Object[] args) {
      // args are the call site's own (int, long) arguments, collected into an array by bootstrap.
      String value = decryptString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      // Later calls through this site return value without decrypting, whatever index and key they
      // pass.
      callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * The initial target collects all call arguments into an Object[] and puts caller lookup, the
    * site itself and the name in front, so the handle from bootstrapHandle1 gets the parameters
    * linkType describes; explicitCastArguments then adapts the result to invokedType.
    */
   private static CallSite bootstrap(Lookup callerClass, String invokedName, MethodType invokedType) {
      MutableCallSite callSite = new MutableCallSite(invokedType);

      try {
         callSite.setTarget(
            MethodHandles.explicitCastArguments(
               MethodHandles.insertArguments(
                  bootstrapHandle1().asCollector(Object[].class, invokedType.parameterCount()), 0, new Object[]{callerClass, callSite, invokedName}
               ),
               invokedType
            )
         );
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException("" + " : " + invokedName + " : " + invokedType.toString(), e);
      }
   }

   /**
    * Never returns; the generic throws clause lets a checked exception escape undeclared, and the
    * RuntimeException return type lets callers write throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
      throw (T)x;
   }

   private static String linkedString0(int index, long key) {
      // Slot 0 holds this method's call site; slots 1 and 3 hold handles and slot 2 the site for
      // linkedString1.
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            // The error is cached, so every later call throws it again with no new attempt.
            linkage = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's types to match stringSiteType exactly, hence the String
         // cast and the int and long arguments.
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(
               1, MethodHandles.lookup().findStatic(ItemNbtCheck.class, "", bootstrapType()), null
            );
         } catch (ReflectiveOperationException error) {
            // Turns the reflective exception into the matching LinkageError so it can be cached
            // like one.
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
   }

   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{int.class, long.class});
   }

   /**
    * Same as linkedString0 but on slot 2, so its site and cached constant are separate.
    */
   private static String linkedString1(int index, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle1() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(
               3, MethodHandles.lookup().findStatic(ItemNbtCheck.class, "", linkType()), null
            );
         } catch (ReflectiveOperationException error) {
            linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linkage = CallSiteLinkage.keep(3, null, error);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType linkType() {
      return MethodType.methodType(Object.class, new Class[]{Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   // Caches resolved call sites and method handles, or the error raised while resolving them
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs only into an empty slot; when another thread got there first, its
       * entry is returned, so every caller sees one linkage per slot.
       */
      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
         return cells.get(index);
      }

      /**
       * Throws the stored error on each call when resolution failed.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The bootstrap result must be a CallSite whose target type equals args[2], the requested
       * MethodType; Errors pass through and other throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle handle, Object... args) {
         try {
            Object value = handle.invokeWithArguments(args);
            if (!(value instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return value;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a handle with at least two parameters, the first a Lookup; the result goes
       * through an identity handle of the class in args[2].
       */
      static Object constant(MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is; otherwise IllegalAccess, NoSuchMethod and
       * NoSuchField exceptions map to the same-named Error, and any other to
       * IncompatibleClassChangeError, with the original cause attached.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            IncompatibleClassChangeError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               result = new NoSuchFieldError(error.getMessage());
            }

            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
         throw (T)error;
      }
   }
}

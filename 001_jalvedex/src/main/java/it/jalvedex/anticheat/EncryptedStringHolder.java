/*
 * Holds a configuration section whose text values are stored as DES-encrypted entries and
 * decrypted only when first asked for. The static initializer builds a DES key from KEY_MASK, cuts
 * a packed data string into records and decrypts each into encryptedStrings. resolveString sends
 * each lookup through a MutableCallSite kept in a Linkage cell; the first call decrypts through
 * decryptString, and later calls return the same value. The constructor mixes the caller's key
 * with KEY_MASK to get the per-string keys, then fills eleven text fields through the inherited
 * readString and builds a PluginChannel.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.ConfigSection;
import it.jalvedex.check.PluginChannel;
import it.jalvedex.lpx.api.LPXPlugin;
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

public class EncryptedStringHolder extends ConfigSection {
   private final String clientName;
   private final String moduleName;
   private final String authToken;
   private final String folderPath;
   private final String gatewayUrl;
   private final String serverAddress;
   private final String keyId;
   private final String userName;
   private final String accountId;
   private final String xmlHeader;
   private final String mailSender;
   private final PluginChannel session;
   private static String prefix;
   /**
    * XORed with the constructor's key to form the seed behind every per-string key, and with a
    * fixed constant in the static initializer to form the table key.
    */
   private static final long KEY_MASK = 6570777170646L;
   private static final String initialString;
   private static final String[] encryptedStrings;
   private static final String[] stringCache;
   /**
    * Keyed by thread id, so each thread reuses its own Cipher, SecretKeyFactory and IV array; 13
    * is only the starting capacity.
    */
   private static final Map cipherCache = new HashMap(13);

   // Unpacks the string table with the class key and resolves the first entry.
   static {
      try {
         // Runs before any decryption; the constructor later reads this back through getPrefix()
         // and takes an extra branch when it is null.
         setPrefix("");
         long seed = KEY_MASK ^ 0x668c36889c48L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Splits the 64-bit seed into 8 big-endian key bytes, for example 0x0102030405060708
         // gives bytes 1 through 8.
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte)((int)(seed << 8 * index >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[14];
         int count = 0;
         String data = "";
         int length = "".length();
         char chunk = ' ';
         int offset = -1;

         // Each record is a length char followed by that many chars. The first record of each
         // segment has no length char: the first segment starts with length 32 (the char ' ') and
         // the second with 24.
         outer:
         while (true) {
            // Pre-increment skips the length char, or moves offset from -1 to 0 for the first
            // record.
            offset++;
            String piece = data.substring(offset, offset + chunk);
            int stage = -1;

            while (true) {
               // ISO-8859-1 maps each char to exactly one byte 0 to 255, so the bytes match what
               // was packed before decryption.
               String decoded = decodeUtf8(cipher.doFinal(piece.getBytes("ISO-8859-1"))).intern();
               switch (stage) {
                  case 0:
                     strings[count++] = decoded;
                     // Moving past the record puts offset on the next length char; running past
                     // the end ends the second segment and the whole loop.
                     if ((offset += chunk) < length) {
                        chunk = data.charAt(offset);
                        break;
                     }

                     break outer;
                  default:
                     strings[count++] = decoded;
                     // In the first segment, running out switches data to the second segment and
                     // resets offset and chunk for its first record.
                     if ((offset += chunk) < length) {
                        chunk = data.charAt(offset);
                        continue outer;
                     }

                     data = "";
                     length = "".length();
                     chunk = '\u0018';
                     offset = -1;
                     break;
               }

               offset++;
               piece = data.substring(offset, offset + chunk);
               stage = 0;
            }
         }

         encryptedStrings = strings;
         // Starts empty; decryptString fills entries by index on first use.
         stringCache = new String[14];
         // Uses cell 0, so this is the first Linkage cell to get a call site.
         initialString = resolveString(0, 15731, 0x3bbebdf65bbfa7b4L ^ seed);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   public EncryptedStringHolder(LPXPlugin plugin, long key) {
      // The section name passed to the superclass comes from cell 2, decrypted with a key derived
      // from the caller's key.
      super(plugin, resolveString(2, 19950, 0x3303a16f81f75ecL ^ (KEY_MASK ^ key)), null);
      long seed = KEY_MASK ^ key;
      // sessionKey goes only to PluginChannel; textKey goes to every readString call below.
      long sessionKey = seed ^ 0x46532bb26264L;
      long textKey = seed ^ 0x1f573932cf35L;
      this.clientName = readString(new Object[]{textKey, resolveString(3, 20972, 0x17b202f1083ce9edL ^ seed)});
      this.moduleName = readString(new Object[]{textKey, resolveString(4, 8805, 0x5ea2ed7fbd099a62L ^ seed)});
      // Runs after only clientName and moduleName are assigned, so the later fields are still null
      // while it executes.
      register(this);
      this.authToken = readString(new Object[]{textKey, resolveString(5, 31153, 0x76be3015a740c1bdL ^ seed)});
      this.folderPath = readString(new Object[]{textKey, resolveString(6, 30179, 0x181082629d3bcde8L ^ seed)});
      this.gatewayUrl = readString(new Object[]{textKey, resolveString(7, 2942, 0x2bf0d618ac29b37dL ^ seed)});
      this.serverAddress = readString(new Object[]{textKey, resolveString(8, 22922, 0x22f1fc9862f56184L ^ seed)});
      this.keyId = readString(new Object[]{textKey, resolveString(9, 6360, 0x2d30d50ec7dd20d5L ^ seed)});
      this.userName = readString(new Object[]{textKey, resolveString(10, 29255, 0x67db0052a8abca48L ^ seed)});
      String currentPrefix = getPrefix();
      this.accountId = readString(new Object[]{textKey, resolveString(11, 16908, 0x75c270185e9ffa0aL ^ seed)});
      this.xmlHeader = readString(new Object[]{textKey, resolveString(12, 11650, 0x5e757d81e5299587L ^ seed)});
      this.mailSender = readString(new Object[]{textKey, resolveString(13, 3042, 0x2cca7f72a95c33e2L ^ seed)});

      try {
         this.session = new PluginChannel(
            plugin,
            sessionKey,
            this,
            resolveString(14, 6451, 0x6ac84fb6790c2137L ^ seed)
         );
         // PacketWrapper.JJ is called only when the static prefix is null at construction time.
         if (currentPrefix == null) {
            PacketWrapper.JJ(new String[1]);
         }
      } catch (RuntimeException e) {
         // unwrap returns the same exception, so it is thrown unchanged.
         throw unwrap(e);
      }
   }

   /**
    * Overloads the static getPrefix() and returns clientName; args is ignored here and in every
    * getter below.
    */
   public String getPrefix(Object[] args) {
      return this.clientName;
   }

   public String getModuleName(Object[] args) {
      return this.moduleName;
   }

   public String getAuthToken(Object[] args) {
      return this.authToken;
   }

   public String getHelpMessage(Object[] args) {
      return this.folderPath;
   }

   public String getDefaultMessage(Object[] args) {
      return this.gatewayUrl;
   }

   public String getKickMessage(Object[] args) {
      return this.serverAddress;
   }

   public String getUpdateMessage(Object[] args) {
      return this.keyId;
   }

   public String getFlagInfoPrefix(Object[] args) {
      return this.userName;
   }

   public String getPunishMessage(Object[] args) {
      return this.accountId;
   }

   public String getXmlHeader(Object[] args) {
      return this.xmlHeader;
   }

   public String getMailSender(Object[] args) {
      return this.mailSender;
   }

   public PluginChannel getAlertTemplate(Object[] args) {
      return this.session;
   }

   public static void setPrefix(String value) {
      prefix = value;
   }

   public static String getPrefix() {
      return prefix;
   }

   private static RuntimeException unwrap(RuntimeException e) {
      return e;
   }

   /**
    * Decodes up to three-byte UTF-8 sequences; for example 0xC3 0xA9 gives (3 << 6) | 0x29 = 233,
    * 'é'. Bytes below 192 are copied as they are.
    */
   private static String decodeUtf8(byte[] bytes) {
      int length = bytes.length;
      char[] chars = new char[length];
      int count = 0;

      for (int index = 0; index < length; index++) {
         int value;
         if ((value = 255 & bytes[index]) < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            chars[count++] = (char)((char)(value & 31) << 6 | (char)(bytes[++index] & 63));
         } else if (index < length - 2) {
            chars[count++] = (char)((char)(value & 15) << 12 | (char)(bytes[++index] & 63) << 6 | (char)(bytes[++index] & 63));
         }
      }

      return new String(chars, 0, count);
   }

   private static String decryptString(int id, long key) {
      try {
         // The stored index is id ^ (low 15 bits of key) ^ 21589. For example, id 21592 with those
         // key bits all zero gives 0x5458 ^ 0x5455 = 13.
         id ^= (int)(key & 32767L) ^ 21589;
         if (stringCache[id] == null) {
            Object[] cipherParts;
            try {
               // Per-thread cipher objects let threads decrypt without sharing one Cipher's state.
               Long threadId = Thread.currentThread().getId();
               cipherParts = (Object[])cipherCache.get(threadId);
               if (cipherParts == null) {
                  cipherParts = new Object[]{
                     Cipher.getInstance("DES/CBC/PKCS5Padding"),
                     SecretKeyFactory.getInstance("DES"),
                     new IvParameterSpec(new byte[8])
                  };
                  cipherCache.put(threadId, cipherParts);
               }
            } catch (Exception e) {
               // Algorithm lookup failures surface as an unchecked exception that keeps the cause.
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as the static initializer, but from this call's key.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int index = 1; index < 8; index++) {
               keyBytes[index] = (byte)((int)(key << 8 * index >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(spec);
            ((Cipher)cipherParts[0]).init(2, secretKey, (IvParameterSpec)cipherParts[2]);
            byte[] encrypted = encryptedStrings[id].getBytes("ISO-8859-1");
            // Memoised, so each index is decrypted at most once unless two threads race on the
            // same empty slot.
            stringCache[id] = decodeUtf8(((Cipher)cipherParts[0]).doFinal(encrypted));
         }

         return stringCache[id];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Decrypts on the site's first call, then retargets the site to a constant that drops the (int,
    * long) arguments, so later calls skip decryption and ignore their inputs.
    */
   private static Object resolve(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * The new site starts out pointing at resolve. Its two arguments are collected into an
    * Object[], lookup, site and name are put in front, and explicitCastArguments turns the Object
    * return into String to match the site type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle collector = resolverHandle().asCollector(Object[].class, type.parameterCount());
         MethodHandle bound = MethodHandles.insertArguments(collector, 0, new Object[]{lookup, site, name});
         MethodHandle target = MethodHandles.explicitCastArguments(bound, type);
         site.setTarget(target);
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
      }
   }

   /**
    * The erased type parameter lets a checked Throwable leave without a throws clause; the
    * RuntimeException return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   // Each cell acts as its own call site and keeps the string it first resolved.
   private static String resolveString(int cell, int id, long key) {
      EncryptedStringHolder.Linkage linked = (EncryptedStringHolder.Linkage)EncryptedStringHolder.Linkage.cells.get(cell);
      if (linked == null) {
         try {
            linked = EncryptedStringHolder.Linkage.keep(
               cell, EncryptedStringHolder.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null
            );
         } catch (LinkageError error) {
            // A failed link is stored too, so every later call for this cell rethrows the same
            // LinkageError instead of trying again.
            linked = EncryptedStringHolder.Linkage.keep(cell, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String type, which matches siteType and the
         // argument types here.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw EncryptedStringHolder.Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      EncryptedStringHolder.Linkage linked = (EncryptedStringHolder.Linkage)EncryptedStringHolder.Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Cell 1 caches the bootstrap handle; reflective failures become LinkageErrors through
            // failure so they can be stored like any other link error.
            linked = EncryptedStringHolder.Linkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStringHolder.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = EncryptedStringHolder.Linkage.keep(1, null, EncryptedStringHolder.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = EncryptedStringHolder.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType siteType() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static MethodHandle resolverHandle() {
      EncryptedStringHolder.Linkage linked = (EncryptedStringHolder.Linkage)EncryptedStringHolder.Linkage.cells.get(15);
      if (linked == null) {
         try {
            // Cell 15 caches the handle that bootstrap wraps as each site's first target.
            linked = EncryptedStringHolder.Linkage.keep(15, MethodHandles.lookup().findStatic(EncryptedStringHolder.class, "", resolverType()), null);
         } catch (ReflectiveOperationException error) {
            linked = EncryptedStringHolder.Linkage.keep(15, null, EncryptedStringHolder.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = EncryptedStringHolder.Linkage.keep(15, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType resolverType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * One immutable record per cell holding either a linked value or the error to throw in its
    * place.
    */
   private static final class Linkage extends Object {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(16);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static EncryptedStringHolder.Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty cell, so if threads race, the first stored Linkage
         // wins and every caller reads that one back.
         cells.compareAndSet(cell, null, new EncryptedStringHolder.Linkage(value, error));
         return (EncryptedStringHolder.Linkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            // arguments[2] is the requested MethodType; a site whose target has any other type is
            // rejected.
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Errors pass through as they are; any other Throwable from the bootstrap is wrapped
            // as BootstrapMethodError.
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Requires a bootstrap that takes a Lookup first and has at least two parameters, then
            // casts its result to the Class given in arguments[2].
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is reused; otherwise the error type is chosen to match
         // the reflective exception, with IncompatibleClassChangeError as the default.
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

            error.initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
            return error;
         }
      }

      /**
       * Same unchecked rethrow as the outer rethrow, used by resolveString for failures from
       * invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

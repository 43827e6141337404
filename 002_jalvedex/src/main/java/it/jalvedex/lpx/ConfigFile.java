/*
 * Loads a YAML configuration file for a Bukkit plugin and serves typed lookups on it, each taking
 * its arguments packed in an Object[] array. The constructor picks the file location, either the
 * plugin's data folder or a folder derived from the server's world container, and then calls
 * loadConfig. loadConfig copies the bundled resource when the file is missing and parses it into a
 * YamlConfiguration held in the config field. That field is shared by every getter and by save.
 * Path fragments come from a DES-encrypted string table, decrypted per slot by decryptString
 * behind MutableCallSite objects cached in CallSiteLinkage cells.
 */
package it.jalvedex.lpx;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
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

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigFile {
   /**
    * Target chosen by the constructor; loadConfig reads it and save writes it.
    */
   private File file;
   /**
    * Set only when the mixed key is positive and guard flags exist; loadConfig uses it as the
    * bundled resource name.
    */
   private String fileName;
   /**
    * Replaced by a fresh YamlConfiguration on each loadConfig call that sees guard flags; every
    * getter reads it.
    */
   private FileConfiguration config;
   /**
    * Mixed by XOR into the key the constructor receives and again into the key loadConfig unpacks,
    * so the two XORs cancel.
    */
   private static final long KEY;
   /**
    * Decrypted table entries indexed by slot, filled once by the static initializer.
    */
   private static final String[] ENCRYPTED_STRINGS;
   /**
    * Per-slot results of decryptString, so each slot is decrypted at most once.
    */
   private static final String[] DECRYPTED_STRINGS;
   /**
    * Maps a thread id to an Object[3] of Cipher, SecretKeyFactory and zero IV, so each thread has
    * its own Cipher instance.
    */
   private static final Map CIPHER_CACHE;

   // Decrypts the embedded string table; entries are decrypted again on first use
   static {
      try {
         KEY = 19090884000221L;
         CIPHER_CACHE = new HashMap<>(13);
         // The DES key is derived from KEY by XOR rather than stored directly.
         long cipherKey = KEY ^ 0x45639b5fd0daL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         // Splits the long big-endian into eight key bytes; for 0x0102030405060708 the bytes are
         // 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (cipherKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (cipherKey << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[3];
         int count = 0;
         String encrypted = "";
         // The table is a run of chunks: the first chunk is 16 chars long, and every later chunk
         // is preceded by one char holding its length.
         int length = ""
               .length();
         char chunk = '\u0010';
         int offset = -1;
         // The first increment moves offset from -1 to 0; later increments skip the length char
         // read at the end of the previous pass.
         while (true) {
            offset++;
            // ISO-8859-1 maps each char back to exactly one byte, giving the raw ciphertext.
            String value = decode(cipher.doFinal(encrypted.substring(offset, offset + chunk).getBytes("ISO-8859-1"))).intern();
            strings[count++] = value;
            // Stops once the chunk just read reaches the end of the table; otherwise the char at
            // offset gives the next chunk's length.
            if ((offset += chunk) >= length) {
               break;
            }
            chunk = encrypted.charAt(offset);
         }
         ENCRYPTED_STRINGS = strings;
         DECRYPTED_STRINGS = new String[3];
      } catch (Throwable thrown) {
         // Rethrows the original throwable unwrapped, including checked exceptions.
         throw rethrow(thrown);
      }
   }

   public ConfigFile(JavaPlugin javaPlugin, String fileName, long key, boolean serverRoot) {
      // The caller's key is XORed with KEY; its sign then gates which steps run below.
      key = KEY ^ key;
      long loadKey = key ^ 0x45e1c8a64a86L;
      int[] flags = IntFlags.getFlags();
      // Initial location choice: the name already ends with the decrypted suffix.
      boolean useServerRoot = fileName.endsWith(stringSite0(19894, 0x7a8d3d3adc6745daL ^ key));
      // Without runtime guard flags the name check result decides the location
      if (flags != null) {
         if (!useServerRoot) {
            // Appends the suffix only when it is missing, so it is never doubled.
            fileName = fileName + stringSite1(6674, 0x459db940c111927cL ^ key);
         }

         if (key > 0L) {
            this.fileName = fileName;
         }
         // When guard flags exist, the serverRoot argument overrides the suffix-based choice.
         useServerRoot = serverRoot;
      }

      if (useServerRoot) {
         // Goes two levels up from the absolute world container; for /a/b/c the root is /a.
         File server = Bukkit.getServer().getWorldContainer();
         File absolute = server.getAbsoluteFile();
         File parent = absolute.getParentFile();
         String root = parent.getParent();
         // The folder is the root path string joined directly to a decrypted fragment.
         this.file = new File(root + stringSite2(16924, 0x75aee1cd66574a73L ^ key), fileName);
         if (key > 0L) {
            // Without guard flags the file falls back to the plugin's data folder.
            if (flags == null) {
               this.file = new File(javaPlugin.getDataFolder(), fileName);
            }
            // In this branch the file is loaded only when the mixed key is positive.
            this.loadConfig(new Object[]{loadKey, javaPlugin});
         }
      } else {
         this.file = new File(javaPlugin.getDataFolder(), fileName);
         this.loadConfig(new Object[]{loadKey, javaPlugin});
      }

      // Resets the guard flags to five zeros when the key is non-negative and a current state
      // exists.
      if (key >= 0L && StateFlag.current() != null) {
         IntFlags.setFlags(new int[5]);
      }

   }

   private void loadConfig(Object[] args) {
      // Undoes the XOR with KEY that the constructor applied.
      long key = (Long) args[0] ^ KEY;
      JavaPlugin javaPlugin = (JavaPlugin) args[1];
      int[] flags = IntFlags.getFlags();
      if (flags != null) {
         // Creates missing parent folders, then copies the bundled resource named by fileName
         // without replacing an existing file.
         if (!this.file.exists()) {
            this.file.getParentFile().mkdirs();
            javaPlugin.saveResource(this.fileName, false);
         }

         this.config = new YamlConfiguration();
      }

      // Load failures are printed rather than thrown, so construction still completes.
      try {
         this.config.load(this.file);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Writes the in-memory configuration back to the same file; I/O errors are printed and not
    * propagated.
    */
   public void save(Object[] args) {
      try {
         this.config.save(this.file);
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public FileConfiguration getConfig(Object[] args) {
      return this.config;
   }

   /**
    * args[0] is the path; a missing path yields Bukkit's fallback of 0.
    */
   public int getInt(Object[] args) {
      String path = (String) args[0];
      return this.config.getInt(path);
   }

   /**
    * args[1] must be an Integer; it is unboxed before the call.
    */
   public int getIntOrDefault(Object[] args) {
      String path = (String) args[0];
      int def = (Integer) args[1];
      return this.config.getInt(path, def);
   }

   /**
    * A missing path yields null unless the configuration has defaults.
    */
   public String getString(Object[] args) {
      String path = (String) args[0];
      return this.config.getString(path);
   }

   public String getStringOrDefault(Object[] args) {
      String path = (String) args[0];
      return this.config.getString(path, (String) args[1]);
   }

   public double getDouble(Object[] args) {
      String path = (String) args[0];
      return this.config.getDouble(path);
   }

   /**
    * args[1] is cast to Double, so an Integer default throws ClassCastException.
    */
   public double getDoubleOrDefault(Object[] args) {
      String path = (String) args[0];
      return this.config.getDouble(path, (Double) args[1]);
   }

   public boolean getBoolean(Object[] args) {
      String path = (String) args[0];
      return this.config.getBoolean(path);
   }

   /**
    * args[1] is cast to Boolean and unboxed.
    */
   public boolean getBooleanOrDefault(Object[] args) {
      String path = (String) args[0];
      return this.config.getBoolean(path, (Boolean) args[1]);
   }

   public long getLong(Object[] args) {
      String path = (String) args[0];
      return this.config.getLong(path);
   }

   /**
    * args[1] must be a Long; it is unboxed before the call.
    */
   public long getLongOrDefault(Object[] args) {
      String path = (String) args[0];
      long def = (Long) args[1];
      return this.config.getLong(path, def);
   }

   public List getList(Object[] args) {
      String path = (String) args[0];
      return this.config.getList(path);
   }

   public List getListOrDefault(Object[] args) {
      String path = (String) args[0];
      return this.config.getList(path, (List) args[1]);
   }

   /**
    * Bukkit returns an empty list when the path is missing.
    */
   public List getStringList(Object[] args) {
      String path = (String) args[0];
      return this.config.getStringList(path);
   }

   public ConfigurationSection getConfigurationSection(Object[] args) {
      String path = (String) args[0];
      return this.config.getConfigurationSection(path);
   }

   // Decodes modified UTF-8 bytes
   private static String decode(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int index = 0; index < length; index++) {
         int current;
         if ((current = 0xff & bytes[index]) < 192) {
            chars[count++] = (char) current;
         } else if (current < 224) {
            char high = (char) ((char) (current & 0x1f) << 6);
            index++;
            char combined = (char) (high | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         } else if (index < length - 2) {
            char high = (char) ((char) (current & 0xf) << 12);
            index++;
            char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
            index++;
            char combined = (char) (middle | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         }
      }
      return new String(chars, 0, count);
   }

   // Decrypts one entry of the string table, caching ciphers per thread and results per slot
   private static String decryptString(int index, long key) {
      try {
         int slot = index ^ (int) (key & 0x7fffL) ^ 0x6f53;
         if (DECRYPTED_STRINGS[slot] == null) {
            Object[] cipherState;
            try {
               // Cipher objects hold state, so each thread gets and reuses its own set.
               Long threadId = Thread.currentThread().getId();
               cipherState = (Object[]) CIPHER_CACHE.get(threadId);
               if (cipherState == null) {
                  cipherState = new Object[3];
                  cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cipherState[1] = SecretKeyFactory.getInstance("DES");
                  cipherState[2] = new IvParameterSpec(new byte[8]);
                  CIPHER_CACHE.put(threadId, cipherState);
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
            SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
            ((Cipher) cipherState[0]).init(2, secretKey, (IvParameterSpec) cipherState[2]);
            byte[] bytes = ENCRYPTED_STRINGS[slot].getBytes("ISO-8859-1");
            DECRYPTED_STRINGS[slot] = decode(((Cipher) cipherState[0]).doFinal(bytes));
         }
         return DECRYPTED_STRINGS[slot];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Resolves the string on first call and binds the call site to a constant
   private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * Creates the site with a target that gathers the (int, long) arguments into an Object[]. That
    * array goes to bootstrapString with the lookup, site and name pre-bound, and the Object result
    * is cast to the site's type.
    */
   private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapStringHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         // The message carries the name and type to identify the failing site.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
               .append(" : ").append(type.toString()).toString(), e);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 holds this site. The first caller links it, a LinkageError is stored so every later
    * call rethrows it, and invokeExact needs exactly (int, long)String, which decryptType
    * supplies.
    */
   private static String stringSite0(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decryptType());
            linked = CallSiteLinkage.keep(0, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle of bootstrapSite; a reflective failure is stored as the matching
    * LinkageError.
    */
   private static MethodHandle bootstrapSiteHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            Object handle = MethodHandles.lookup().findStatic(ConfigFile.class, "", bootstrapSiteType());
            linked = CallSiteLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Must match bootstrapSite's parameters for findStatic to resolve it.
    */
   private static MethodType bootstrapSiteType() {
      return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * The (int, long)String type each stringSite invokes with invokeExact.
    */
   private static MethodType decryptType() {
      return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
   }

   /**
    * Same as stringSite0, using cell 2.
    */
   private static String stringSite1(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decryptType());
            linked = CallSiteLinkage.keep(2, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Same as stringSite0, using cell 3.
    */
   private static String stringSite2(int index, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            Object site = CallSiteLinkage.site(bootstrapSiteHandle(), MethodHandles.lookup(), "", decryptType());
            linked = CallSiteLinkage.keep(3, site, null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 4 caches the handle of bootstrapString, with the same failure storing as
    * bootstrapSiteHandle.
    */
   private static MethodHandle bootstrapStringHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            Object handle = MethodHandles.lookup().findStatic(ConfigFile.class, "", bootstrapStringType());
            linked = CallSiteLinkage.keep(4, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Must match bootstrapString's parameters, including the MutableCallSite it retargets.
    */
   private static MethodType bootstrapStringType() {
      return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   /**
    * Each of the five cells holds either a linked value or the LinkageError from linking it,
    * written once.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first stored result, and reading the cell back makes racing
       * threads share it.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         CallSiteLinkage linkage = new CallSiteLinkage(value, error);
         cells.compareAndSet(cell, null, linkage);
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
       * arguments[2] must be the expected MethodType; the returned site is rejected unless its
       * target type equals it. Errors pass through and other throwables become
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            CallSite site = (CallSite) made;
            if (!site.getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap taking at least two parameters with a Lookup first, then casts its
       * result to the class given in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
       * Returns a LinkageError cause directly; otherwise maps the exception to its error
       * counterpart, with IncompatibleClassChangeError as the fallback.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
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
         throw (T) thrown;
      }
   }
}

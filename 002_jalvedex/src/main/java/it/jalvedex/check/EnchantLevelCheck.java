/*
 * Reads a configured maximum and minimum enchantment level and, for each item event, walks the
 * item's enchantments, flagging and denying any whose level falls outside that inclusive range.
 * The configuration path segments and flag labels are kept encrypted: the static initializer fills
 * encryptedStrings, and decryptString decrypts one entry with DES on first use and caches it. Each
 * accessor such as decryptMaxPath lazily links a MutableCallSite through CallSiteLinker, and after
 * the first call that site's target becomes a constant. Long keys travel down every call and are
 * XORed with fixed constants at each step, so each method derives its own key from its caller's.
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
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import static java.lang.invoke.MethodHandles.constant;
import static java.lang.invoke.MethodHandles.dropArguments;
import static java.lang.invoke.MethodHandles.explicitCastArguments;
import static java.lang.invoke.MethodHandles.insertArguments;
import static java.lang.invoke.MethodHandles.lookup;
import static java.lang.invoke.MethodType.methodType;

public class EnchantLevelCheck extends BaseCheck<ItemEvent> {
   /**
    * Inclusive bounds set by loadOptions; a level passes only when minLevel <= level <= maxLevel.
    */
   private int maxLevel;
   private int minLevel;
   /**
    * Base value XORed into incoming keys; every derived key and slot depends on it, so changing it
    * breaks every decryption.
    */
   private static final long key;
   /**
    * Per-entry ciphertexts produced by the static initializer, still to be decrypted by
    * decryptString with a caller-derived key.
    */
   private static final String[] encryptedStrings;
   /**
    * Lazily filled plaintexts, indexed like encryptedStrings; a null entry means that slot has not
    * been decrypted yet.
    */
   private static final String[] decryptedStrings;
   /**
    * Per-thread Cipher, key factory and IV, keyed by thread id, so a thread reuses its own
    * instances instead of recreating them.
    */
   private static final Map cache;

   public EnchantLevelCheck(ProtocolPlayer player, CheckOptions options) {
      // The super constructor receives the class key folded with two constants rather than a
      // caller key.
      super(player, options, key ^ 0x735334f226bfL ^ 0x5f39ddae01abL);
   }

   @Override
   public void loadOptions(long k) {
      try {
         // XOR is its own inverse, so k has to be the exact value the caller derives or the path
         // key and both decrypt keys come out wrong.
         long pathKey = k ^ 0x62caf2832f51L;
         String[] flowStrings = ItemChunkCheck.getStrings();
         // Each slot number is paired with its key term; changing either one alone makes
         // decryptString compute a different table slot.
         this.maxLevel = this.getConfig3(new Object[0]).getInt(this.buildPath(new Object[]{pathKey, decryptMaxPath(894, 0x4f9f0f51785c86acL ^ k)}));
         this.minLevel = this.getConfig3(new Object[0]).getInt(this.buildPath(new Object[]{pathKey, decryptMinPath(11926, 0x3a500805d2ba2b45L ^ k)}));
         // The result of ItemChunkCheck.getStrings gates an extra ErrorReporter call here and ends
         // the loop early in checkEnchantments.
         if(flowStrings != null) {
            ErrorReporter.report(new String[1]);
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }

   }

   // Flags an enchantment whose level is above the configured maximum or below the configured minimum.
   public CheckResult checkEnchantments(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer)args[0];
      ItemEvent event = (ItemEvent)args[1];
      // The passed seed is unfolded with the class key before use; its sign also selects a branch
      // below.
      long seed = (Long)args[2];
      seed = key ^ seed;
      long punishKey = seed ^ 0x575d186df1a7L;
      String[] flowStrings = ItemChunkCheck.getStrings();

      try {
         // Enchantments are read for the player's client version; any exception while iterating or
         // checking makes the method return ALLOW.
         Iterator iterator = event.getItemStack().getEnchantments(player.getUser().getClientVersion()).iterator();

         while(iterator.hasNext()) {
            Enchantment enchantment = (Enchantment)iterator.next();
            int level = enchantment.getLevel();
            if(flowStrings != null) {
               break;
            }

            if(flowStrings == null && seed > 0L) {
               // Levels above maxLevel skip the lower-bound test and go straight to flagging.
               if(level <= this.maxLevel) {
                  if(seed > 0L && flowStrings == null) {
                     // Example with min 1 and max 5: level 3 reaches continue and the next
                     // enchantment is checked; level 0 falls through to the flag below.
                     if(level >= this.minLevel) {
                        if(flowStrings != null) {
                           break;
                        }

                        continue;
                     }
                  } else {
                     return CheckResult.DENY;
                  }
               }

               // Two flag entries are attached, one carrying the enchantment type's name and one
               // the offending level, each labelled by a decrypted string.
               FlagInfo[] infos = new FlagInfo[]{FlagInfo.of(decryptFlagName(19029, seed ^ 0x20e0bb7404c87173L), enchantment.getType().getName()), FlagInfo.of(decryptFlagValue(4371, seed ^ 0x155e12679fe32a34L), level)};
               // Punishment is requested before the DENY is returned, so only the first
               // out-of-range enchantment is reported per event.
               this.checkPunish(new Object[]{punishKey, event, infos});
               return CheckResult.DENY;
            }

            return CheckResult.DENY;
         }
      } catch (Exception e) {
         return CheckResult.ALLOW;
      }

      // Reached when the item has no enchantments, every one is within range, or the loop broke
      // early.
      return CheckResult.ALLOW;
   }

   @Override
   public CheckResult performCheck(Object[] args) {
      ProtocolPlayer player = (ProtocolPlayer)args[0];
      long seed = (Long)args[1];
      Object event = args[2];
      // checkEnchantments XORs this value with the class key again, so this constant and that
      // derivation must stay in step.
      long checkKey = seed ^ 0x5ec613de4901L;
      // The cast sits outside the try in checkEnchantments, so an event of another type throws
      // ClassCastException instead of returning ALLOW.
      ItemEvent itemEvent = (ItemEvent)event;
      return this.checkEnchantments(new Object[]{player, itemEvent, checkKey});
   }

   private static Exception passThrough(Exception exception) {
      return exception;
   }

   /**
    * Hand-rolled UTF-8 decoder for one-, two- and three-byte sequences; the char buffer has
    * data.length slots because each char consumes at least one byte.
    */
   private static String decodeUtf8(byte[] data) {
      int len = 0;
      int length;
      char[] chars = new char[length = data.length];

      for(int i = 0; i < length; i++) {
         int b;
         // Bytes below 192, continuation bytes included, are copied straight through as a single
         // char.
         if((b = 255 & data[i]) < 192) {
            chars[len++] = (char)b;
         } else if(b < 224) {
            // Two-byte form: the low five bits of the lead byte and six of the next, so 0xC3 0xA9
            // gives (3 << 6) | 0x29 = 0xE9.
            chars[len++] = (char)(((char)(b & 31) << 6) | (char)(data[++i] & 63));
         } else if(i < length - 2) {
            // Three-byte form, decoded only when two more bytes remain; a truncated lead byte at
            // the end is dropped.
            chars[len++] = (char)(((char)(b & 15) << 12) | (char)(data[++i] & 63) << 6 | (char)(data[++i] & 63));
         }
      }

      return new String(chars, 0, len);
   }

   // Decrypts the table entry selected by index and key once, then serves it from decryptedStrings.
   private static String decryptString(int index, long key) {
      try {
         // The table holds four entries, so the index, the low 15 bits of key and the fixed term
         // must XOR to a value from 0 to 3.
         int slot = index ^ (int)(key & 32767L) ^ '\u6ad9';
         if(decryptedStrings[slot] == null) {
            Object[] cipherParts;
            try {
               Object[] cached;
               // The first call on a thread builds and stores its cipher parts; later calls on
               // that thread reuse them.
               if((cached = (Object[])cache.get(Thread.currentThread().getId())) == null) {
                  cached = new Object[]{javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  cache.put(Thread.currentThread().getId(), cached);
               }

               cipherParts = cached;
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }

            // The key's eight bytes are taken most significant first: key 0x0102030405060708 gives
            // bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));
            int i = 1;

            while(i < 8) {
               keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
               ++i;
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE; the cipher is re-initialised with this entry's key on
            // every miss.
            SecretKey secretKey = ((SecretKeyFactory)cipherParts[1]).generateSecret(spec);
            ((Cipher)cipherParts[0]).init(2, secretKey, (IvParameterSpec)cipherParts[2]);
            // ISO-8859-1 maps each char to exactly one byte, recovering the raw ciphertext bytes.
            byte[] encrypted = encryptedStrings[slot].getBytes("ISO-8859-1");
            decryptedStrings[slot] = decodeUtf8(((Cipher)cipherParts[0]).doFinal(encrypted));
         }

         return decryptedStrings[slot];
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Decrypts once, then retargets the site to a constant that ignores its (int, long) arguments,
    * so later calls skip decryption.
    */
   private static Object bootstrapConstant(Lookup caller, MutableCallSite site, String name, Object[] args) {
      String value = decryptString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      site.setTarget(dropArguments(constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE}));
      return value;
   }

   private static CallSite bootstrapCallSite(Lookup caller, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         // The site's first target is bootstrapConstant with caller, site and name bound and the
         // trailing arguments gathered into an Object[], cast to the site's type.
         site.setTarget((MethodHandle)explicitCastArguments(insertArguments(bootstrapConstantHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{caller, site, name}), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
      }
   }

   // Fills the encrypted string table from the packed data.
   static {
      try {
         // Assignment order matters: key must be set before the seed below is derived from it.
         key = 118051982824097L;
         cache = new HashMap(13);
         long seed = key ^ 0x5b7fb7ed44baL;
         // First stage: one DES key derived from the class key decrypts every packed chunk into
         // the ciphertexts later handled by decryptString.
         final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
         final byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seed >>> 56));
         int i = 1;

         while(i < 8) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
            ++i;
         }

         final DESKeySpec spec = new DESKeySpec(keyBytes);
         SecretKey secretKey = factory.generateSecret(spec);
         cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
         String[] strings = new String[4];
         int count = 0;
         String data = "";
         int length = "".length();
         // Chunks after the first in a segment are preceded by one char giving their length; the
         // first uses this starting length.
         char chunkLength = '\u0018';
         int offset = -1;

         outer:
         while(true) {
            ++offset;
            // offset is pre-incremented from -1, so the first chunk starts at 0 and later chunks
            // start just past their length char.
            String chunk = data.substring(offset, offset + chunkLength);
            int state = -1;

            // state -1 handles the first segment; when it runs out, data, length and chunkLength
            // are reset and state 0 handles the second.
            while(true) {
               String decrypted = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
               switch(state) {
               case 0:
                  strings[count++] = decrypted;
                  // After the second segment is exhausted, both tables are published and the loop
                  // ends.
                  if((offset += chunkLength) < length) {
                     chunkLength = data.charAt(offset);
                     break;
                  }

                  encryptedStrings = strings;
                  // Sized to match the four encrypted entries so every valid slot indexes both
                  // arrays.
                  decryptedStrings = new String[4];
                  break outer;
               default:
                  strings[count++] = decrypted;
                  if((offset += chunkLength) < length) {
                     chunkLength = data.charAt(offset);
                     continue outer;
                  }

                  data = "";
                  length = "".length();
                  chunkLength = '\u0010';
                  offset = -1;
                  break;
               }

               ++offset;
               chunk = data.substring(offset, offset + chunkLength);
               state = 0;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * The generic cast is erased, so a checked Throwable escapes undeclared; the return type lets
    * callers write throw sneakyThrow(t).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String decryptMaxPath(int slot, long key) {
      // Cell 0 holds this accessor's linked call site; cells 2, 3 and 4 serve the other string
      // accessors, and cells 1 and 5 hold bootstrap handles.
      EnchantLevelCheck.CallSiteLinker linker = (EnchantLevelCheck.CallSiteLinker)EnchantLevelCheck.CallSiteLinker.cells.get(0);
      if(linker == null) {
         try {
            linker = EnchantLevelCheck.CallSiteLinker.keep(0, EnchantLevelCheck.CallSiteLinker.site(bootstrapCallSiteHandle(), lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            // A linkage failure is stored too, so every later call rethrows the same error instead
            // of relinking.
            linker = EnchantLevelCheck.CallSiteLinker.keep(0, (Object)null, error);
         }
      }

      MethodHandle target = ((CallSite)linker.get()).getTarget();

      try {
         // invokeExact needs the exact (int, long) String type, which the cast and decryptType
         // supply.
         return (String)target.invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw EnchantLevelCheck.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Resolved once and shared by the four string accessors; keep stores only the first result even
    * when threads race.
    */
   private static MethodHandle bootstrapCallSiteHandle() {
      EnchantLevelCheck.CallSiteLinker linker = (EnchantLevelCheck.CallSiteLinker)EnchantLevelCheck.CallSiteLinker.cells.get(1);
      if(linker == null) {
         try {
            linker = EnchantLevelCheck.CallSiteLinker.keep(1, lookup().findStatic(EnchantLevelCheck.class, "", bootstrapCallSiteType()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            linker = EnchantLevelCheck.CallSiteLinker.keep(1, (Object)null, EnchantLevelCheck.CallSiteLinker.failure(exception));
         } catch (LinkageError error) {
            linker = EnchantLevelCheck.CallSiteLinker.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linker.get();
   }

   /**
    * Shape of bootstrapCallSite: (Lookup, String, MethodType) returning CallSite.
    */
   private static MethodType bootstrapCallSiteType() {
      Class lookupClass = Lookup.class;
      Class nameClass = String.class;
      Class typeClass = MethodType.class;
      return methodType(CallSite.class, new Class[]{lookupClass, nameClass, typeClass});
   }

   /**
    * Type every string call site must have, and the type site checks the bootstrap's target
    * against.
    */
   private static MethodType decryptType() {
      Class indexClass = Integer.TYPE;
      Class keyClass = Long.TYPE;
      return methodType(String.class, new Class[]{indexClass, keyClass});
   }

   /**
    * Same linking scheme as decryptMaxPath, but with its own call site in cell 2.
    */
   private static String decryptMinPath(int slot, long key) {
      EnchantLevelCheck.CallSiteLinker linker = (EnchantLevelCheck.CallSiteLinker)EnchantLevelCheck.CallSiteLinker.cells.get(2);
      if(linker == null) {
         try {
            linker = EnchantLevelCheck.CallSiteLinker.keep(2, EnchantLevelCheck.CallSiteLinker.site(bootstrapCallSiteHandle(), lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = EnchantLevelCheck.CallSiteLinker.keep(2, (Object)null, error);
         }
      }

      MethodHandle target = ((CallSite)linker.get()).getTarget();

      try {
         return (String)target.invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw EnchantLevelCheck.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking scheme, with its own call site in cell 3.
    */
   private static String decryptFlagName(int slot, long key) {
      EnchantLevelCheck.CallSiteLinker linker = (EnchantLevelCheck.CallSiteLinker)EnchantLevelCheck.CallSiteLinker.cells.get(3);
      if(linker == null) {
         try {
            linker = EnchantLevelCheck.CallSiteLinker.keep(3, EnchantLevelCheck.CallSiteLinker.site(bootstrapCallSiteHandle(), lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = EnchantLevelCheck.CallSiteLinker.keep(3, (Object)null, error);
         }
      }

      MethodHandle target = ((CallSite)linker.get()).getTarget();

      try {
         return (String)target.invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw EnchantLevelCheck.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Same linking scheme, with its own call site in cell 4.
    */
   private static String decryptFlagValue(int slot, long key) {
      EnchantLevelCheck.CallSiteLinker linker = (EnchantLevelCheck.CallSiteLinker)EnchantLevelCheck.CallSiteLinker.cells.get(4);
      if(linker == null) {
         try {
            linker = EnchantLevelCheck.CallSiteLinker.keep(4, EnchantLevelCheck.CallSiteLinker.site(bootstrapCallSiteHandle(), lookup(), "", decryptType()), (LinkageError)null);
         } catch (LinkageError error) {
            linker = EnchantLevelCheck.CallSiteLinker.keep(4, (Object)null, error);
         }
      }

      MethodHandle target = ((CallSite)linker.get()).getTarget();

      try {
         return (String)target.invokeExact(slot, key);
      } catch (Throwable thrown) {
         throw EnchantLevelCheck.CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Handle to bootstrapConstant, found by its exact type and cached in cell 5.
    */
   private static MethodHandle bootstrapConstantHandle() {
      EnchantLevelCheck.CallSiteLinker linker = (EnchantLevelCheck.CallSiteLinker)EnchantLevelCheck.CallSiteLinker.cells.get(5);
      if(linker == null) {
         try {
            linker = EnchantLevelCheck.CallSiteLinker.keep(5, lookup().findStatic(EnchantLevelCheck.class, "", bootstrapConstantType()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            linker = EnchantLevelCheck.CallSiteLinker.keep(5, (Object)null, EnchantLevelCheck.CallSiteLinker.failure(exception));
         } catch (LinkageError error) {
            linker = EnchantLevelCheck.CallSiteLinker.keep(5, (Object)null, error);
         }
      }

      return (MethodHandle)linker.get();
   }

   /**
    * Shape of bootstrapConstant: (Lookup, MutableCallSite, String, Object[]) returning Object.
    */
   private static MethodType bootstrapConstantType() {
      Class lookupClass = Lookup.class;
      Class siteClass = MutableCallSite.class;
      Class nameClass = String.class;
      Class argsClass = Object[].class;
      return methodType(Object.class, new Class[]{lookupClass, siteClass, nameClass, argsClass});
   }

   /**
    * Holds one lazily linked value or the LinkageError from linking it, in slots shared through
    * cells.
    */
   private static final class CallSiteLinker {
      static final AtomicReferenceArray cells = new AtomicReferenceArray(6);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only fills an empty cell, so the first result wins and the stored one is
       * returned to every caller.
       */
      static EnchantLevelCheck.CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new EnchantLevelCheck.CallSiteLinker(value, error));
         return (EnchantLevelCheck.CallSiteLinker)cells.get(cell);
      }

      /**
       * Rethrows a stored failure on each access, so a failed link keeps failing the same way.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Checks the bootstrap result as the JVM does for invokedynamic: it must be a CallSite whose
       * target type equals the requested type in arguments[2].
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            if(!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Non-Error failures, including the ClassCastException and WrongMethodTypeException
            // thrown above, are wrapped as BootstrapMethodError.
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap taking at least two parameters with Lookup first, then passes its
       * result through identity of the class in arguments[2].
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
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

      /**
       * Turns a reflective lookup exception into the matching LinkageError subtype, returning an
       * existing LinkageError cause unchanged.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if(e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if(e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if(e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            // The cause is the original exception's cause when present, otherwise the exception
            // itself.
            error.initCause(e.getCause() == null?e:e.getCause());
            return error;
         }
      }

      /**
       * Same erased-cast rethrow as sneakyThrow, used by the accessors to pass invokeExact
       * failures through unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T)throwable;
      }
   }
}

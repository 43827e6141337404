/*
 * Finds service providers for a type and loads the text of its error messages. The static block
 * builds a DES decrypting cipher from a key derived from seed, decrypts two packed blocks of
 * chunks into encryptedStrings, and reads the debug flag. service returns the only loadable
 * provider and throws when more follow, while serviceWithFallback prefers the first provider that
 * is not a Fallback. Error text comes from the decryptSiteN methods: each links a call site once
 * through CallSiteCache, its first call runs bootstrapString, which decrypts the slot again with
 * decryptString and pins the result as a constant.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.internal.properties.AdventureProperties;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.util.Services.Fallback;

public final class Services {
   /**
    * Set last in the static block; when true, a provider that fails to load raises an exception
    * instead of being skipped.
    */
   private static final boolean debug;
   private static final long seed;
   /**
    * Holds the strings the static block produced; decryptString decrypts each one again on first
    * request.
    */
   private static final String[] encryptedStrings;
   /**
    * Lazily filled cache with the same four slots as encryptedStrings, so every slot index must
    * fall in 0..3.
    */
   private static final String[] decryptedStrings;
   /**
    * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so each thread reuses its
    * own instances.
    */
   private static final Map<Long, Object[]> threadCiphers;

   static {
      try {
         seed = 88406833595215L;
         threadCiphers = new HashMap<>(13);
         long key = seed ^ 0x34ef467b13e0L;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Key bytes are taken most significant first: byte i is the long shifted left i*8 bits,
         // then right 56, leaving its (i+1)-th byte from the top.
         keyBytes[0] = (byte) (int) (key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] strings = new String[4];
         int count = 0;
         String packed = "";
         int length = "".length();
         char chunk = '0';
         // pos starts at -1 so the first increment reaches index 0; chunk is read as a number, the
         // length of the part that starts after the current position.
         int pos = -1;

         // Two packed blocks of length-prefixed chunks; each chunk decrypts to one string.
         outer:
         while (true) {
            pos++;
            String part = packed.substring(pos, pos + chunk);
            int block = -1;

            while (true) {
               String plain = decode(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
               // block is -1 while reading the first packed block and 0 for the second; the first
               // block's end resets packed, length, chunk and pos to read the second, and the
               // second's end publishes the arrays and leaves the loop.
               switch (block) {
                  case 0:
                     strings[count++] = plain;
                     if ((pos += chunk) < length) {
                        chunk = packed.charAt(pos);
                        break;
                     }

                     encryptedStrings = strings;
                     decryptedStrings = new String[4];
                     debug = Boolean.TRUE.equals(AdventureProperties.DEBUG.value());
                     break outer;
                  default:
                     strings[count++] = plain;
                     if ((pos += chunk) < length) {
                        chunk = packed.charAt(pos);
                        continue outer;
                     }

                     packed = "";
                     length = "".length();
                     chunk = 'P';
                     pos = -1;
                     break;
               }

               pos++;
               part = packed.substring(pos, pos + chunk);
               block = 0;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the original exception unchanged, checked or not; rethrowUnchecked never
         // returns, and the throw keyword only satisfies the compiler.
         throw rethrowUnchecked(thrown);
      }
   }

   private Services() {
   }

   @NotNull
   public static <P> Optional<P> service(@NotNull Class<P> type) {
      // Each method derives its own key from seed; every decryptSite call gets a constant XORed
      // with it.
      long key = seed ^ 0x1fad1600d006L;
      ServiceLoader<P> loader = ServiceLoaders.loader(type);
      Iterator<P> iterator = loader.iterator();

      while (iterator.hasNext()) {
         P service;
         try {
            service = iterator.next();
         } catch (Throwable thrown) {
            if (debug) {
               throw new IllegalStateException(decryptSite0(21151, 0xb1e7dda57e5546fL ^ key) + type, thrown);
            }
            continue;
         }

         // Any further entry after a loaded provider, even one that would fail to load, throws; so
         // one provider gives Optional.of, none or only failing ones give empty.
         if (iterator.hasNext()) {
            throw new IllegalStateException(decryptSite1(31906, 0x57a5920c7bdefa51L ^ key) + type
                  + decryptSite2(24632, 0xd5d7d259b8ee6caL ^ key));
         }

         return Optional.of(service);
      }

      return Optional.empty();
   }

   @NotNull
   public static <P> Optional<P> serviceWithFallback(@NotNull Class<P> type) {
      long key = seed ^ 0x5d8cd1f6fa68L;
      ServiceLoader<P> loader = ServiceLoaders.loader(type);
      Iterator<P> iterator = loader.iterator();
      P fallback = null;

      while (iterator.hasNext()) {
         P service;
         try {
            service = iterator.next();
         } catch (Throwable thrown) {
            if (debug) {
               throw new IllegalStateException(decryptSite3(16457, 0x3d6b51a100cdecd6L ^ key) + type, thrown);
            }
            continue;
         }

         // The first non-Fallback provider wins at once; only the first Fallback is kept, so
         // providers [F1, F2, A] return A and [F1, F2] return F1.
         if (service instanceof Fallback) {
            if (fallback != null) {
               continue;
            }

            fallback = service;
            continue;
         }

         return Optional.of(service);
      }

      return Optional.ofNullable(fallback);
   }

   /**
    * Decodes bytes in a UTF-8-like way: values below 192 map to one char directly, 192..223 start
    * a two-byte sequence and 224 and above a three-byte one, e.g. 0xC3 0xA9 gives (3 << 6) | 0x29
    * = 233.
    */
   private static String decode(byte[] bytes) {
      char[] chars = new char[bytes.length];
      int c = 0;
      int i = 0;

      for(int len = bytes.length; i < len; ++i) {
         int a = 255 & bytes[i];
         if (a < 192) {
            chars[c++] = (char)a;
         } else if (a < 224) {
            chars[c++] = (char)((char)(a & 31) << 6 | (char)(bytes[++i] & 63));
         } else if (i < len - 2) {
            chars[c++] = (char)((char)(a & 15) << 12 | (char)(bytes[++i] & 63) << 6 | (char)(bytes[++i] & 63));
         }
      }

      return new String(chars, 0, c);
   }

   // Decrypts the string in the slot picked by index and key once, then serves it from the cache.
   private static String decryptString(int index, long key) {
      try {
         // The slot is index XOR the low 15 bits of key XOR a fixed mask; a result outside 0..3
         // makes the array access throw.
         int keyIndex = index ^ (int)(key & 0x7fffL) ^ 0x55ba;
         if (decryptedStrings[keyIndex] == null) {
            Object[] ciphers;
            try {
               // Cipher objects keep state between init and doFinal, so each thread gets its own
               // set, created on that thread's first decryption.
               Long k = Thread.currentThread().getId();
               ciphers = threadCiphers.get(k);
               if (ciphers == null) {
                  ciphers = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                  threadCiphers.put(k, ciphers);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }

            byte[] buffer = new byte[8];
            // Same most-significant-first byte layout as the static block, but built from this
            // call's key.
            buffer[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
               buffer[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            DESKeySpec spec = new DESKeySpec(buffer);
            SecretKeyFactory skf = (SecretKeyFactory)ciphers[1];
            SecretKey secretKey = skf.generateSecret(spec);
            Cipher cipher = (Cipher)ciphers[0];
            cipher.init(2, secretKey, (IvParameterSpec)ciphers[2]);
            byte[] cipherText = encryptedStrings[keyIndex].getBytes("ISO-8859-1");
            decryptedStrings[keyIndex] = decode(cipher.doFinal(cipherText));
         }

         return decryptedStrings[keyIndex];
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Runs on a site's first call with the int and long collected into data; after decrypting it
    * retargets the site to a constant handle that drops both arguments, so later calls skip
    * decryption.
    */
   private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite cs, String type, Object[] data) {
      String str = decryptString((Integer)data[0], (Long)data[1]);
      cs.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, str), 0, int.class, long.class));
      return str;
   }

   /**
    * The first target is bootstrapString with lookup, the site itself and the name bound in front
    * and the call's arguments collected into an Object[]; explicitCastArguments then fits it to
    * the requested type, such as (int, long) returning String.
    */
   private static CallSite bootstrap(MethodHandles.Lookup methodLookup, String methodName, MethodType methodType) {
      MutableCallSite mutableCallSite = new MutableCallSite(methodType);

      try {
         MethodHandle target = bootstrapStringHandle().asCollector(Object[].class, methodType.parameterCount());
         mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(target, 0, methodLookup, mutableCallSite, methodName), methodType));
         return mutableCallSite;
      } catch (Exception e) {
         throw new RuntimeException("" + "" + methodName + "" + methodType.toString(), e);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
      throw (T) t;
   }

   /**
    * Links this method's site once into cell 0, then calls its current target with exactly (int,
    * long), as invokeExact requires with the String cast. A linkage failure is cached as well, so
    * every later call rethrows the same error.
    */
   private static String decryptSite0(int index, long key) {
      CallSiteCache prepared = CallSiteCache.cells.get(0);
      if (prepared == null) {
         try {
            prepared = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            prepared = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite)prepared.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle; a ReflectiveOperationException from the lookup is turned
    * into a matching LinkageError by failure and cached.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache resolved = CallSiteCache.cells.get(1);
      if (resolved == null) {
         try {
            resolved = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Services.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            resolved = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            resolved = CallSiteCache.keep(1, null, error);
         }
      }

      return (MethodHandle)resolved.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType decryptType() {
      return MethodType.methodType(String.class, int.class, long.class);
   }

   /**
    * Same as decryptSite0, using cell 2.
    */
   private static String decryptSite1(int index, long key) {
      CallSiteCache prepared = CallSiteCache.cells.get(2);
      if (prepared == null) {
         try {
            prepared = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            prepared = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)prepared.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same as decryptSite0, using cell 3.
    */
   private static String decryptSite2(int index, long key) {
      CallSiteCache prepared = CallSiteCache.cells.get(3);
      if (prepared == null) {
         try {
            prepared = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            prepared = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)prepared.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same as decryptSite0, using cell 4.
    */
   private static String decryptSite3(int index, long key) {
      CallSiteCache prepared = CallSiteCache.cells.get(4);
      if (prepared == null) {
         try {
            prepared = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            prepared = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)prepared.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 5 caches the bootstrapString handle, with failures cached the same way as in
    * bootstrapHandle.
    */
   private static MethodHandle bootstrapStringHandle() {
      CallSiteCache resolved = CallSiteCache.cells.get(5);
      if (resolved == null) {
         try {
            resolved = CallSiteCache.keep(5, MethodHandles.lookup().findStatic(Services.class, "", bootstrapStringType()), null);
         } catch (ReflectiveOperationException error) {
            resolved = CallSiteCache.keep(5, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            resolved = CallSiteCache.keep(5, null, error);
         }
      }

      return (MethodHandle)resolved.get();
   }

   private static MethodType bootstrapStringType() {
      return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
   }

   /**
    * Six write-once cells: 0, 2, 3 and 4 hold call sites, 1 and 5 hold method handles. Each entry
    * holds either a value or the LinkageError raised while producing it.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first entry stored when threads race; the losing entry is
         // discarded and every caller gets the winner.
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target type
       * equals arguments[2], the requested type; Errors pass through and any other throwable
       * becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap with at least two parameters and a Lookup first, then casts its
       * result to the class in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
       * A LinkageError cause is returned as it is; otherwise the exception kind picks the error
       * class, IncompatibleClassChangeError by default, and the cause becomes the original cause
       * or, if none, the exception itself.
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

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

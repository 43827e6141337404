/*
 * Stores a chunk section as a flat short array in which each entry packs a block id above the low
 * four bits and a data value in them, addressed by x, y and z. The index shift and the read masks
 * are not literals: get, set and getData fetch them through the intSite methods. Each of those
 * lazily creates a MutableCallSite, stores it in a CallSiteLinkage cell and invokes it. The first
 * call on a site runs the constant bootstrap, which decrypts the value through decodeValue and
 * rebinds the site to a constant, so later calls skip decryption. The static initializer must have
 * filled keys and cache before any such lookup runs.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChunkData2 {
   /**
    * Backing array, one short per cell; the array-taking constructor keeps the caller's array, so
    * writes through this object show up in it, and getData() returns that same array.
    */
   private final short[] data;
   /**
    * Base for the per-method XOR masks; each accessor mixes its own constant into it to form the
    * tag it passes to an int site.
    */
   private static final long key;
   /**
    * Four key values filled by the static initializer, indexed by the same slot as cache.
    */
   private static final long[] keys;
   /**
    * Per-slot memo of decoded constants; null means the slot has not been decoded yet.
    */
   private static final Integer[] cache;
   /**
    * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so decodeValue reuses them
    * instead of creating them on every call.
    */
   private static final Map threadCache;

   public ChunkData2(int size) {
      this.data = new short[size];
   }

   public ChunkData2(short[] data) {
      this.data = data;
   }

   public short[] getData() {
      return this.data;
   }

   public int get(int x, int y, int z) {
      long _k = key ^ 0x3e017a5d8038L;
      // The index is y shifted by a run-time constant, ORed with z<<4 and x, so cells stay
      // distinct only while x is below 16; e.g. x=3, z=2 gives low bits 35. The value read is then
      // masked by a second site constant.
      return this.data[y << intSite0(8345, 0x771fa187fb7bc635L ^ _k) | z << 4 | x] & intSite1(20996, 0x3ce78171f9e134aaL ^ _k);
   }

   public void set(int x, int y, int z, int data) {
      long _k = key ^ 0xb78b3d17273L;
      // Uses the same index layout as get; the int is narrowed to short, so only its low 16 bits
      // are stored.
      this.data[y << intSite2(26729, 0x55a31a655491fc8dL ^ _k) | z << 4 | x] = (short)data;
   }

   public int getBlock(int x, int y, int z) {
      // The arithmetic shift drops the four data bits, leaving the block id.
      return this.get(x, y, z) >> 4;
   }

   public void setBlock(int x, int y, int z, int block) {
      // Reads the current data bits before writing so they survive; e.g. block 5 with data 2
      // stores 5<<4|2 = 82.
      this.set(x, y, z, block << 4 | this.getData(x, y, z));
   }

   public int getData(int x, int y, int z) {
      long _k = key ^ 0x362251eb68a7L;
      return this.get(x, y, z) & intSite3(7000, 0xde0a3416e64956aL ^ _k);
   }

   public void setData(int x, int y, int z, int data) {
      // Reads the block first so it survives the rewrite; data is ORed in as given.
      this.set(x, y, z, this.getBlock(x, y, z) << 4 | data);
   }

   public void setBlockAndData(int x, int y, int z, int block, int data) {
      this.set(x, y, z, block << 4 | data);
   }

   public void fill(int block) {
      // Writes block as the raw packed short into every cell, not shifted into the block field as
      // setBlock does.
      Arrays.fill(this.data, (short)block);
   }

   @Override
   public boolean equals(Object o) {
      long _k = key ^ 0x7c9597f7e609L;
      String[] _sv = StringTable.getStrings();
      if (_sv == null) {
         // without the guard the class object itself is cast to this type, so the cast fails
         Object self = this.getClass();
         return Arrays.equals(this.data, ((ChunkData2)self).data);
      }
      // On this path equality is by array content, which matches hashCode, since that hashes the
      // same array.
      if (this == o) {
         return true;
      } else if (o != null && this.getClass() == o.getClass()) {
         ChunkData2 chunkData = (ChunkData2)o;
         return Arrays.equals(this.data, chunkData.data);
      } else {
         return false;
      }
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.data);
   }

   // decrypts the constant for a slot once and caches it
   private static int decodeValue(int salt, long tag) {
      // The slot picks the entry in keys and cache; salt and tag arrive as the int and long
      // arguments of an intSite call.
      int slot = salt ^ (int)(tag & 32767L) ^ 19628;
      if (cache[slot] == null) {
         byte[] encoded = new byte[]{};
         long password = keys[slot];
         byte[] iv = new byte[]{};
         Long threadKey = Thread.currentThread().getId();
         // Cipher objects are not shared between threads: each thread id gets its own entry,
         // created on its first use.
         Object[] entry = (Object[])threadCache.get(threadKey);
         byte[] decoded;
         try {
            if (entry == null) {
               entry = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
               threadCache.put(threadKey, entry);
            }

            DESKeySpec keySpec = new DESKeySpec(encoded);
            SecretKey secret = ((SecretKeyFactory)entry[1]).generateSecret(keySpec);
            ((Cipher)entry[0]).init(Cipher.DECRYPT_MODE, secret, (IvParameterSpec)entry[2]);
            decoded = ((Cipher)entry[0]).doFinal(iv);
         } catch (Exception exception) {
            // Any failure from the key spec or the cipher is rethrown unchecked, with the original
            // exception as its cause.
            throw new RuntimeException("", exception);
         }

         // Only bytes 4 to 7 of the decrypted block are used, read big-endian into the int result.
         int value = (decoded[4] & 255) << 24 | (decoded[5] & 255) << 16 | (decoded[6] & 255) << 8 | decoded[7] & 255;
         cache[slot] = value;
      }

      return (Integer)cache[slot];
   }

   // resolves the constant and replaces the call site target with it
   private static int relinkConstant(Lookup lookup, MutableCallSite site, String name, Object[] args) {
      int salt = (Integer)args[0];
      long tag = (Long)args[1];
      int value = decodeValue(salt, tag);
      // The new target ignores its int and long arguments and returns value, so the
      // MutableCallSite answers later calls without decoding again.
      MethodHandle stable = MethodHandles.constant(Integer.TYPE, value);
      site.setTarget(MethodHandles.dropArguments(stable, 0, Integer.TYPE, Long.TYPE));
      return value;
   }

   private static CallSite bootstrapSite(Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle bootstrap = constantBootstrapHandle();
         Object[] args = new Object[]{lookup, site, name};
         // The initial target gathers the call's int and long into an Object[] and prepends
         // lookup, site and name, which fits constantBootstrapType, the same parameter list as
         // relinkConstant.
         MethodHandle target = MethodHandles.insertArguments(bootstrap.asCollector(Object[].class, type.parameterCount()), 0, args);
         // explicitCastArguments reshapes the handle to the site's exact type, which invokeExact
         // in the intSite methods requires.
         target = MethodHandles.explicitCastArguments(target, type);
         site.setTarget(target);
         return site;
      } catch (Exception exception) {
         throw new RuntimeException("" + "" + name + "" + type.toString(), exception);
      }
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Rethrows any throwable without declaring it; the return type lets callers write throw
      // sneakyThrow(t).
      throw (T)thrown;
   }

   private static int intSite0(int a0, long k1) {
      // Cell 0 holds this site; cells 2 to 4 hold the other sites, and cells 1 and 5 hold the two
      // bootstrap handles.
      CallSiteLinkage site = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
      if (site == null) {
         try {
            // keep stores only if the cell is still empty and returns whatever the cell holds, so
            // threads that race here all end up with the first stored site.
            site = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(siteBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            // A failed link is stored as well, so every later call rethrows the same LinkageError
            // instead of retrying.
            site = CallSiteLinkage.keep(0, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)site.get()).getTarget();
         // invokeExact needs the exact (int, long)int type; the first call goes through the
         // bootstrap path, later calls hit the constant target.
         return (int)target.invokeExact(a0, k1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.rethrowUnchecked(thrown);
      }
   }

   private static MethodType constantBootstrapType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   private static MethodHandle siteBootstrapHandle() {
      CallSiteLinkage site = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
      if (site == null) {
         try {
            MethodHandle bootstrap = MethodHandles.lookup().findStatic(ChunkData2.class, "", siteBootstrapType());
            site = CallSiteLinkage.keep(1, bootstrap, (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            // failure turns the reflective exception into a LinkageError so it can be cached in
            // the cell like any other link error.
            site = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(exception));
         } catch (LinkageError error) {
            site = CallSiteLinkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)site.get();
   }

   private static MethodType siteBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
   }

   private static MethodType intSiteType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Same lazy link and invoke as intSite0, using cell 2.
    */
   private static int intSite1(int a0, long k1) {
      CallSiteLinkage site = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
      if (site == null) {
         try {
            site = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(siteBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            site = CallSiteLinkage.keep(2, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)site.get()).getTarget();
         return (int)target.invokeExact(a0, k1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.rethrowUnchecked(thrown);
      }
   }

   /**
    * Same lazy link and invoke as intSite0, using cell 3.
    */
   private static int intSite2(int a0, long k1) {
      CallSiteLinkage site = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
      if (site == null) {
         try {
            site = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(siteBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            site = CallSiteLinkage.keep(3, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)site.get()).getTarget();
         return (int)target.invokeExact(a0, k1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.rethrowUnchecked(thrown);
      }
   }

   /**
    * Same lazy link and invoke as intSite0, using cell 4.
    */
   private static int intSite3(int a0, long k1) {
      CallSiteLinkage site = (CallSiteLinkage)CallSiteLinkage.cells.get(4);
      if (site == null) {
         try {
            site = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(siteBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            site = CallSiteLinkage.keep(4, (Object)null, error);
         }
      }

      try {
         MethodHandle target = ((CallSite)site.get()).getTarget();
         return (int)target.invokeExact(a0, k1);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.rethrowUnchecked(thrown);
      }
   }

   private static MethodHandle constantBootstrapHandle() {
      CallSiteLinkage site = (CallSiteLinkage)CallSiteLinkage.cells.get(5);
      if (site == null) {
         try {
            MethodHandle bootstrap = MethodHandles.lookup().findStatic(ChunkData2.class, "", constantBootstrapType());
            site = CallSiteLinkage.keep(5, bootstrap, (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            site = CallSiteLinkage.keep(5, (Object)null, CallSiteLinkage.failure(exception));
         } catch (LinkageError error) {
            site = CallSiteLinkage.keep(5, (Object)null, error);
         }
      }

      return (MethodHandle)site.get();
   }

   static {
      try {
         // Order matters: key and threadCache are set before anything derived from them, and keys
         // and cache are assigned only after the block loop ends.
         key = 86913530735161L;
         threadCache = new HashMap(13);
         long _kd = key ^ 0x3d53a104625fL;
         Cipher _cb = Cipher.getInstance("DES" + "/" + "CBC" + "/" + "NoPadding");
         SecretKeyFactory _skf = SecretKeyFactory.getInstance("DES");
         byte[] _es = new byte[8];
         _es[0] = (byte)((int)(_kd >>> 56));

         for(int _i = 1; _i < 8; ++_i) {
            // Splits _kd into eight big-endian bytes for the DES key: for i from 1 to 7, shifting
            // left by 8*i and then right by 56 yields byte i; the shift is never 0 in this range,
            // so the _kd branch is not taken.
            _es[_i] = (byte)((int)((long)(_i * 8) & 63L) == 0L ? _kd : _kd << (int)((long)(_i * 8) & 63L) >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         _cb.init(2, _skf.generateSecret(new DESKeySpec(_es)), new IvParameterSpec(new byte[8]));
         long[] _ks = new long[4];
         int _si = 0;
         String _m = "";
         int _ml = "".length();
         int _mr = 0;

         // reads 8-byte blocks from two encoded strings and decrypts one key per block
         blocks:
         while(true) {
            int _from = _mr;
            _mr += 8;
            // ISO-8859-1 maps each char to one byte, so eight characters give one eight-byte
            // block, and each block takes the next slot.
            byte[] _ba = _m.substring(_from, _mr).getBytes("ISO-8859-1");
            int _slot = _si++;
            long _blk = (_ba[0] & 255L) << 56 | (_ba[1] & 255L) << 48 | (_ba[2] & 255L) << 40 | (_ba[3] & 255L) << 32 | (_ba[4] & 255L) << 24 | (_ba[5] & 255L) << 16 | (_ba[6] & 255L) << 8 | _ba[7] & 255L;
            // _rs is -1 while the first string is read and 0 once the second string has been
            // swapped in.
            int _rs = -1;

            while(true) {
               byte[] _enc = _cb.doFinal(new byte[]{});
               long _val = (_enc[0] & 255L) << 56 | (_enc[1] & 255L) << 48 | (_enc[2] & 255L) << 40 | (_enc[3] & 255L) << 32 | (_enc[4] & 255L) << 24 | (_enc[5] & 255L) << 16 | (_enc[6] & 255L) << 8 | _enc[7] & 255L;
               _ks[_slot] = _val;
               if (_rs == 0) {
                  // When the second string runs out the key table is complete, so it is published
                  // together with a matching four-entry cache.
                  if (_mr >= _ml) {
                     keys = _ks;
                     cache = new Integer[4];
                     break blocks;
                  }
               } else if (_mr >= _ml) {
                  // First string exhausted: swap in the second, reset the read position and fall
                  // through to read its first block below.
                  _m = "";
                  _ml = "".length();
                  _mr = 0;
               } else {
                  // More blocks remain in the first string, so the outer loop restarts and reads
                  // the next one.
                  continue blocks;
               }

               _from = _mr;
               _mr += 8;
               _ba = _m.substring(_from, _mr).getBytes("ISO-8859-1");
               _slot = _si++;
               _blk = (_ba[0] & 255L) << 56 | (_ba[1] & 255L) << 48 | (_ba[2] & 255L) << 40 | (_ba[3] & 255L) << 32 | (_ba[4] & 255L) << 24 | (_ba[5] & 255L) << 16 | (_ba[6] & 255L) << 8 | _ba[7] & 255L;
               _rs = 0;
            }
         }
      } catch (Throwable thrown) {
         // Any failure aborts class initialization, so no method can run with keys unset.
         throw sneakyThrow(thrown);
      }
   }

   private static final class CallSiteLinkage {
      /**
       * One cell per site or bootstrap handle; since keep only replaces null, each cell is written
       * at most once.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(6);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, (Object)null, new CallSiteLinkage(value, error));
         return (CallSiteLinkage)cells.get(index);
      }

      Object get() {
         if (this.error != null) {
            // A cached link failure is thrown again on every access.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object createSite(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object createConstant(MethodHandle bootstrap, Object... args) {
         try {
            // Needs a bootstrap that takes a Lookup first and at least two parameters; the result
            // goes through identity of the class in args[2], which converts it to that type or
            // fails.
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               Object value = bootstrap.invokeWithArguments(args);
               MethodHandle identity = MethodHandles.identity((Class)args[2]);
               return identity.invoke(value);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         // A LinkageError cause is returned as is; otherwise the exception type picks
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
         // IncompatibleClassChangeError covers the rest.
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError)exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            // The cause becomes the original cause when there is one, else the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return (LinkageError)error;
         }
      }

      static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
         throw (T)exception;
      }
   }
}

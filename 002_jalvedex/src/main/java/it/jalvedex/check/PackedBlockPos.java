/*
 * Holds a block's global state id with its absolute block coordinates, and converts both ways
 * between that form and one packed long whose low 16 bits carry the position inside a chunk and
 * whose higher bits carry the id. No shift or mask used for packing is written inline; each is
 * read through a helper that links a MutableCallSite on first use. The site's first call decrypts
 * one entry of a six-long DES-encrypted table, caches it, and relinks itself to return that int
 * directly. The static initializer must finish first, because it fills the encrypted table, the
 * position mask and the seed that every key is derived from. Link results and link errors are kept
 * in twelve atomic cells, so each helper links only once.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;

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
 * Instances are mutable through their setters and share only the static constant tables.
 */
public class PackedBlockPos {

   private int blockId;
   private int x;
   private int y;
   private int z;
   /**
    * Mixed by XOR into every per-call key, so each key passed to a helper depends on it.
    */
   private static final long seed;
   /**
    * Six encrypted longs, read by resolveConstant at the index it derives from a site id and key.
    */
   private static final long[] encrypted;
   /**
    * Lazily filled cache parallel to encrypted; a null slot means that entry has not been
    * decrypted yet.
    */
   private static final Integer[] decrypted;
   /**
    * Keyed by thread id, each value an Object[] of a Cipher, a SecretKeyFactory and an
    * IvParameterSpec, so a stateful Cipher is reused only by the thread that created it.
    */
   private static final Map cipherCache;
   /**
    * Applied to the packed long before its low bits are read as the in-chunk position.
    */
   private static final long positionMask;


   /**
    * Takes absolute block coordinates with no range check; toLong keeps only the bits its masks
    * allow.
    */
   public PackedBlockPos(int blockId, int x, int y, int z) {
      this.blockId = blockId;
      this.x = x;
      this.y = y;
      this.z = z;
   }

   /**
    * Delegates with the state's global id, so state must be non-null.
    */
   public PackedBlockPos(BlockState state, int x, int y, int z) {
      this(state.getGlobalId(), x, y, z);
   }

   /**
    * Rebuilds a position from a chunk's coordinates and a value shaped like toLong output.
    * Shifting each chunk coordinate left by 4 multiplies it by 16, so chunk x 3 gives a base of 48
    * and chunk x -1 gives -16, and the in-chunk offset read from the low bits is added to that
    * base.
    */
   public PackedBlockPos(Vector3i chunk, long data) {
      long key = seed ^ 0x367572fcfb8cL;
      // The cast to short keeps only the low 16 bits; since a short is sign-extended when promoted
      // for the shifts below, the mask applied after each shift is what bounds each field.
      short position = (short)((int)(data & positionMask));
      // x comes from the bits above readXShift's shift, bounded by the x mask.
      this.x = (chunk.getX() << 4) + (position >>> readXShift(20409, 0x91fbb1e035cfe25L ^ key) & readXMask(19979, 0x3efc95f7786aff92L ^ key));
      // y sits in the lowest bits, so it needs a mask but no shift.
      this.y = (chunk.getY() << 4) + (position & readYMask(19979, 0x3efc95f7786aff92L ^ key));
      // z starts at bit 4.
      this.z = (chunk.getZ() << 4) + (position >>> 4 & readZMask(19979, 0x3efc95f7786aff92L ^ key));
      // The id is everything above readIdShift's shift, narrowed to int.
      this.blockId = (int)(data >>> readIdShift(27838, 0x7932ef9b68f4dd23L ^ key));
   }

   /**
    * Places the id above the position bits, with z shifted left by 4 and y in the lowest bits,
    * mirroring the chunk constructor. Each coordinate keeps only what its mask allows, so the
    * chunk base must be supplied again when unpacking.
    */
   public long toLong() {
      long key = seed ^ 0x15e6acb77356L;
      // Casting blockId to long before shifting keeps its high bits from being lost in a 32-bit
      // shift.
      return (long)this.blockId << writeIdShift(8201, 0x38eb4e56c346994cL ^ key) | (this.x & writeXMask(31736, 0x10ee92f505ac2bcL ^ key)) << writeXShift(31909, 0x3493112ca59d45e7L ^ key) | (this.z & writeZMask(19979, 0x3efcb664a6217748L ^ key)) << 4 | (long)(this.y & writeYMask(19979, 0x3efcb664a6217748L ^ key));
   }

   public int getBlockId() {
      return this.blockId;
   }

   public void setBlockId(int blockId) {
      this.blockId = blockId;
   }

   /**
    * Resolves the stored id through BlockState for the given client version; nothing is cached
    * here, so each call repeats the lookup.
    */
   public BlockState getBlockState(ClientVersion version) {
      return BlockState.getByGlobalId(version, this.blockId);
   }

   /**
    * Only the global id is kept; the state object itself is not retained.
    */
   public void setBlockState(BlockState state) {
      this.blockId = state.getGlobalId();
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public int getZ() {
      return this.z;
   }

   public void setX(int x) {
      this.x = x;
   }

   public void setY(int y) {
      this.y = y;
   }

   public void setZ(int z) {
      this.z = z;
   }

   // Decrypts and caches the int constant behind a call site id.
   private static int resolveConstant(int id, long key) {
      // The table index is the site id XOR the low 15 bits of the key XOR a fixed value, so
      // identical id and key pairs always land on the same entry.
      int index = id ^ (int)(key & 32767L) ^ 0x23fb;
      // Decrypts only on the first request for an index; later requests return the cached Integer.
      if(decrypted[index] == null) {
         byte[] keyBytes = new byte[0];
         long encryptedValue = encrypted[index];
         byte[] input = new byte[0];
         // Cipher objects are looked up per thread because a Cipher carries state between init and
         // doFinal.
         Long threadId = Long.valueOf(Thread.currentThread().getId());
         Object[] cached = (Object[])cipherCache.get(threadId);

         byte[] output;
         try {
            // The first use on a thread builds and stores that thread's triple.
            if(cached == null) {
               cached = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
               cipherCache.put(threadId, cached);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cached[1]).generateSecret(spec);
            Cipher cipher = (Cipher)cached[0];
            // Mode 2 is Cipher.DECRYPT_MODE; the stored IvParameterSpec is reused for every init.
            cipher.init(2, secretKey, (IvParameterSpec)cached[2]);
            output = cipher.doFinal(input);
         } catch (Exception ex) {
            // Any cipher failure reaches the calling helper as an unchecked exception.
            throw new RuntimeException("", ex);
         }

         // Only output bytes 4 to 7 are used, joined big-endian into the int; bytes 0 to 3 are
         // discarded.
         int value = (output[4] & 255) << 24 | (output[5] & 255) << 16 | (output[6] & 255) << 8 | (output[7] & 255) << 0;
         decrypted[index] = Integer.valueOf(value);
      }

      return decrypted[index].intValue();
   }

   // First call through a site: resolves the constant and relinks the site to return it directly.
   private static int linkConstantSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      int value = resolveConstant(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      // Wraps the value in a constant handle and drops the (int, long) parameters so it matches
      // the site's type; later calls through the site return it without touching the cipher.
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(value)), 0, int.class, long.class));
      return value;
   }

   /**
    * Builds a site whose first target forwards to the resolver handle. The call's arguments are
    * collected into an Object[], and lookup, the site itself and name are inserted before them, so
    * the resolver can relink the very site it was reached through.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // explicitCastArguments adapts the collector's Object[]-taking shape back to the exact
         // site type, boxing the int and long on the way.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception ex) {
         // Adds the name and type to the message so a failed link can be traced to its site.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex);
      }
   }

   /**
    * Supplies the right shift for x in the chunk constructor. Cell 0 holds its CallSite; the first
    * call links it through bootstrapHandle with type (int, long) int. If linking raises a
    * LinkageError, the error is stored in the cell instead, so every later call rethrows that same
    * error rather than retrying.
    */
   private static int readXShift(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the int cast and the exact (int, long) argument types to match the
         // site type; otherwise it throws WrongMethodTypeException.
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows any Throwable, checked ones included, without wrapping.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds a handle to a static of this class with the bootstrap shape (Lookup, String,
    * MethodType) returning CallSite. Reflective failures are turned into the matching LinkageError
    * before being stored, so they replay on every call.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PackedBlockPos.class, "", MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class})), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Cell 2; the mask applied to x after its shift when unpacking.
    */
   private static int readXMask(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 3; the mask for y when unpacking. It passes the same id and key as readXMask and
    * readZMask, so all three resolve to one table entry.
    */
   private static int readYMask(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 4; the mask for z after its fixed shift of 4.
    */
   private static int readZMask(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 5; how far the packed value is shifted right to reach the block id.
    */
   private static int readIdShift(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 6; the left shift for the block id in toLong.
    */
   private static int writeIdShift(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 7; the mask that keeps the low bits of x before packing.
    */
   private static int writeXMask(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 8; the left shift that places the masked x in toLong.
    */
   private static int writeXShift(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 9; the mask for z before its shift of 4. It shares its id and key with writeYMask, so
    * both read one table entry.
    */
   private static int writeZMask(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 10; the mask for y in the lowest bits.
    */
   private static int writeYMask(int id, long key) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE})), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 11 holds a handle to a static of this class with linkConstantSite's type, which
    * bootstrap binds as each site's first target.
    */
   private static MethodHandle resolverHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if(linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, MethodHandles.lookup().findStatic(PackedBlockPos.class, "", MethodType.methodType(Integer.TYPE, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class})), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(11, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   // Builds the encrypted constant table and the position mask.
   static {
      try {
         seed = 101253102004714L;
         cipherCache = new HashMap<>(13);
         // Every DES key in this block is built from this one value, so changing seed changes all
         // decrypted constants.
         long keyBits = seed ^ 0x6aaaf8c7383eL;
         Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // The eight key bytes are keyBits in big-endian order: byte k is the top byte after
         // shifting left by 8k.
         keyBytes[0] = (byte)((int)(keyBits >>> 56));
         for(int k = 1; k < 8; k++) {
            keyBytes[k] = (byte)((int)(keyBits << k * 8 >>> 56));
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         long[] values = new long[6];
         int count = 0;
         String data = "";
         int dataLength = "".length();
         int offset = 0;

         outer:
         while(true) {
            int start = offset;
            offset += 8;
            // Each round takes the next 8 characters; ISO-8859-1 maps each char to one byte, so
            // every block is 8 bytes, one DES block.
            byte[] block = data.substring(start, offset).getBytes("ISO-8859-1");
            long[] target = values;
            int slot = count;
            count++;
            // Bytes are joined big-endian, most significant first.
            long packed = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40 | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16 | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
            // State -1 marks the first pass over the data; state 0 marks the pass reached after
            // the data is reloaded.
            int state = -1;

            while(true) {
               int previousState = state;
               long previousPacked = packed;
               byte[] plain = cipher.doFinal(new byte[0]);
               long value = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40 | (plain[3] & 0xffL) << 32 | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16 | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
               // Both branches store the decrypted long into the next slot of values before
               // deciding whether to go on.
               switch(state) {
               case 0:
                  target[slot] = value;
                  // When the data in state 0 is used up, the table is published and the position
                  // mask is derived with a cipher keyed the same way, and then the loop ends.
                  if(offset >= dataLength) {
                     encrypted = values;
                     // Sized to match the six encrypted entries; resolveConstant fills it lazily.
                     decrypted = new Integer[6];
                     Cipher maskCipher = Cipher.getInstance("DES/CBC/NoPadding");
                     SecretKeyFactory maskKeyFactory = SecretKeyFactory.getInstance("DES");
                     byte[] maskKeyBytes = new byte[8];
                     maskKeyBytes[0] = (byte)((int)(keyBits >>> 56));
                     for(int k = 1; k < 8; k++) {
                        maskKeyBytes[k] = (byte)((int)(keyBits << k * 8 >>> 56));
                     }
                     maskCipher.init(2, maskKeyFactory.generateSecret(new DESKeySpec(maskKeyBytes)), new IvParameterSpec(new byte[8]));
                     long maskInput = 2755674507081028274L;
                     byte[] maskBytes = maskCipher.doFinal(new byte[0]);
                     positionMask = (maskBytes[0] & 0xffL) << 56 | (maskBytes[1] & 0xffL) << 48 | (maskBytes[2] & 0xffL) << 40 | (maskBytes[3] & 0xffL) << 32 | (maskBytes[4] & 0xffL) << 24 | (maskBytes[5] & 0xffL) << 16 | (maskBytes[6] & 0xffL) << 8 | maskBytes[7] & 0xffL;
                     break outer;
                  }
                  break;
               default:
                  target[slot] = value;
                  // When the first pass runs out, data and its length are reloaded and offset is
                  // reset, and control falls through to read the next block in state 0.
                  if(offset >= dataLength) {
                     data = "";
                     dataLength = "".length();
                     offset = 0;
                     break;
                  }
                  // Otherwise the outer loop starts the next block while staying in state -1.
                  continue outer;
               }

               int nextStart = offset;
               offset += 8;
               byte[] nextBlock = data.substring(nextStart, offset).getBytes("ISO-8859-1");
               target = values;
               slot = count;
               count++;
               packed = (nextBlock[0] & 0xffL) << 56 | (nextBlock[1] & 0xffL) << 48 | (nextBlock[2] & 0xffL) << 40 | (nextBlock[3] & 0xffL) << 32 | (nextBlock[4] & 0xffL) << 24 | (nextBlock[5] & 0xffL) << 16 | (nextBlock[6] & 0xffL) << 8 | nextBlock[7] & 0xffL;
               state = 0;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows checked and unchecked failures alike; any failure here stops the class from
         // initializing.
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * Relies on erasure: the cast to T is unchecked, so a checked exception is thrown without being
    * declared. The RuntimeException return type lets callers write throw to end control flow,
    * though the method never returns.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Holds one lazily linked value or the LinkageError its linking raised; get replays the error
    * on every call.
    */
   private static final class CallSiteLinkage {

      final Object value;
      final LinkageError error;
      /**
       * Twelve slots, one per helper: cells 0 and 2 to 10 hold call sites, and cells 1 and 11 hold
       * method handles.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);


      /**
       * compareAndSet lets only the first result into an empty cell. In a race, the loser's result
       * is dropped and the cell's existing entry is returned, so all threads see one outcome.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap the way invokedynamic linkage does: the result must be a CallSite whose
       * target type equals arguments[2], the requested MethodType, or linking fails.
       */
      static Object linkSite(MethodHandle bootstrap, Object ... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(made instanceof CallSite) {
               MethodHandle target = ((CallSite)made).getTarget();
               if(!target.type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               }

               return made;
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Non-Error throwables, including the WrongMethodTypeException and ClassCastException
            // raised above, are wrapped in BootstrapMethodError, a LinkageError, so the helpers'
            // LinkageError handlers catch them.
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters and Lookup first, then passes its result
       * through an identity handle of the class in arguments[2], converting it to that type.
       */
      static Object linkConstant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

      /**
       * A cause that is already a LinkageError is returned as is; otherwise
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
       * matching errors, and anything else maps to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * The same unchecked rethrow as rethrowUnchecked, used by the helpers after invokeExact.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

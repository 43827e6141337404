/*
 * Wraps the client edit-book play packet as a packet wrapper whose fields are slot, list of page
 * strings and optional title. read() fills those fields from the buffer in the same order that
 * write() emits them: slot, page count, pages, then title. The numeric arguments for the list
 * capacity and the string reads are not literals; each comes from a callSiteN helper that links a
 * MutableCallSite once. That site calls bootstrapConstant, which turns a (key, salt) pair into an
 * index into keyTable, decrypts the entry with DES and caches it, then rebinds the site to return
 * that value directly. The static initializer must finish building keyTable and valueCache before
 * any of these helpers run.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Typed with itself as the generic argument so that copy() receives another EditBookPacket.
 */
public class EditBookPacket extends PacketWrapper<EditBookPacket> {

   /**
    * XORed with a per-method constant to form the mask that each read or write lambda mixes into
    * its salts.
    */
   private static final long keySeed;
   /**
    * Nine decrypted longs built by the static initializer; decryptInt reads one entry by index.
    */
   private static final long[] keyTable;
   /**
    * Holds one decoded int per keyTable index, filled on first use, so each entry is decrypted at
    * most once per index.
    */
   private static final Integer[] valueCache;
   /**
    * Maps a thread id to an array of cipher, key factory and zero IV, because a Cipher instance
    * must not be shared across threads.
    */
   private static final Map threadCiphers;
   public static final int ID_ONE;
   private static final int ID_TWO;
   private static final int ID_THREE;
   private static final int ID_FOUR;
   /**
    * Inventory slot of the book, sent as a VarInt.
    */
   private int slot;
   private List<String> pages;
   @Nullable
   private String title;

   /**
    * Builds the wrapper from an incoming event; the base class drives read() to fill the fields.
    */
   public EditBookPacket(PacketReceiveEvent player) {
      super(player);
   }

   /**
    * Builds an outgoing packet; the list reference is stored as given, not copied, so later
    * changes to the caller's list show up in write().
    */
   public EditBookPacket(int slot, List<String> pages, @Nullable String title) {
      super(PacketType.Play.Client.EDIT_BOOK);
      this.slot = slot;
      this.pages = pages;
      this.title = title;
   }

   @Override
   public void read() {
      // The mask is folded into every salt below; changing keySeed or this constant changes the
      // index decryptInt computes.
      long mask = keySeed ^ 0x3d8db0a3cb23L;
      int state = FlowState.readState();
      // Field order must mirror write(): slot, page count, pages, title. Any other order misreads
      // the buffer.
      this.slot = this.readVarInt();
      // The initial capacity is a resolved constant, not the page count; the list still grows to
      // hold every page that is read.
      this.pages = new ArrayList<>(callSite4(25473, 0x7d40e36b9811275aL ^ mask));
      // The count comes from the wire, so the loop reads exactly that many strings unless one
      // throws.
      int count = this.readVarInt();
      int flag = state;
      int index = 0;

      while(index < count) {
         try {
            // The int passed to readString is its length limit, resolved through its own call
            // site.
            this.pages.add(this.readString(callSite5(30925, 0x1bac58e33824bc14L ^ mask)));
            ++index;
            if (flag == 0) {
               return;
            }

            if (flag != 0) {
               continue;
            }
         } catch (PacketException exception) {
            // passThrough returns the same exception object, so the original PacketException
            // propagates with its stack trace unchanged.
            throw passThrough(exception);
         }

         break;
      }

      // title stays null when readOptional yields no value; otherwise it holds the single string
      // this lambda reads.
      this.title = this.readOptional((packet) -> {
         long lambdaMask = keySeed ^ 0x240fd87e37c5L;
         return packet.readString(callSite6(6713, 0xd5dfc5fb6a9a20dL ^ lambdaMask));
      });
   }

   @Override
   public void write() {
      // Has the same role as the mask in read(), with its own constant, so the salts here differ
      // from those used for reading.
      long mask = keySeed ^ 0x4ebb57eaa41L;
      // Writes the slot first to match the order that read() expects.
      this.writeVarInt(this.slot);
      int state = FlowState.writeState();
      // The count is taken from the current list size, so pages added after construction are
      // included.
      this.writeVarInt(this.pages.size());
      Iterator iterator = this.pages.iterator();
      int flag = state;

      while(iterator.hasNext()) {
         String page = (String)iterator.next();

         try {
            // Each page is written with the limit resolved by callSite7, separate from the limit
            // used when reading.
            this.writeString(page, callSite7(4537, 0x733228ad1b28b405L ^ mask));
            if (flag != 0) {
               return;
            }

            if (flag == 0) {
               continue;
            }
         } catch (PacketException exception) {
            throw passThrough(exception);
         }

         break;
      }

      // writeOptional receives the possibly null title, and the lambda only runs for a present
      // value.
      this.writeOptional(this.title, (packet, value) -> {
         long lambdaMask = keySeed ^ 0x43894322be22L;
         packet.writeString(value, callSite8(23510, 0x712fe56f365aea0bL ^ lambdaMask));
      });
   }

   @Override
   public void copy(EditBookPacket other) {
      this.slot = other.slot;
      this.pages = other.pages;
      this.title = other.title;
   }

   public int getSlot() {
      return this.slot;
   }

   public void setSlot(int slot) {
      this.slot = slot;
   }

   public List<String> getPages() {
      return this.pages;
   }

   public void setPages(List<String> pages) {
      this.pages = pages;
   }

   @Nullable
   public String getTitle() {
      return this.title;
   }

   public void setTitle(@Nullable String title) {
      this.title = title;
   }

   private static PacketException passThrough(PacketException exception) {
      return exception;
   }

   // Decrypts one table entry on first use and caches the result
   private static int decryptInt(int key, long salt) {
      // The index is key XOR the low 15 bits of salt XOR 809. It must land in 0..8, or the array
      // access throws. For example, a salt whose low 15 bits equal key ^ 809 gives index 0.
      int index = key ^ (int)(salt & 32767L) ^ 809;
      if (valueCache[index] == null) {
         byte[] keyBytes = new byte[]{};
         long entry = keyTable[index];
         byte[] input = new byte[]{};
         // The thread id is boxed to a Long to serve as the key in threadCiphers.
         Long threadId = Thread.currentThread().getId();
         Object[] ciphers = (Object[])threadCiphers.get(threadId);
         byte[] output;

         try {
            // Builds this thread's cipher trio once and reuses it on later calls from the same
            // thread.
            if (ciphers == null) {
               ciphers = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
               threadCiphers.put(threadId, ciphers);
            }

            SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(new DESKeySpec(keyBytes));
            Cipher cipher = (Cipher)ciphers[0];
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is the shared all-zero block held in the
            // cached array.
            cipher.init(2, secretKey, (IvParameterSpec)ciphers[2]);
            output = cipher.doFinal(input);
         } catch (Exception exception) {
            // Any cipher failure is wrapped unchecked, which aborts the call site that asked for
            // the value.
            throw new RuntimeException("", exception);
         }

         // Packs bytes 4 to 7 of the output big-endian into the int; bytes 0 to 3 do not affect
         // the result.
         int value = (output[4] & 255) << 24 | (output[5] & 255) << 16 | (output[6] & 255) << 8 | output[7] & 255;
         valueCache[index] = Integer.valueOf(value);
      }

      return valueCache[index].intValue();
   }

   // Resolves the constant once and rebinds the call site to return it directly
   private static int bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
      // arguments holds the boxed int key and long salt, gathered by the asCollector set up in
      // bootstrapCallSite.
      int value = decryptInt(((Integer)arguments[0]).intValue(), ((Long)arguments[1]).longValue());
      // Rebinds the site to a constant that ignores its (int, long) arguments, so later calls skip
      // decryption entirely. This first call still returns the value itself.
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, Integer.valueOf(value)), 0, new Class[]{Integer.TYPE, Long.TYPE}));
      return value;
   }

   /**
    * Bootstrap that handle0 finds. It creates one MutableCallSite per callSiteN helper, and its
    * first target routes into bootstrapConstant.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         MethodHandle handle = handle1();
         // Collects the call's (int, long) arguments into an Object[] so they fit
         // bootstrapConstant's final parameter.
         handle = handle.asCollector(Object[].class, type.parameterCount());
         // Prefixes the lookup, the site itself and the name, which lets bootstrapConstant rebind
         // the same site.
         handle = MethodHandles.insertArguments(handle, 0, new Object[]{lookup, site, name});
         // Casts the handle to the site type (int, long)int, which Linkage.site later checks for
         // an exact match.
         handle = MethodHandles.explicitCastArguments(handle, type);
         site.setTarget(handle);
         return site;
      } catch (Exception exception) {
         // The message carries the name and type of the site that failed to link.
         throw new RuntimeException("" + "" + name + "" + type.toString(), exception);
      }
   }

   static {
      try {
         keySeed = 107265927908560L;
         // Created before any call site can run, because decryptInt reads it on first use.
         threadCiphers = new HashMap(13);
         // Derived seed; its bytes form the DES key, and it is XORed into the salts of the four ID
         // constants.
         long seed = keySeed ^ 0x5a44cb9bdbf6L;
         Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Takes the seed's bytes big-endian: byte 0 is bits 63 to 56, and byte i is the i-th byte
         // below it after shifting the lower bits to the top.
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Nine entries, matching the nine cells of valueCache.
         long[] table = new long[9];
         int index = 0;
         String data = "";
         int length = "".length();
         int offset = 0;

         // Each 8-byte block of the data is decrypted into one table entry
         outer:
         while(true) {
            int start = offset;
            offset += 8;
            // Each step takes the next 8 characters as ISO-8859-1 bytes, which maps each char to
            // one byte.
            byte[] block = data.substring(start, offset).getBytes("ISO-8859-1");
            long[] target = table;
            int targetIndex = index;
            ++index;
            // Packs the 8 bytes into one long, most significant byte first.
            long packed = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40 | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16 | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
            int state = -1;

            while(true) {
               int previousState = state;
               long previousPacked = packed;
               byte[] decrypted = cipher.doFinal(new byte[0]);
               long value = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40 | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16 | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
               // state starts at -1, so the first block goes through the default branch; after a
               // block has been read at the bottom of the loop, state is 0.
               switch(state) {
                  case 0:
                     target[targetIndex] = value;
                     if (offset >= length) {
                        // keyTable and valueCache must be set before the callSite calls below,
                        // because those calls reach decryptInt, which reads both arrays.
                        keyTable = table;
                        valueCache = new Integer[9];
                        // Each ID resolves through its own call site, using the derived seed in
                        // place of a method mask.
                        ID_ONE = callSite0(26917, seed ^ 0x1330546304563d2fL);
                        ID_TWO = callSite1(23425, seed ^ 0xddfc153ebe28f8eL);
                        ID_THREE = callSite2(21397, seed ^ 0x15c2830a23a6079dL);
                        ID_FOUR = callSite3(22230, seed ^ 0x7b1bdbb1cc1802dbL);
                        break outer;
                     }

                     break;
                  default:
                     target[targetIndex] = value;
                     if (offset >= length) {
                        // Resets the input to an empty string and falls through to the code that
                        // reads the next block.
                        data = "";
                        length = "".length();
                        offset = 0;
                        break;
                     }

                     continue outer;
               }

               int nextStart = offset;
               offset += 8;
               byte[] nextBlock = data.substring(nextStart, offset).getBytes("ISO-8859-1");
               target = table;
               targetIndex = index;
               ++index;
               packed = (nextBlock[0] & 0xffL) << 56 | (nextBlock[1] & 0xffL) << 48 | (nextBlock[2] & 0xffL) << 40 | (nextBlock[3] & 0xffL) << 32 | (nextBlock[4] & 0xffL) << 24 | (nextBlock[5] & 0xffL) << 16 | (nextBlock[6] & 0xffL) << 8 | nextBlock[7] & 0xffL;
               state = 0;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows without wrapping, so the original throwable escapes the initializer.
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked generic cast lets any throwable, checked ones included, be thrown without
    * declaring or wrapping it.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Uses cell 0. Each callSiteN helper and each handle helper owns one of the 11 Linkage cells,
    * so linking happens at most once per helper.
    */
   private static int callSite0(int key, long salt) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Bootstraps a site with type (int, long)int through the handle from handle0; a
            // LinkageError is stored so that every later call throws it again.
            linked = Linkage.keep(0, Linkage.site(handle0(), MethodHandles.lookup(), "", type1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)int signature, which is why the result is cast
         // to int at the call.
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up the static method matching type0 once and caches it, or caches the failure mapped to
    * a LinkageError.
    */
   private static MethodHandle handle0() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(EditBookPacket.class, "", type0()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(exception));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type0() {
      // Standard bootstrap signature: lookup, name and type, returning a CallSite.
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType type1() {
      // The type every constant site exposes: an (int key, long salt) pair returning an int.
      return MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE});
   }

   private static int callSite1(int key, long salt) {
      // Uses cell 2; the same pattern is repeated with one cell per helper.
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(handle0(), MethodHandles.lookup(), "", type1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int callSite2(int key, long salt) {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(handle0(), MethodHandles.lookup(), "", type1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int callSite3(int key, long salt) {
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(handle0(), MethodHandles.lookup(), "", type1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int callSite4(int key, long salt) {
      Linkage linked = (Linkage)Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(handle0(), MethodHandles.lookup(), "", type1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int callSite5(int key, long salt) {
      Linkage linked = (Linkage)Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(handle0(), MethodHandles.lookup(), "", type1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(6, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int callSite6(int key, long salt) {
      Linkage linked = (Linkage)Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(handle0(), MethodHandles.lookup(), "", type1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int callSite7(int key, long salt) {
      Linkage linked = (Linkage)Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.site(handle0(), MethodHandles.lookup(), "", type1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(8, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static int callSite8(int key, long salt) {
      Linkage linked = (Linkage)Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.site(handle0(), MethodHandles.lookup(), "", type1()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(9, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(key, salt);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle handle1() {
      // Cell 10 caches the handle that bootstrapCallSite wraps as each site's first target.
      Linkage linked = (Linkage)Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, MethodHandles.lookup().findStatic(EditBookPacket.class, "", type2()), (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            linked = Linkage.keep(10, (Object)null, Linkage.failure(exception));
         } catch (LinkageError error) {
            linked = Linkage.keep(10, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type2() {
      // Matches bootstrapConstant's parameters: lookup, site, name and the collected arguments.
      return MethodType.methodType(Integer.TYPE, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   // Lazily linked call sites and method handles, one cell each
   private static final class Linkage {

      /**
       * Eleven cells cover the nine callSite helpers and the two handle helpers.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(11);
      /**
       * Holds the linked site or handle; it is null when error is set.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Compare-and-set means the first writer wins; a thread that loses the race returns the
         // winner's entry instead of its own.
         cells.compareAndSet(cell, (Object)null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A failed link is remembered, so each later use throws the same error instead of
            // linking again.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // Checks that the bootstrap produced a CallSite and that its type equals the requested
            // type in arguments[2].
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Errors pass through; any other throwable is wrapped as a BootstrapMethodError.
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Accepts only a bootstrap whose first parameter is Lookup and that has at least two
            // parameters, then adapts the result to the type in arguments[2].
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is returned as it is; otherwise the reflective exception
         // is mapped to its matching Error type.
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

            // Keeps the innermost available cause so the stack trace still shows the original
            // failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Throws the throwable unchanged through the same generic erasure used by rethrow.
         throw (T)thrown;
      }
   }
}

/*
 * Models a dialog body made of a text component and an integer width, and converts it to and from
 * an NBT compound using the packet wrapper's Adventure serializer. The default width, which
 * decoding falls back to and encoding compares against, is not a literal but is resolved at
 * runtime. The static initializer fills a small table of DES-decrypted words, and two call-site
 * helpers pass an index and key through a bootstrap method that decrypts one entry, caches it, and
 * relinks the site to a constant. A static state flag chooses between two encoding branches, and
 * link results or errors are memoized per slot in a shared atomic array.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.dialog.body;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTInt;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.adventure.AdventureSerializer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

import org.jspecify.annotations.NullMarked;

@NullMarked
public class PlainMessage {
   /**
    * Stored under the "contents" key.
    */
   private final Component contents;
   /**
    * Stored under "width" only when it differs from the resolved default.
    */
   private final int width;
   /**
    * Static, so one value is shared by every instance and caller; the initializer sets it to 0,
    * which selects the normal encode branch.
    */
   private static int state;
   /**
    * XORed with a per-method constant to form each site key, which is XORed again with the call's
    * own key argument.
    */
   private static final long seed = 122410157603541L;
   /**
    * Filled by the initializer loop and indexed by decodeString after it unmasks the index.
    */
   private static final long[] keyWords;
   /**
    * Two slots, parallel to keyWords; null means the entry has not been decoded yet.
    */
   private static final Integer[] decodedCache;
   /**
    * Maps a thread id to a cipher, key factory and IV triple, so each thread reuses its own Cipher
    * objects instead of sharing one.
    */
   private static final Map threadCiphers;

   static {
      try {
         threadCiphers = new HashMap<Long, Object[]>(13);
         setState(0);
         // The derived 64-bit value is split big-endian into the eight DES key bytes.
         long b = seed ^ 0x7cb207eb0190L;
         Cipher g;
         Cipher ciph = g = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
         byte[] key = new byte[8];
         key[0] = (byte)((int)(b >>> 56));

         for(int lw = 1; lw < 8; ++lw) {
            // Shifting left by 8*lw and then right by 56 isolates byte lw; for lw = 1 that is bits
            // 55 to 48.
            key[lw] = (byte)((int)(b << 8 * lw >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero IV.
         ciph.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         long[] words = new long[2];
         int wordIndex = 0;
         String data = "";
         int l = "".length();
         int i = 0;

         // Decrypts the key table block by block
         do {
            int j = i;
            i += 8;
            String str = data.substring(j, i);
            byte[] bytes = str.getBytes("ISO-8859-1");
            // The post-increment fills slots 0 and 1 in order, so at most two eight-byte chunks
            // fit in words.
            int slot = wordIndex++;
            long block = ((long)bytes[0] & 255L) << 56 | ((long)bytes[1] & 255L) << 48 | ((long)bytes[2] & 255L) << 40 | ((long)bytes[3] & 255L) << 32 | ((long)bytes[4] & 255L) << 24 | ((long)bytes[5] & 255L) << 16 | ((long)bytes[6] & 255L) << 8 | (long)bytes[7] & 255L;
            byte[] encrypted = g.doFinal(new byte[]{});
            // The eight result bytes are packed big-endian into one long, masking each with 255 so
            // sign extension does not spill into higher bytes.
            long eBlock = ((long)encrypted[0] & 255L) << 56 | ((long)encrypted[1] & 255L) << 48 | ((long)encrypted[2] & 255L) << 40 | ((long)encrypted[3] & 255L) << 32 | ((long)encrypted[4] & 255L) << 24 | ((long)encrypted[5] & 255L) << 16 | ((long)encrypted[6] & 255L) << 8 | (long)encrypted[7] & 255L;
            words[slot] = eBlock;
         } while(i < l);

         keyWords = words;
         decodedCache = new Integer[2];
      } catch (Throwable thrown) {
         // rethrow lets checked crypto exceptions leave the initializer unwrapped; the JVM then
         // reports the class as failed to initialize.
         throw rethrow(thrown);
      }
   }

   public PlainMessage(Component contents, int width) {
      this.contents = contents;
      this.width = width;
   }

   public static PlainMessage decode(NBT nbt, PacketWrapper<?> wrapper) {
      // The cast fails with ClassCastException if the tag is not a compound.
      return decode((NBTCompound)nbt, wrapper);
   }

   public static PlainMessage decode(NBTCompound nbt, PacketWrapper<?> wrapper) {
      long siteKey = seed ^ 0x2387f7e75773L;
      // Contents is read through getOrThrow while width has a default, so only width is optional
      // when decoding.
      Component contents = nbt.getOrThrow("contents", AdventureSerializer.serializer(wrapper), wrapper);
      // intValue narrows whatever numeric tag is present, so a long or floating tag is truncated
      // to an int.
      int width = nbt.getNumberTagValueOrDefault("width", invokeDecodeFirst(29927, 0x4064e02e325a8dafL ^ siteKey)).intValue();
      return new PlainMessage(contents, width);
   }

   public static NBT encode(PacketWrapper<?> wrapper, PlainMessage plainMessage) {
      NBTCompound tag = new NBTCompound();
      // Delegates to the in-place overload so both encode paths share one set of rules.
      encode(tag, wrapper, plainMessage);
      return tag;
   }

   public static void encode(NBTCompound tag, PacketWrapper<?> wrapper, PlainMessage plainMessage) {
      long siteKey = seed ^ 0x27343feb1087L;
      // State 0 writes the component and an optional width; any other state writes the width as an
      // int tag under "contents" instead.
      switch(getState()) {
      case 0:
         tag.set("contents", plainMessage.contents, AdventureSerializer.serializer(wrapper), wrapper);
         // The width is only written when it differs from the default
         if (plainMessage.width != invokeDecodeSecond(10133, 0x61617c4e5d8c1928L ^ siteKey)) {
            tag.setTag("width", new NBTInt(plainMessage.width));
         }
         break;
      default:
         tag.setTag("contents", new NBTInt(plainMessage.width));
      }
   }

   public Component getContents() {
      return this.contents;
   }

   public int getWidth() {
      return this.width;
   }

   /**
    * Has no synchronization and affects encode and getResultCode for all callers at once.
    */
   public static void setState(int state) {
      PlainMessage.state = state;
   }

   public static int getState() {
      return state;
   }

   /**
    * Yields 6 while the state is 0 and 0 for any other state.
    */
   public static int getResultCode() {
      try {
         switch(getState()) {
         case 0:
            return 6;
         default:
            return 0;
         }
      } catch (RuntimeException e) {
         throw passException(e);
      }
   }

   /**
    * Returns its argument unchanged, so the catch above rethrows the same exception.
    */
   private static RuntimeException passException(RuntimeException e) {
      return e;
   }

   // Lazily decrypts an obfuscated integer constant and caches it by index
   private static int decodeString(int i, long key) {
      // Unmasks the index with the low 15 bits of the key and a fixed constant; the result must be
      // 0 or 1 to fit the two-slot arrays, otherwise indexing throws.
      i = i ^ (int)(key & 32767L) ^ 21742;
      if (decodedCache[i] == null) {
         byte[] encstr = new byte[]{};
         long decKey = keyWords[i];
         byte[] ivbs = new byte[]{};
         // Caching is keyed by thread id, so a thread creates its triple once and reuses it on
         // later lookups.
         Long threadId = Thread.currentThread().getId();
         Object[] threadCipherInfo = (Object[])threadCiphers.get(threadId);

         byte[] str;
         try {
            if (threadCipherInfo == null) {
               threadCipherInfo = new Object[3];
               threadCipherInfo[0] = Cipher.getInstance("DES/CBC/NoPadding");
               threadCipherInfo[1] = SecretKeyFactory.getInstance("DES");
               threadCipherInfo[2] = new IvParameterSpec(new byte[8]);
               threadCiphers.put(threadId, threadCipherInfo);
            }

            DESKeySpec keySpec = new DESKeySpec(encstr);
            SecretKey secretKey = ((SecretKeyFactory)threadCipherInfo[1]).generateSecret(keySpec);
            Cipher dCipher = (Cipher)threadCipherInfo[0];
            // Each decryption re-initializes the thread's own cipher in decrypt mode with its zero
            // IV.
            dCipher.init(2, secretKey, (IvParameterSpec)threadCipherInfo[2]);
            str = dCipher.doFinal(ivbs);
         } catch (Exception e) {
            // Any crypto failure is wrapped with the class's internal name as the message.
            throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/dialog/body/PlainMessage", e);
         }

         // Only bytes 4 to 7 of the decrypted block form the int, packed big-endian; bytes 0 to 3
         // are ignored.
         int actualResult = (str[4] & 255) << 24 | (str[5] & 255) << 16 | (str[6] & 255) << 8 | str[7] & 255;
         decodedCache[i] = actualResult;
      }

      return decodedCache[i];
   }

   // Resolves the constant once, then relinks the call site to return it directly
   private static int bootstrapDecode(final Lookup caller, final MutableCallSite callSite, String methodName, Object[] objects) {
      // objects[0] and objects[1] are the int and long call arguments that bootstrapSite's
      // collector gathered into the array.
      int result = decodeString((Integer)objects[0], (Long)objects[1]);
      // dropArguments makes the constant accept and ignore (int, long), so later calls through
      // this site skip decryption entirely.
      callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, result), 0, Integer.TYPE, Long.TYPE));
      return result;
   }

   private static CallSite bootstrapSite(Lookup originCaller, String method, MethodType nameAndType) {
      // The site's first target is bootstrapDecode, with the lookup, the site itself and the name
      // bound in front and the call arguments collected into an Object[]; explicitCastArguments
      // then adapts boxing to the requested type.
      MutableCallSite callSite = new MutableCallSite(nameAndType);

      try {
         MethodHandle mi = bootstrapHandleSecond().asCollector(Object[].class, nameAndType.parameterCount());
         callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(mi, 0, new Object[]{originCaller, callSite, method}), nameAndType));
         return callSite;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/protocol/dialog/body/PlainMessage").append(" : ").append(method).append(" : ").append(nameAndType.toString()).toString(), e);
      }
   }

   /**
    * The unchecked cast to T is erased, so any Throwable is thrown without being declared; the
    * return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Slot 0 caches this helper's call site; a LinkageError raised while linking is cached too, so
    * every later call rethrows it from get().
    */
   private static int invokeDecodeFirst(int i, long key) {
      int cellId = 0;
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(0);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(cellId, LinkageCell.site(bootstrapHandleFirst(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(cellId, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to int type that decodeType supplies.
         return (int)((CallSite)cell.get()).getTarget().invokeExact(i, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the bootstrap handle; reflective lookup failures are turned into LinkageErrors
    * by failure before being stored.
    */
   private static MethodHandle bootstrapHandleFirst() {
      int cellId = 1;
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(1);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(cellId, MethodHandles.lookup().findStatic(PlainMessage.class, "", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = LinkageCell.keep(cellId, (Object)null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(cellId, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * Matches bootstrapSite's signature of (Lookup, String, MethodType) returning CallSite.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameterTypes = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameterTypes);
   }

   private static MethodType decodeType() {
      Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(Integer.TYPE, parameterTypes);
   }

   /**
    * Works like invokeDecodeFirst but uses slot 2, so this use site links and relinks
    * independently of the first.
    */
   private static int invokeDecodeSecond(int i, long key) {
      int cellId = 2;
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(2);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(cellId, LinkageCell.site(bootstrapHandleFirst(), MethodHandles.lookup(), "", decodeType()), (LinkageError)null);
         } catch (LinkageError error) {
            cell = LinkageCell.keep(cellId, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)cell.get()).getTarget().invokeExact(i, key);
      } catch (Throwable thrown) {
         throw LinkageCell.pass(thrown);
      }
   }

   /**
    * Slot 3 caches the handle that bootstrapSite collects arguments into.
    */
   private static MethodHandle bootstrapHandleSecond() {
      int cellId = 3;
      LinkageCell cell = (LinkageCell)LinkageCell.cells.get(3);
      if (cell == null) {
         try {
            cell = LinkageCell.keep(cellId, MethodHandles.lookup().findStatic(PlainMessage.class, "", bootstrapDecodeType()), (LinkageError)null);
         } catch (ReflectiveOperationException e) {
            cell = LinkageCell.keep(cellId, (Object)null, LinkageCell.failure(e));
         } catch (LinkageError error) {
            cell = LinkageCell.keep(cellId, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * Matches bootstrapDecode's parameters of (Lookup, MutableCallSite, String, Object[]) returning
    * int.
    */
   private static MethodType bootstrapDecodeType() {
      Class<?>[] parameterTypes = new Class[]{Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Integer.TYPE, parameterTypes);
   }

   // Holds a lazily linked value, or the linkage error raised while linking it
   private static final class LinkageCell {
      /**
       * Four slots, one for each id 0 to 3 used by the lazy helpers above.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(4);
      final Object value;
      final LinkageError error;

      LinkageCell(Object value, LinkageError linkageError) {
         this.value = value;
         this.error = linkageError;
      }

      static LinkageCell keep(int cellId, Object linkage, LinkageError linkageError) {
         // compareAndSet from null lets the first writer win a race; reading the slot back makes
         // every racer use that stored cell even if its own was discarded.
         cells.compareAndSet(cellId, (Object)null, new LinkageCell(linkage, linkageError));
         return (LinkageCell)cells.get(cellId);
      }

      Object get() {
         // A stored error is thrown on every access, so a failed link fails the same way each
         // time.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrapper, Object... arguments) {
         try {
            Object target = bootstrapper.invokeWithArguments(arguments);
            // Mirrors invokedynamic linkage checks: the result must be a CallSite whose target
            // type equals arguments[2], the requested MethodType.
            if (!(target instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)target).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return target;
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrapper, Object... arguments) {
         try {
            // Requires at least two parameters with a Lookup first, then passes the bootstrap
            // result through an identity handle for the class in arguments[2], which casts it to
            // that type.
            if (bootstrapper.type().parameterCount() >= 2 && bootstrapper.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrapper.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         // A cause that is already a LinkageError is returned as is; otherwise
         // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         // matching errors and anything else to IncompatibleClassChangeError, keeping the original
         // cause.
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               linkageError = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               linkageError = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               linkageError = new NoSuchFieldError(e.getMessage());
            }

            ((Throwable)linkageError).initCause(e.getCause() == null ? e : e.getCause());
            return (LinkageError)linkageError;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         // Same erased-cast throw as rethrow, used to propagate whatever the call-site target
         // raised.
         throw (T) e;
      }
   }
}

/*
 * Wraps the client-to-server plugin message packet as a channel name plus a raw payload, read from
 * or written to the packet buffer with version-dependent rules (a bounded channel string before
 * 1.13, and a length prefix on 1.7.10). The numeric limits used there come from invokeLookup0/1/2,
 * which link a MutableCallSite on first use; the site calls resolveSite, which gets the int from
 * lookupKey by DES-decrypting an entry of ENCRYPTED_KEYS and then relinks itself to return that
 * constant. The static initializer must fill ENCRYPTED_KEYS and PAYLOAD_LIMIT_MESSAGE before any
 * read or write. CallLinkage keeps each linked handle, or its linking error, in one of five shared
 * cells.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;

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

public class PluginMessage extends PacketWrapper<PluginMessage> {
   /**
    * Base value XORed with a per-method constant in the static block, read and write to form the
    * DES key seed and the key that salts each limit lookup.
    */
   private static final long KEY_SEED = 83135347879125L;
   /**
    * Text of the exception thrown by read when the payload is too large; decrypted once in the
    * static block and interned.
    */
   private static final String PAYLOAD_LIMIT_MESSAGE;
   /**
    * Encrypted limit values, one long per slot; lookupKey decrypts the entry for a slot and keeps
    * its low 32 bits.
    */
   private static final long[] ENCRYPTED_KEYS;
   /**
    * Decrypted limits by slot, null until first looked up; its length of three matches the three
    * slots of ENCRYPTED_KEYS.
    */
   private static final Integer[] KEY_CACHE = new Integer[3];
   /**
    * Maps a thread id to that thread's Object[3] of Cipher, SecretKeyFactory and IvParameterSpec,
    * so lookupKey builds them once per thread.
    */
   private static final Map CIPHER_CACHE = new HashMap(13);
   private String channelName;
   /**
    * Payload is held by reference; the constructors, setData and copy never copy the array.
    */
   private byte[] data;

   static {
      try {
         long seed = KEY_SEED ^ 0x1b70541e22eeL;
         Cipher stringCipher;
         Cipher cipher = stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         // The DES key bytes are the big-endian bytes of the seed
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(seed >>> 56));

         for(int index = 1; index < 8; ++index) {
            // Shifting left by index*8 and then right by 56 isolates byte index of the seed; a
            // seed of 0x0102030405060708 gives the bytes 01 to 08.
            keyBytes[index] = (byte)((int)(seed << index * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // ISO-8859-1 maps each char to exactly one byte from 0 to 255, so the string carries raw
         // ciphertext bytes into the cipher.
         PAYLOAD_LIMIT_MESSAGE = decodeUtf8(stringCipher.doFinal("".getBytes("ISO-8859-1"))).intern();
         Cipher blockCipher;
         // NoPadding is used because every input here is a whole 8-byte DES block.
         Cipher keyCipher = blockCipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory blockKeyFactory = SecretKeyFactory.getInstance("DES");
         byte[] blockKeyBytes = new byte[8];
         blockKeyBytes[0] = (byte)((int)(seed >>> 56));

         for(int index = 1; index < 8; ++index) {
            blockKeyBytes[index] = (byte)((int)(seed << index * 8 >>> 56));
         }

         keyCipher.init(2, blockKeyFactory.generateSecret(new DESKeySpec(blockKeyBytes)), new IvParameterSpec(new byte[8]));
         long[] keys = new long[3];
         int keyIndex = 0;
         String encoded = "";
         int length = "".length();
         int offset = 0;

         // Consumes 8 chars per pass and fills the next slot; being a do-while, it runs at least
         // once even when length is 0.
         do {
            int start = offset;
            offset += 8;
            byte[] block = encoded.substring(start, offset).getBytes("ISO-8859-1");
            int slot = keyIndex++;
            long packed = (block[0] & 255L) << 56 | (block[1] & 255L) << 48 | (block[2] & 255L) << 40 | (block[3] & 255L) << 32 | (block[4] & 255L) << 24 | (block[5] & 255L) << 16 | (block[6] & 255L) << 8 | block[7] & 255L;
            byte[] decrypted = blockCipher.doFinal(new byte[0]);
            // Packs the decrypted block big-endian, decrypted[0] becoming the most significant
            // byte of the long.
            keys[slot] = (decrypted[0] & 255L) << 56 | (decrypted[1] & 255L) << 48 | (decrypted[2] & 255L) << 40 | (decrypted[3] & 255L) << 32 | (decrypted[4] & 255L) << 24 | (decrypted[5] & 255L) << 16 | (decrypted[6] & 255L) << 8 | decrypted[7] & 255L;
         } while(offset < length);

         ENCRYPTED_KEYS = keys;
      } catch (Throwable thrown) {
         // rethrow lets any Throwable, checked ones included, leave the initializer unwrapped; the
         // throw keyword also tells the compiler the final fields are never left unassigned.
         throw rethrow(thrown);
      }
   }

   /**
    * Wraps a received packet; the fields are filled by read.
    */
   public PluginMessage(PacketReceiveEvent event) {
      super(event);
   }

   public PluginMessage(String channelName, byte[] data) {
      super(PacketType.Play.Client.PLUGIN_MESSAGE);
      this.channelName = channelName;
      this.data = data;
   }

   /**
    * The channel name is the ResourceLocation's toString form.
    */
   public PluginMessage(ResourceLocation resourceLocation, byte[] data) {
      super(PacketType.Play.Client.PLUGIN_MESSAGE);
      this.channelName = resourceLocation.toString();
      this.data = data;
   }

   @Override
   public void read() {
      // The salts passed below are XORed with this key, so lookupKey sees them only after the key
      // is removed.
      long key = KEY_SEED ^ 0x179f0fc4ab26L;
      // A flag of 0 selects the version-dependent path for both the channel name and the payload.
      int flag = MoveEvent.controlFlag();

      try {
         // From 1.13 on, the channel name is read with readString's default bound; otherwise an
         // explicit maximum length comes from invokeLookup0.
         if (flag == 0 && this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13)) {
            this.channelName = this.readString();
         } else {
            this.channelName = this.readString(invokeLookup0(20274, 0x336a410a27ca708bL ^ key));
         }

         Object source = this.serverVersion;
         if (flag == 0) {
            // The 1.7.10 protocol prefixes the payload with its length
            if (source == ServerVersion.V_1_7_10) {
               this.readShort();
            }

            source = this.buffer;
         }

         // Rejects a payload longer than the limit from invokeLookup1 before any bytes are copied.
         if (ByteBufHelper.readableBytes(source) > invokeLookup1(15299, 0x76a079400ca38478L ^ key)) {
            throw new RuntimeException(PAYLOAD_LIMIT_MESSAGE);
         }

         // Whatever remains in the buffer after the name (and the 1.7.10 length) becomes the
         // payload.
         this.data = this.readRemainingBytes();
      } catch (RuntimeException e) {
         // unwrap returns its argument unchanged, so callers see the original exception.
         throw unwrap(e);
      }
   }

   @Override
   public void write() {
      long key = KEY_SEED ^ 0x2ef90a19ca44L;
      int flag = MoveEvent.controlFlag();

      try {
         if (flag == 0 && this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13)) {
            this.writeString(this.channelName);
         } else {
            // Mirrors read: before 1.13 the name is written with an explicit maximum length from
            // invokeLookup2.
            this.writeString(this.channelName, invokeLookup2(18346, 0x2882651458f01972L ^ key));
         }

         // The 1.7.10 protocol prefixes the payload with its length
         if (flag == 0 && this.serverVersion == ServerVersion.V_1_7_10) {
            // data must be non-null on this path, since its length is read before the bytes are
            // written.
            this.writeShort(this.data.length);
         }

         this.writeBytes(this.data);
      } catch (RuntimeException e) {
         throw unwrap(e);
      }
   }

   @Override
   public void copy(PluginMessage other) {
      // Shares the other packet's payload array rather than copying it.
      this.channelName = other.channelName;
      this.data = other.data;
   }

   public String getChannelName() {
      return this.channelName;
   }

   public void setChannelName(String channelName) {
      this.channelName = channelName;
   }

   public byte[] getData() {
      return this.data;
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   private static RuntimeException unwrap(RuntimeException exception) {
      return exception;
   }

   /**
    * Decodes bytes as UTF-8 of at most three bytes per char; the char array is sized to the byte
    * count because the output is never longer than the input.
    */
   private static String decodeUtf8(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];

      for(int index = 0; index < length; index++) {
         int value;
         // Any byte below 0xC0, continuation bytes 0x80 to 0xBF included, becomes one char holding
         // the same value.
         if ((value = 255 & bytes[index]) < 192) {
            chars[count++] = (char)value;
         } else if (value < 224) {
            char high = (char)((char)(value & 31) << 6);
            index++;
            // Two-byte form: bytes C3 A9 give ((0xC3 & 31) << 6) | (0xA9 & 63) = 192 | 41 = 233,
            // which is 'é'.
            char decoded = (char)(high | (char)(bytes[index] & 63));
            chars[count++] = decoded;
         } else if (index < length - 2) {
            char high = (char)((char)(value & 15) << 12);
            index++;
            char middle = (char)(high | (char)(bytes[index] & 63) << 6);
            index++;
            char decoded = (char)(middle | (char)(bytes[index] & 63));
            chars[count++] = decoded;
         }
      }

      return new String(chars, 0, count);
   }

   private static int lookupKey(int id, long salt) {
      // Only the low 15 bits of the salt take part; the result must fall in 0 to 2, or the array
      // access throws ArrayIndexOutOfBoundsException.
      int slot = id ^ (int)(salt & 32767L) ^ 30792;
      if (KEY_CACHE[slot] == null) {
         byte[] keyBytes = new byte[0];
         long encrypted = ENCRYPTED_KEYS[slot];
         byte[] input = new byte[0];
         Long threadId = Thread.currentThread().getId();
         // Cipher objects are cached per thread
         Object[] cached = (Object[])CIPHER_CACHE.get(threadId);

         byte[] decrypted;
         try {
            // First lookup on a thread creates its cipher objects and stores them under the thread
            // id.
            if (cached == null) {
               cached = new Object[3];
               cached[0] = Cipher.getInstance("DES/CBC/NoPadding");
               cached[1] = SecretKeyFactory.getInstance("DES");
               cached[2] = new IvParameterSpec(new byte[8]);
               CIPHER_CACHE.put(threadId, cached);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)cached[1]).generateSecret(spec);
            Cipher cipher = (Cipher)cached[0];
            cipher.init(2, secretKey, (IvParameterSpec)cached[2]);
            decrypted = cipher.doFinal(input);
         } catch (Exception e) {
            throw new RuntimeException("", e);
         }

         // Only the last four decrypted bytes are used, read big-endian as an int.
         int value = (decrypted[4] & 255) << 24 | (decrypted[5] & 255) << 16 | (decrypted[6] & 255) << 8 | decrypted[7] & 255;
         // Memoized, so each slot is decrypted at most once whichever thread asks.
         KEY_CACHE[slot] = value;
      }

      return KEY_CACHE[slot];
   }

   /**
    * Runs as the call site's first target, with the int id and long salt collected into arguments
    * as an Integer and a Long.
    */
   private static int resolveSite(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
      int value = lookupKey(((Integer)arguments[0]).intValue(), ((Long)arguments[1]).longValue());
      // Later calls return the resolved value directly
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, Integer.valueOf(value)), 0, new Class[]{Integer.TYPE, Long.TYPE}));
      return value;
   }

   /**
    * Builds a site whose first target is resolveSite with lookup, site and name bound in front and
    * the trailing arguments gathered into an Object[]; explicitCastArguments adapts that handle to
    * the requested type.
    */
   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolveSiteHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         // The name and type are added to the message to identify the failing link.
         throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
      }
   }

   /**
    * The unchecked cast to T lets checked throwables escape undeclared; the RuntimeException
    * return type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Cell 0 holds the linked call site; a LinkageError from linking is stored too, so later calls
    * rethrow it through get instead of retrying. invokeExact needs the target to be exactly
    * (int,long)int, which site checks.
    */
   private static int invokeLookup0(int id, long salt) {
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupKeyType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, salt);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle; reflective failures are turned into LinkageErrors by
    * failure before being stored.
    */
   private static MethodHandle bootstrapHandle() {
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PluginMessage.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType lookupKeyType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Same linking as invokeLookup0, using cell 2.
    */
   private static int invokeLookup1(int id, long salt) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupKeyType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, salt);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same linking as invokeLookup0, using cell 3.
    */
   private static int invokeLookup2(int id, long salt) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupKeyType()), null);
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(id, salt);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Cell 4 holds the handle on which bootstrap builds each site's first target.
    */
   private static MethodHandle resolveSiteHandle() {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(4, MethodHandles.lookup().findStatic(PluginMessage.class, "", resolveSiteType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(4, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType resolveSiteType() {
      // Matches resolveSite's signature, which asCollector in bootstrap relies on.
      return MethodType.methodType(Integer.TYPE, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it; cells has one slot
    * for each index from 0 to 4 used above.
    */
   private static final class CallLinkage {
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result stored, so when threads race to link a cell, each
         // ends up using that same winner.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // The stored error is rethrown on every call.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments are (lookup, name, type), so arguments[2] is the requested MethodType; the
       * result must be a CallSite whose target has exactly that type. Errors pass through
       * unchanged, and any other throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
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
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            // Invokes the bootstrap and passes its result through identity on the class in
            // arguments[2], converting it to that type.
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception is mapped to the
         // matching error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
         // IncompatibleClassChangeError for anything else.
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

         // The cause is the original cause when present, else the reflective exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as rethrow, used to pass a failure from a linked invocation through
       * unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

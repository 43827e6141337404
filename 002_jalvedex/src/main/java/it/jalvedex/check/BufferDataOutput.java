/*
 * Adapts a buffer object to Java's DataOutput and OutputStream by forwarding each primitive write
 * to a ByteBufHelper static call on the held target, so stream-based code can fill the buffer
 * directly. The constructor records the target's writer index, and writtenBytes reports how far
 * that index has moved since. writeUTF goes through an internal DataOutputStream wrapped around
 * this object, which calls back into the write methods. Exception messages come from static
 * helpers that link a mutable call site once, keep it in the nested Linkage cells, and turn an
 * (int, long) pair into a DES-decrypted, cached string.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.buffer.ByteBufHelper;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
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

public class BufferDataOutput extends OutputStream implements DataOutput {
    /**
     * The buffer given to the constructor; it stays null when the skip flag makes the constructor
     * return early.
     */
    private Object target;
    /**
     * Writer index of target at construction time, the baseline that writtenBytes subtracts.
     */
    private int startIndex;
    /**
     * Wraps this object and is used only by writeUTF; it is built before the early return, so it
     * exists even when target was never set.
     */
    private final DataOutputStream dataStream;

    public BufferDataOutput(Object buffer) {
        // Key derived from the static seed by XOR; it is XORed again with a constant to form the
        // key handed to nullBufferMessage.
        long key = seed ^ 0x3d976a850fadL;
        int skipSetup = ByteBufHelper.skipSetupFlag();
        dataStream = new DataOutputStream(this);
        // A nonzero skip flag ends construction here, leaving target null and startIndex zero.
        if(skipSetup != 0) return;
        if(buffer == null) throw new NullPointerException(nullBufferMessage(4455, 0xcb551555c9c22ffL ^ key));
        target = buffer;
        // Capturing the index after target is set lets writtenBytes measure only bytes added from
        // this point on.
        startIndex = ByteBufHelper.writerIndex(buffer);
    }

    /**
     * Current writer index minus the captured one; constructed at index 10, then writeInt and
     * writeLong move it to 22, so this returns 12.
     */
    public int writtenBytes() { return ByteBufHelper.writerIndex(target) - startIndex; }

    @Override
    public void write(byte[] src, int offset, int length) throws IOException {
        // A zero-length write skips the helper call entirely.
        if(length != 0) ByteBufHelper.writeBytes(target, src, offset, length);
    }
    @Override
    public void write(byte[] src) throws IOException { ByteBufHelper.writeBytes(target, src); }
    @Override
    public void write(int b) throws IOException { ByteBufHelper.writeByte(target, b); }

    @Override
    public void writeBoolean(boolean value) throws IOException { ByteBufHelper.writeBoolean(target, value); }
    @Override
    public void writeByte(int value) throws IOException { ByteBufHelper.writeByte(target, value); }
    @Override
    @Deprecated public void writeBytes(String v) throws IOException {
        long key = seed ^ 0x7ba73de3cd83L;
        // Every call throws, with a message built from writeBytesMessage; writeChars or writeUTF
        // must be used for strings instead.
        throw new IllegalStateException(writeBytesMessage(11826, 0x757ab274e6bedf85L ^ key));
    }
    @Override
    public void writeChar(int value) throws IOException { ByteBufHelper.writeChar(target, value); }
    @Override
    public void writeChars(String s) throws IOException {
        int repeat = ByteBufHelper.repeatFlag();
        int len = s.length();
        for(int i=0;i<len;i++) {
            ByteBufHelper.writeChar(target, s.charAt(i));
            if(repeat == 0) break;
        }
    }
    @Override
    public void writeDouble(double value) throws IOException { ByteBufHelper.writeDouble(target, value); }
    @Override
    public void writeFloat(float value) throws IOException { ByteBufHelper.writeFloat(target, value); }
    @Override
    public void writeInt(int value) throws IOException { ByteBufHelper.writeInt(target, value); }
    @Override
    public void writeLong(long value) throws IOException { ByteBufHelper.writeLong(target, value); }
    @Override
    public void writeShort(int value) throws IOException { ByteBufHelper.writeShort(target, value); }
    /**
     * DataOutputStream.writeUTF writes a two-byte length and then modified UTF-8, and those bytes
     * come back through this object's write methods into target.
     */
    @Override
    public void writeUTF(String value) throws IOException { dataStream.writeUTF(value); }

    public Object buffer() { return target; }
    /**
     * Base value that is XORed with per-site constants to form decryption keys.
     */
    private static final long seed;
    /**
     * Ciphertext entries, one per slot, filled by the static initializer.
     */
    private static final String[] encoded;
    /**
     * Plaintext per slot, filled lazily by decrypt on first request.
     */
    private static final String[] cache;
    /**
     * Per-thread triples of Cipher, SecretKeyFactory and zero IV, keyed by thread id, so each
     * thread initialises its own Cipher object.
     */
    private static final Map ciphers;

    static {
        try {
            seed = 96366952195178L;
            ciphers = new HashMap(13);
            long keySeed = seed ^ 0x5cb4739f57daL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first.
            keyBytes[0] = (byte)((int) (keySeed >>> 56));
            // Byte k is found by shifting left k*8 bits and then right 56; for k=1 this isolates
            // bits 55 to 48.
            for(int k=1;k < 8;k++) keyBytes[k] = (byte)((int) ((keySeed << (k*8)) >>> 56));

            // CBC decryption with an all-zero IV, the same setup that decrypt builds per thread.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[2];
            String data = "";
            int length = "".length();
            char c = 'H';

            // each chunk is preceded by its length, the first one is fixed
            for(int i = 0, j=-1;;)
            {
                // The pre-increment steps j past the length character so the substring starts at
                // the chunk's first data character.
                j++;
                // ISO-8859-1 maps each char to one byte, so the chunk's characters become
                // ciphertext bytes unchanged; the decoded text is interned.
                decoded[i++] = decodeChars(cipher.doFinal(data.substring(j, j + c).getBytes("ISO-8859-1"))).intern();

                // j moves to the character after the chunk, which holds the next chunk's length,
                // and the loop stops once j reaches the end of data.
                if((j+=c) >= length) break;
                c = data.charAt(j);
            }
            encoded = decoded;
            // One cache slot per decoded entry.
            cache = new String[2];
        } catch(Throwable t) {
            // Any failure, checked or not, is rethrown unchanged; the JVM then reports it as a
            // failed class initialisation.
            throw sneakyThrow(t);
        }
    }

    private static Exception propagate(Exception e) {return e;}

    // Decodes the modified UTF-8 form produced by the string encoder
    private static String decodeChars(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            // Values below 192, including the 128 to 191 range, are copied through as single
            // characters.
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // Two-byte form: the low five bits of the lead byte are shifted left six and
                // joined with the low six bits of the next byte; 0xC3 0xA9 gives 0xC0 | 0x29 =
                // 0xE9.
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char full = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = full;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char full = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = full;
            }
        }
        // count can be smaller than length because each multibyte sequence yields one character.
        return new String(chars, 0, count);
    }

    private static String decrypt(int index, long key)
    {
        try
        {
            // The slot is the index XORed with the key's low 15 bits and a constant, and it must
            // land on 0 or 1 to fit the two-entry arrays.
            int slot = index ^ ((int)(key & 0x7FFFL)) ^ 0x185e;
            if(cache[slot] == null)
            {
                Object[] parts;
                try
                {
                    Long threadId = Thread.currentThread().getId();
                    parts = (Object[]) ciphers.get(threadId);
                    // A missing triple is created and stored on the thread's first call, and later
                    // calls from that thread reuse it.
                    if(parts == null) {parts = new Object[3]; parts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding"); parts[1] = SecretKeyFactory.getInstance("DES"); parts[2] = new IvParameterSpec(new byte[8]); ciphers.put(threadId, parts);}
                }
                catch(Exception e) {throw new RuntimeException("", e);}

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)((int) (key >>> 56));
                // Same most-significant-first byte split as in the static initializer.
                for(int j=1;j < 8;j++) keyBytes[j] = (byte)((int) ((key << (j*8)) >>> 56));

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secret = ((SecretKeyFactory) parts[1]).generateSecret(spec);
                ((Cipher) parts[0]).init(Cipher.DECRYPT_MODE, secret, (IvParameterSpec) parts[2]);

                byte[] bytes = encoded[slot].getBytes("ISO-8859-1");
                // Caching the plaintext means each slot is decrypted at most once per cache miss,
                // and later calls return it directly.
                cache[slot] = decodeChars(((Cipher) parts[0]).doFinal(bytes));
            }
            return cache[slot];
        }
        catch(Throwable t) {throw sneakyThrow(t);}
    }

    private static Object resolve(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decrypt(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // Replaces the site's target with a constant that ignores the int and long arguments, so
        // later calls through this site return the string with no further work.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // The first target gathers the call's arguments into an Object array and calls the
            // resolver with lookup, site and name already bound; explicitCastArguments adapts the
            // handle to the requested type.
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            // A failure is wrapped with the site name and type in its message.
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked generic cast lets a checked throwable leave without being declared; the
        // RuntimeException return type lets callers write throw sneakyThrow(t) as a terminating
        // statement.
        throw (T) t;
    }

    private static String nullBufferMessage(int index, long key) {
        // Cell 0 holds this message's call site, linked on first use; a LinkageError from linking
        // is stored so later calls rethrow that same error rather than trying again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which messageType supplies
            // when the site is linked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; a reflective failure is turned into a LinkageError
        // by failure and stored like one.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BufferDataOutput.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String writeBytesMessage(int index, long key) {
        // Same pattern as nullBufferMessage, using cell 2 and sharing the bootstrap handle from
        // cell 1.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle resolverHandle() {
        // Cell 3 caches the resolver handle that bootstrap binds into each new site.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, MethodHandles.lookup().findStatic(BufferDataOutput.class, "", resolverType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(3, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType resolverType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Slots: 0 the null-buffer message site, 1 the bootstrap handle, 2 the writeBytes message
         * site, 3 the resolver handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result stored in a cell win a race, and reading
            // the cell back makes every caller use that winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached error is rethrown on every get, so a failed link fails the same way
                // each time.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site is accepted only if its target type equals arguments[2], the requested
                // MethodType.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError for any other type.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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
            // The new error's cause is the original cause when one exists, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked-cast rethrow as sneakyThrow.
            throw (T) thrown;
        }
    }

}

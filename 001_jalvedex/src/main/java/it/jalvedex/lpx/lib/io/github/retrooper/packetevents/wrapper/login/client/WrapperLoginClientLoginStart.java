/*
 * Models the login-start packet a client sends, which carries a username, optional signature data
 * and a player UUID, each encoded according to the server version. read and write follow the same
 * field order and the same version gates, and a non-null array from
 * WrapperLoginClientPluginResponse.TY() cuts both down to the username plus an optional UUID. The
 * int passed alongside the username comes from invokeDecode or invokeDecode2. These link a call
 * site once, through a method handle of the bootstrap signature, and then invoke it with (int,
 * long). Linked values and linkage errors are memoized in InvokeDynamicLinkageCell slots, so later
 * calls reuse them.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.login.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.crypto.SignatureData;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.Nullable;

public class WrapperLoginClientLoginStart extends PacketWrapper<WrapperLoginClientLoginStart> {
    private String username;
    private @Nullable SignatureData signatureData;
    private @Nullable UUID playerUUID;

    /**
     * Mixed by XOR with a different constant in the static block, read and write; each result
     * feeds a key or a call argument.
     */
    private static final long seed;
    private static final long[] keys;
    /**
     * Memo of decoded ints, indexed by the key computed in decode; a null slot means that key has
     * not been decoded yet.
     */
    private static final Integer[] cache;
    /**
     * Maps a thread id to that thread's {Cipher, SecretKeyFactory, IvParameterSpec} triple, so
     * each thread reuses its own objects.
     */
    private static final Map threadCiphers;
    static {
        try {
            seed = 13983558023840L;
            threadCiphers = new HashMap<>(13);
            long k = seed ^ 0x3d1d0f14155bL;
            Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory f = SecretKeyFactory.getInstance("DES");
            byte[] kb = new byte[8];
            // Splits k big-endian into the eight DES key bytes: kb[0] takes the top byte, and for
            // p = 1 the shift k << 8 >>> 56 isolates the second-highest byte, and so on down to
            // the lowest.
            kb[0] = (byte) (k >>> 56);
            for (int p = 1; p < 8; p++) kb[p] = (byte) (k << (p * 8) >>> 56);
            DESKeySpec d = new DESKeySpec(kb);
            SecretKey key = f.generateSecret(d);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // A zero IV with CBC/NoPadding means each block must be exactly eight bytes.
            c.init(Cipher.DECRYPT_MODE, key, iv);
            long[] decoded = new long[2];
            int slot = 0;
            final String e = "";
            int length = e.length();
            int offset = 0;
            do {
                int start = offset;
                offset += 8;
                byte[] block = e.substring(start, offset).getBytes("ISO-8859-1");
                int current = slot++;
                long encoded = (block[0] & 0xFFL) << 56 | (block[1] & 0xFFL) << 48 | (block[2] & 0xFFL) << 40 | (block[3] & 0xFFL) << 32 | (block[4] & 0xFFL) << 24 | (block[5] & 0xFFL) << 16 | (block[6] & 0xFFL) << 8 | (block[7] & 0xFFL);
                byte[] plain = c.doFinal(new byte[] {});
                // Packs the first eight decrypted bytes big-endian into the current slot of
                // decoded.
                decoded[current] = (plain[0] & 0xFFL) << 56 | (plain[1] & 0xFFL) << 48 | (plain[2] & 0xFFL) << 40 | (plain[3] & 0xFFL) << 32 | (plain[4] & 0xFFL) << 24 | (plain[5] & 0xFFL) << 16 | (plain[6] & 0xFFL) << 8 | (plain[7] & 0xFFL);
            } while (offset < length);
            keys = decoded;
            cache = new Integer[2];
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked ones included, leave the initializer unwrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds the wrapper from a received event through the PacketWrapper constructor.
     */
    public WrapperLoginClientLoginStart(PacketReceiveEvent event) {
        super(event);
    }

    /**
     * Leaves signature data and UUID null; write then omits them, except that a server at 1.20.2
     * or newer requires a UUID.
     */
    public WrapperLoginClientLoginStart(ClientVersion version, String username) {
        this(version, username, null, null);
    }

    public WrapperLoginClientLoginStart(ClientVersion version, String username, @Nullable SignatureData signatureData) {
        this(version, username, signatureData, null);
    }

    public WrapperLoginClientLoginStart(ClientVersion version, String username, @Nullable SignatureData signatureData, @Nullable UUID playerUUID) {
        // Takes the packet id from the LOGIN_START type, so every instance built here encodes as
        // that packet.
        super(PacketType.Login.Client.LOGIN_START.getId(), version);
        this.username = username;
        this.signatureData = signatureData;
        this.playerUUID = playerUUID;
    }

    @Override
    public void read() {
        long k = seed ^ 0x69ce1214234cL;
        String[] flags = WrapperLoginClientPluginResponse.TY();
        // The long argument is a constant XORed with k, and k depends on seed; decode uses only
        // its low 15 bits.
        this.username = this.readString(invokeDecode(25141, 0x1915826b4310c29fL ^ k));
        // with flags present only the optional UUID is read, from 1.19 on
        if (flags != null) {
            if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19)) {
                this.playerUUID = this.readOptional(PacketWrapper::readUUID);
            }
            return;
        }
        // Signature data is carried only from 1.19 through 1.19.3 inclusive; a plain 1.19 server
        // gets it but no UUID, because the UUID branches below start at 1.19.1.
        if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19) && this.serverVersion.isOlderThanOrEquals(ServerVersion.V_1_19_3)) {
            this.signatureData = this.readOptional(PacketWrapper::readSignatureData);
        }
        // From 1.20.2 the UUID is mandatory and read without a presence flag; from 1.19.1 up to
        // before 1.20.2 it is optional.
        if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_2)) {
            this.playerUUID = this.readUUID();
        } else if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19_1)) {
            this.playerUUID = this.readOptional(PacketWrapper::readUUID);
        }
    }

    @Override
    public void write() {
        long k = seed ^ 0x2b8be11b8b28L;
        String[] flags = WrapperLoginClientPluginResponse.TY();
        // Same field order and version gates as read, so both sides agree on the layout.
        this.writeString(username, invokeDecode2(19394, 0x58e4b2a84e49430dL ^ k));
        // with flags present only the optional UUID is written, from 1.19 on
        if (flags != null) {
            if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19)) {
                this.writeOptional(playerUUID, PacketWrapper::writeUUID);
            }
            return;
        }
        if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19) && this.serverVersion.isOlderThanOrEquals(ServerVersion.V_1_19_3)) {
            this.writeOptional(signatureData, PacketWrapper::writeSignatureData);
        }
        if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_2)) {
            // A null UUID here throws NullPointerException with the given message before anything
            // is written for that field.
            this.writeUUID(Objects.requireNonNull(playerUUID, "playerUUID is required for >= 1.20.2"));
        } else if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_19_1)) {
            this.writeOptional(playerUUID, PacketWrapper::writeUUID);
        }
    }

    @Override
    public void copy(WrapperLoginClientLoginStart wrapper) {
        username = wrapper.username;
        signatureData = wrapper.signatureData;
        playerUUID = wrapper.playerUUID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Wraps the nullable field, so callers get an empty Optional rather than null when no
     * signature data was read or set.
     */
    public Optional<SignatureData> getSignatureData() {
        return Optional.ofNullable(signatureData);
    }

    public void setSignatureData(@Nullable SignatureData signatureData) {
        this.signatureData = signatureData;
    }

    public Optional<UUID> getPlayerUUID() {
        return Optional.ofNullable(playerUUID);
    }

    public void setPlayerUUID(@Nullable UUID playerUUID) {
        this.playerUUID = playerUUID;
    }
    
private static RuntimeException unwrap(final RuntimeException e) {
                    return e;
                }

/**
 * The key must fall within 0..1, since cache and keys both have two entries; any other value
 * throws ArrayIndexOutOfBoundsException. After the first decode for a key, later calls return the
 * cached Integer without touching the cipher.
 */
private static int decode(final int index, final long invokeDynamicCallSiteMask) {
            final int key = index ^ ((int)(invokeDynamicCallSiteMask & 32767)) ^ 14663;
            if (cache[key] == null) {
                final String e = ""; 
                final long k = keys[key];
            byte r[];
            try {
                Long t = Thread.currentThread().getId();
                Object[] c = (Object[])threadCiphers.get(t);
                // Creates the thread's cipher triple on its first decode; later calls on that
                // thread reuse it from threadCiphers.
                if (c == null) {
                    c = new Object[3];
                    c[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    c[1] = SecretKeyFactory.getInstance("DES");
                    c[2] = new IvParameterSpec(new byte[8]);
                    threadCiphers.put(t, c);
                }
                DESKeySpec d = new DESKeySpec(e.getBytes("ISO-8859-1"));
                SecretKey key2 = ((SecretKeyFactory)(c[1])).generateSecret(d);
                Cipher c1 = ((Cipher)(c[0]));
                // Re-initializes the shared Cipher with a fresh key on every decode, so the same
                // Cipher object serves different keys in turn.
                c1.init(Cipher.DECRYPT_MODE, key2, (IvParameterSpec)(c[2]));
                r = c1.doFinal(e.getBytes("ISO-8859-1"));
            }
            catch (Exception i) {
                // Wraps any cryptographic or encoding failure, with the class path as the message.
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/login/client/WrapperLoginClientLoginStart",i);
            }

            // Keeps the last four decrypted bytes as a big-endian int; for example, bytes 00 00 01
            // 02 give 258.
            int r4 = (r[4]&0xFF) << 24 | (r[5]&0xFF) << 16 | (r[6]&0xFF) << 8 | r[7]&0xFF;

                return cache[key] = r4;
            }
            return cache[key];
        }
        
                /**
                 * Decodes once, then points the call site at a constant handle that drops the
                 * (int, long) arguments and returns the value, so later invocations skip decode.
                 */
                private static int decodeBootstrap(final Lookup lookup, final MutableCallSite descriptor, final String name, final Object[] args) {
            final int value = decode(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
            descriptor.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, value), 0, Integer.TYPE, Long.TYPE));
            return value;
        }
        
        /**
         * The initial target collects the call arguments into an Object[] and prepends lookup, the
         * call site and name, matching intBootstrapType. explicitCastArguments then adapts the
         * result to the requested type, here (int, long) to int.
         */
        private static CallSite bootstrap(final Lookup lookup, final String name, final MethodType type) {
            final MutableCallSite mcs = new MutableCallSite(type);
            try {
                mcs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[] {lookup, mcs, name}), type));
            }
            catch (Exception thrown) {
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/login/client/WrapperLoginClientLoginStart" + " : " + name + " : " + type.toString(), thrown);
            }
            return mcs;
        }

/**
 * Casting to the type variable T compiles without a throws clause for checked exceptions; the
 * declared RuntimeException return lets callers write throw rethrow(t).
 */
private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
            throw (T)thrown;
        }

/**
 * Slot 0 holds this caller's linked call site, or the LinkageError that linking raised, so a
 * failure is remembered and rethrown on each call instead of retried.
 */
private static int invokeDecode(final int n, final long l) {
        InvokeDynamicLinkageCell linkage = InvokeDynamicLinkageCell.cells.get(0);
        if (linkage == null) {
            try {
                linkage = InvokeDynamicLinkageCell.keep(0, InvokeDynamicLinkageCell.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = InvokeDynamicLinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the call site's target type to be exactly (int, long) to int,
            // which site checks against decodeType.
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw InvokeDynamicLinkageCell.pass(t);
        }
    }
    
    /**
     * Memoizes a static handle of the bootstrapType signature in slot 1; reflective failures are
     * turned into LinkageError through failure and stored, so get rethrows them.
     */
    private static MethodHandle decodeHandle() {
        InvokeDynamicLinkageCell linkage = InvokeDynamicLinkageCell.cells.get(1);
        if (linkage == null) {
            try {
                linkage = InvokeDynamicLinkageCell.keep(1, MethodHandles.lookup().findStatic(WrapperLoginClientLoginStart.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = InvokeDynamicLinkageCell.keep(1, null, InvokeDynamicLinkageCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = InvokeDynamicLinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    private static MethodType bootstrapType() {
        final Class<?>[] array = new Class[3];
        array[0] = Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }
    
    private static MethodType decodeType() {
        final Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(Integer.TYPE, array);
    }

/**
 * Same linking as invokeDecode, but through slot 2, so each caller keeps its own call site and its
 * own constant once rebound.
 */
private static int invokeDecode2(final int n, final long l) {
        InvokeDynamicLinkageCell linkage = InvokeDynamicLinkageCell.cells.get(2);
        if (linkage == null) {
            try {
                linkage = InvokeDynamicLinkageCell.keep(2, InvokeDynamicLinkageCell.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = InvokeDynamicLinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (int)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable t) {
            throw InvokeDynamicLinkageCell.pass(t);
        }
    }
    
    /**
     * Memoizes in slot 3 a static handle of the intBootstrapType signature; it is the handle that
     * bootstrap collects arguments into.
     */
    private static MethodHandle bootstrapHandle() {
        InvokeDynamicLinkageCell linkage = InvokeDynamicLinkageCell.cells.get(3);
        if (linkage == null) {
            try {
                linkage = InvokeDynamicLinkageCell.keep(3, MethodHandles.lookup().findStatic(WrapperLoginClientLoginStart.class, "", intBootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linkage = InvokeDynamicLinkageCell.keep(3, null, InvokeDynamicLinkageCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                linkage = InvokeDynamicLinkageCell.keep(3, null, linkageError);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    /**
     * Lookup, MutableCallSite, String and Object[] to int, the same order as decodeBootstrap's
     * parameters.
     */
    private static MethodType intBootstrapType() {
        final Class<?>[] array = new Class[4];
        array[0] = Lookup.class;
        array[1] = MutableCallSite.class;
        array[2] = String.class;
        array[3] = Object[].class;
        return MethodType.methodType(Integer.TYPE, array);
    }
    
private static final class InvokeDynamicLinkageCell

    {

        /**
         * Four slots: 0 and 2 hold the call sites of invokeDecode and invokeDecode2, 1 and 3 hold
         * the handles from decodeHandle and bootstrapHandle.
         */
        static final AtomicReferenceArray<InvokeDynamicLinkageCell> cells = new AtomicReferenceArray<InvokeDynamicLinkageCell>(4);

        final Object value;

        final LinkageError error;

        InvokeDynamicLinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first cell stored wins a race; the loser gets the
         * winner's cell back, value or error.
         */
        static InvokeDynamicLinkageCell keep(final int n, final Object o, final LinkageError linkageError) {
            InvokeDynamicLinkageCell.cells.compareAndSet(n, null, new InvokeDynamicLinkageCell(o, linkageError));
            return InvokeDynamicLinkageCell.cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * array[2] is the expected MethodType; a result that is not a CallSite, or whose target
         * type differs, is rejected, and non-Error throwables are wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks the matching
         * error, defaulting to IncompatibleClassChangeError, with the original cause kept.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Same unchecked-rethrow trick as rethrow, used to pass invocation failures out of the
         * invokeDecode methods unchanged.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }

    }
}

/*
 * Wraps the client tab-complete packet. read() pulls the text from the buffer and, depending on
 * server version, a transaction id, the assume-command flag and an optional block position;
 * write() emits the same fields in the same order, so the two methods must change together. The
 * maximum text length given to readString/writeString comes from static helpers, each linking its
 * own MutableCallSite on first call. That call site's bootstrap decrypts an int from a
 * DES-encrypted table built in the static initializer, then replaces its own target with that
 * constant. Linked handles, or the LinkageError linking raised, are cached in
 * AntiCheatDecryptHelper's array so later packets skip linking.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.Nullable;

public class WrapperPlayClientTabComplete extends PacketWrapper<WrapperPlayClientTabComplete> {
    /**
     * Empty for packets read on servers below 1.13 and for the deprecated constructor; copy()
     * shares the same Optional instance.
     */
    private Optional<Integer> transactionId;
    /**
     * Only read or written on the legacy path for servers from 1.9 up to before 1.13; otherwise it
     * keeps whatever a constructor, setter or copy set, false by default.
     */
    private boolean assumeCommand;
    private String text;
    /**
     * Null means no position, either because none was sent or because this server version's layout
     * has no such field.
     */
    @Nullable
    private Vector3i blockPosition;

    /**
     * Assigned first in the static initializer; read() and write() XOR it with their own constant
     * so each seed they pass reaches the call site in the needed form.
     */
    private static final long key;
    /**
     * Six longs filled by the static initializer and indexed by the slot that decode() derives
     * from its arguments.
     */
    private static final long[] encryptedConstants;
    /**
     * Raw map from thread id to an Object[3] of Cipher, SecretKeyFactory and IV, so each thread
     * reuses its own cipher objects.
     */
    private static final Map ciphersByThread;
    /**
     * Lazily filled cache parallel to encryptedConstants; a non-null entry means that slot has
     * already been decrypted.
     */
    private static final Integer[] decodedConstants;

    /**
     * Leaves every field at its default; read() fills them from the incoming packet.
     */
    public WrapperPlayClientTabComplete(PacketReceiveEvent event) {
        super(event);
    }

    /**
     * Builds the 1.13+ layout: the id is always wrapped, and assumeCommand is forced true because
     * that layout does not carry it.
     */
    public WrapperPlayClientTabComplete(int transactionId, String text, @Nullable Vector3i blockPosition) {
        super(PacketType.Play.Client.TAB_COMPLETE);
        this.transactionId = Optional.of(transactionId);
        this.assumeCommand = true;
        this.text = text;
        this.blockPosition = blockPosition;
    }

    /**
     * Builds the pre-1.13 layout with no transaction id; if write() runs on 1.13+, orElse(0) sends
     * 0 as the id.
     */
    @Deprecated
    public WrapperPlayClientTabComplete(String text, boolean assumeCommand, @Nullable Vector3i blockPosition) {
        super(PacketType.Play.Client.TAB_COMPLETE);
        this.transactionId = Optional.empty();
        this.text = text;
        this.assumeCommand = assumeCommand;
        this.blockPosition = blockPosition;
    }

    @Override
    public void read() {
        // Every seed below is XORed with this value, so the call sites see seeds that depend on
        // both the class key and this method's constant.
        long decodeKey = key ^ 0x71891a4e8c8L;
        String[] flowKeys = WrapperPlayClientPlayerFlying.flowKeys();
        int maxInputLength;
        // The null branch skips the call sites entirely and never reads a transaction id or the
        // boolean.
        if (flowKeys == null) {
            // Without flow keys the version flag itself is used as the length
            maxInputLength = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13) ? 1 : 0;
            this.text = this.readString(maxInputLength);

            // On 1.9+ this branch reads the optional block position straight after the text.
            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
                this.blockPosition = this.readOptional(PacketWrapper::readBlockPosition);
            }
        } else if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13)) {
            // 1.13.1+ and plain 1.13 link different cache slots (0 and 2) with different index and
            // seed pairs; each resolves to a fixed int after its first call.
            maxInputLength = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13_1)
                    ? readLengthLatest(24530, 0x4f0ca191483a47acL ^ decodeKey)
                    : readLength113(11951, 0x23e62ebd28bab6d4L ^ decodeKey);
            // The length is resolved before touching the buffer; on the wire the varint id comes
            // first, then the string.
            this.transactionId = Optional.of(this.readVarInt());
            this.text = this.readString(maxInputLength);
        } else {
            this.transactionId = Optional.empty();
            // Slot 3 supplies the legacy limit; its first call runs decode(), later calls return
            // the stored constant.
            maxInputLength = readLengthLegacy(13245, 0x2b3ece9717602bc7L ^ decodeKey);
            this.text = this.readString(maxInputLength);

            // Wire order here is text, then the boolean on 1.9+, then the optional position on
            // 1.8+; below 1.8 only the text is present.
            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
                this.assumeCommand = this.readBoolean();
            }
            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_8)) {
                this.blockPosition = this.readOptional(PacketWrapper::readBlockPosition);
            }
        }
    }

    @Override
    public void write() {
        // Uses a different XOR constant from read(), so its index and seed pairs differ even where
        // the resolved length has to match.
        long decodeKey = key ^ 0x455d62ab40acL;
        String[] flowKeys = WrapperPlayClientPlayerFlying.flowKeys();
        int maxInputLength;
        if (flowKeys == null) {
            // Without flow keys the version flag itself is used as the length
            maxInputLength = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13) ? 1 : 0;
            this.writeString(this.text, maxInputLength);

            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
                this.writeOptional(this.blockPosition, PacketWrapper::writeBlockPosition);
            }
        } else if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13)) {
            maxInputLength = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13_1)
                    ? writeLengthLatest(14827, 0xd2ca24056b209f2L ^ decodeKey)
                    : writeLength113(3784, 0x7fe23880656b3ed0L ^ decodeKey);
            // The id must precede the text exactly as read() expects it; an empty id is sent as 0.
            this.writeVarInt(this.transactionId.orElse(0));
            this.writeString(this.text, maxInputLength);
        } else {
            // Slot 6 supplies the legacy limit; transactionId is left untouched and not sent.
            maxInputLength = writeLengthLegacy(31596, 0x526ae196a3a5cb77L ^ decodeKey);
            this.writeString(this.text, maxInputLength);

            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
                this.writeBoolean(this.assumeCommand);
            }
            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_8)) {
                this.writeOptional(this.blockPosition, PacketWrapper::writeBlockPosition);
            }
        }
    }

    @Override
    public void copy(WrapperPlayClientTabComplete wrapper) {
        // Shallow copy: the Optional and the Vector3i reference are shared with the source
        // wrapper.
        this.text = wrapper.text;
        this.assumeCommand = wrapper.assumeCommand;
        this.transactionId = wrapper.transactionId;
        this.blockPosition = wrapper.blockPosition;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Optional<Integer> getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(@Nullable Integer transactionId) {
       // Passing null clears the id, so write() would then send 0 on 1.13+.
       this.transactionId = Optional.ofNullable(transactionId);
    }

    @Deprecated
    public boolean isAssumeCommand() {
        return this.assumeCommand;
    }

    @Deprecated
    public void setAssumeCommand(boolean assumeCommand) {
        this.assumeCommand = assumeCommand;
    }

    public Optional<Vector3i> getBlockPosition() {
        // Builds a new Optional on each call; an absent position gives Optional.empty().
        return Optional.ofNullable(this.blockPosition);
    }

    public void setBlockPosition(@Nullable Vector3i blockPosition) {
        this.blockPosition =  blockPosition;
    }

    // Decrypts the encrypted constant table with a DES key derived from the class key
    static {
        try {
            // Set before anything else, because desKey below and every later decodeKey derive from
            // it.
            key = 108170071699748L;
            ciphersByThread = new HashMap(13);
            long desKey = key ^ 0x100b86d0b38fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Writes the key big-endian; for i = 1 the shift left by 8 and unsigned shift right by
            // 56 isolate bits 55..48, so keyBytes[1] is the second-highest byte.
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; with CBC, NoPadding and an all-zero IV, input must
            // come in whole 8-byte blocks.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Six slots, matching decodedConstants and the range decode() may index.
            long[] constants = new long[6];
            int index = 0;
            String data = "";
            int length = "".length();
            int offset = 0;

            chunks:
            while (true) {
                int start = offset;
                offset += 8;
                // ISO-8859-1 maps each char to exactly one byte, so eight chars give the eight
                // bytes of one block.
                byte[] chunk = data.substring(start, offset).getBytes("ISO-8859-1");
                int slot = index++;
                // Packs the chunk big-endian: chunk[0] lands in bits 63..56 and chunk[7] in bits
                // 7..0.
                long block = (chunk[0] & 255L) << 56 | (chunk[1] & 255L) << 48 | (chunk[2] & 255L) << 40 | (chunk[3] & 255L) << 32 | (chunk[4] & 255L) << 24 | (chunk[5] & 255L) << 16 | (chunk[6] & 255L) << 8 | chunk[7] & 255L;
                int mode = -1;

                while (true) {
                    byte[] plain = cipher.doFinal(new byte[]{});
                    // The decrypted eight bytes are packed big-endian the same way and stored at
                    // the slot taken for this chunk.
                    long value = (plain[0] & 255L) << 56 | (plain[1] & 255L) << 48 | (plain[2] & 255L) << 40 | (plain[3] & 255L) << 32 | (plain[4] & 255L) << 24 | (plain[5] & 255L) << 16 | (plain[6] & 255L) << 8 | plain[7] & 255L;
                    constants[slot] = value;
                    // Once mode is 0 the loop stops as soon as offset reaches length; in the first
                    // pass mode is -1 and control returns to the outer loop while data remains.
                    if (mode == 0) {
                        if (offset >= length) {
                            break chunks;
                        }
                    } else {
                        if (offset < length) {
                            continue chunks;
                        }
                        data = "";
                        length = "".length();
                        offset = 0;
                    }

                    start = offset;
                    offset += 8;
                    chunk = data.substring(start, offset).getBytes("ISO-8859-1");
                    slot = index++;
                    block = (chunk[0] & 255L) << 56 | (chunk[1] & 255L) << 48 | (chunk[2] & 255L) << 40 | (chunk[3] & 255L) << 32 | (chunk[4] & 255L) << 24 | (chunk[5] & 255L) << 16 | (chunk[6] & 255L) << 8 | chunk[7] & 255L;
                    mode = 0;
                }
            }

            // Only after the loop are the static finals assigned, as Java requires each to be set
            // exactly once.
            encryptedConstants = constants;
            decodedConstants = new Integer[6];
        } catch (Throwable thrown) {
            // rethrow lets any throwable leave the initializer unchanged; the JVM then wraps
            // non-Error throwables in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Decrypts one int constant on first use and caches it
    private static int decode(int index, long seed) {
        // Slot index from the call site's two arguments; it must fall in 0..5. Example: index 5
        // with seed low bits equal to 0x193 gives 5 ^ 0x193 ^ 0x193 = 5.
        int t = index ^ (int) (seed & 32767L) ^ 0x193;
        if (decodedConstants[t] == null) {
            byte[] keyBytes = new byte[0];
            long encrypted = encryptedConstants[t];
            byte[] encryptedBytes = new byte[0];
            // Cipher instances are not thread-safe, so the cipher objects are looked up per thread
            // id and created on that thread's first use.
            Long tid = Thread.currentThread().getId();
            Object[] ciphers = (Object[]) ciphersByThread.get(tid);
            byte[] result;
            try {
                if (ciphers == null) {
                    ciphers = new Object[3];
                    ciphers[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    ciphers[1] = SecretKeyFactory.getInstance("DES");
                    ciphers[2] = new IvParameterSpec(new byte[8]);
                    ciphersByThread.put(tid, ciphers);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(keySpec);
                Cipher cipher = (Cipher) ciphers[0];
                // Re-initialised on every decode, since each call supplies its own key spec.
                cipher.init(2, secretKey, (IvParameterSpec) ciphers[2]);
                result = cipher.doFinal(encryptedBytes);
            } catch (Exception e) {
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/client/WrapperPlayClientTabComplete", e);
            }
            // Only the low four bytes of the block form the int: result[4] is its top byte and
            // result[7] its lowest.
            decodedConstants[t] = (result[4] & 0xff) << 24 | (result[5] & 0xff) << 16 | (result[6] & 0xff) << 8 | result[7] & 0xff;
        }
        return decodedConstants[t];
    }

    // Replaces the call site target with the decoded constant after the first call
    private static int bootstrapTarget(MethodHandles.Lookup methodHandles, MutableCallSite mutableCallSite, String name, Object[] rawArgs) {
        // asCollector in bootstrap() packs the call's int index and long seed into rawArgs as
        // boxed Integer and Long.
        int decodedInt = decode(((Integer) rawArgs[0]).intValue(), ((Long) rawArgs[1]).longValue());
        // The new target ignores the (int, long) arguments and returns the constant, so decode()
        // runs at most once per call site through this path.
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, Integer.valueOf(decodedInt)), 0, int.class, long.class));
        return decodedInt;
    }

    private static CallSite bootstrap(MethodHandles.Lookup methodHandles, String name, MethodType methodType) {
        // The site takes the requested (int, long) -> int type, which invokeExact in the length
        // helpers must match exactly.
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // Collects all trailing arguments into the Object[] that bootstrapTarget expects, then
            // binds lookup, site and name in front; explicitCastArguments adapts the result to
            // methodType.
            MethodHandle methodHandle = targetHandle()
                    .asCollector(Object[].class, methodType.parameterCount());
            methodHandle = MethodHandles.insertArguments(methodHandle, 0, new Object[]{methodHandles, mutableCallSite, name});
            methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
            mutableCallSite.setTarget(methodHandle);
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/client/WrapperPlayClientTabComplete" + " : " + name + " : " + methodType.toString(), e);
        }
    }

    /**
     * T is erased, so the cast is unchecked and the original throwable, checked or not, propagates
     * without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int readLengthLatest(int index, long seed) {
        // Slot 0 is this helper's own call site; a cached LinkageError is rethrown by get() on
        // every later call.
        AntiCheatDecryptHelper linked = AntiCheatDecryptHelper.cache.get(0);
        if (linked == null) {
            try {
                // link() runs the bootstrap handle with lookup, name and the (int, long) -> int
                // type, and accepts only a CallSite of exactly that type.
                linked = AntiCheatDecryptHelper.keep(0, AntiCheatDecryptHelper.link(bootstrapHandle(), MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError error) {
                linked = AntiCheatDecryptHelper.keep(0, null, error);
            }
        }
        try {
            // The (int) cast and argument types must match (int, long) -> int exactly, or
            // invokeExact throws WrongMethodTypeException.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unwrapped.
            throw AntiCheatDecryptHelper.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to bootstrap(), shared by all five length helpers.
        AntiCheatDecryptHelper linked = AntiCheatDecryptHelper.cache.get(1);
        if (linked == null) {
            try {
                linked = AntiCheatDecryptHelper.keep(1,
                        MethodHandles.lookup().findStatic(WrapperPlayClientTabComplete.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception so the cached entry always holds a
                // LinkageError.
                linked = AntiCheatDecryptHelper.keep(1, null, AntiCheatDecryptHelper.failure(error));
            } catch (LinkageError error) {
                linked = AntiCheatDecryptHelper.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap(Lookup, String, MethodType) returning CallSite.
        Class returnType = CallSite.class;
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(returnType, parameters);
    }

    private static MethodType intLongType() {
        // The (int, long) -> int type every length call site carries.
        Class returnType = Integer.TYPE;
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(returnType, parameters);
    }

    private static int readLength113(int index, long seed) {
        // Slot 2, the call site for the plain 1.13 read length.
        AntiCheatDecryptHelper linked = AntiCheatDecryptHelper.cache.get(2);
        if (linked == null) {
            try {
                linked = AntiCheatDecryptHelper.keep(2, AntiCheatDecryptHelper.link(bootstrapHandle(), MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError error) {
                linked = AntiCheatDecryptHelper.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw AntiCheatDecryptHelper.pass(thrown);
        }
    }

    private static int readLengthLegacy(int index, long seed) {
        // Slot 3, the call site for the legacy read length.
        AntiCheatDecryptHelper linked = AntiCheatDecryptHelper.cache.get(3);
        if (linked == null) {
            try {
                linked = AntiCheatDecryptHelper.keep(3, AntiCheatDecryptHelper.link(bootstrapHandle(), MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError error) {
                linked = AntiCheatDecryptHelper.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw AntiCheatDecryptHelper.pass(thrown);
        }
    }

    private static int writeLengthLatest(int index, long seed) {
        // Slot 4, the call site for the 1.13.1+ write length.
        AntiCheatDecryptHelper linked = AntiCheatDecryptHelper.cache.get(4);
        if (linked == null) {
            try {
                linked = AntiCheatDecryptHelper.keep(4, AntiCheatDecryptHelper.link(bootstrapHandle(), MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError error) {
                linked = AntiCheatDecryptHelper.keep(4, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw AntiCheatDecryptHelper.pass(thrown);
        }
    }

    private static int writeLength113(int index, long seed) {
        // Slot 5, the call site for the plain 1.13 write length.
        AntiCheatDecryptHelper linked = AntiCheatDecryptHelper.cache.get(5);
        if (linked == null) {
            try {
                linked = AntiCheatDecryptHelper.keep(5, AntiCheatDecryptHelper.link(bootstrapHandle(), MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError error) {
                linked = AntiCheatDecryptHelper.keep(5, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw AntiCheatDecryptHelper.pass(thrown);
        }
    }

    private static int writeLengthLegacy(int index, long seed) {
        // Slot 6, the call site for the legacy write length.
        AntiCheatDecryptHelper linked = AntiCheatDecryptHelper.cache.get(6);
        if (linked == null) {
            try {
                linked = AntiCheatDecryptHelper.keep(6, AntiCheatDecryptHelper.link(bootstrapHandle(), MethodHandles.lookup(), "", intLongType()), null);
            } catch (LinkageError error) {
                linked = AntiCheatDecryptHelper.keep(6, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw AntiCheatDecryptHelper.pass(thrown);
        }
    }

    private static MethodHandle targetHandle() {
        // Slot 7 holds the handle to bootstrapTarget(), looked up once and reused by every
        // bootstrap.
        AntiCheatDecryptHelper linked = AntiCheatDecryptHelper.cache.get(7);
        if (linked == null) {
            try {
                linked = AntiCheatDecryptHelper.keep(7,
                        MethodHandles.lookup().findStatic(WrapperPlayClientTabComplete.class, "", targetType()), null);
            } catch (ReflectiveOperationException error) {
                linked = AntiCheatDecryptHelper.keep(7, null, AntiCheatDecryptHelper.failure(error));
            } catch (LinkageError error) {
                linked = AntiCheatDecryptHelper.keep(7, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType targetType() {
        // Matches bootstrapTarget(Lookup, MutableCallSite, String, Object[]) returning int.
        Class returnType = Integer.TYPE;
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(returnType, parameters);
    }

    // Caches linked call sites and method handles, or the error that linking raised
    private static final class AntiCheatDecryptHelper {
        /**
         * Slots 0 and 2 to 6 hold call sites, slot 1 the bootstrap handle and slot 7 the target
         * handle.
         */
        static final AtomicReferenceArray<AntiCheatDecryptHelper> cache = new AtomicReferenceArray<>(8);
        final Object ref;
        final LinkageError error;

        static AntiCheatDecryptHelper keep(int cell, Object ref, LinkageError error) {
            // compareAndSet keeps the first stored entry; a thread that loses the race gets the
            // winner's entry back, so all callers see one result per slot.
            cache.compareAndSet(cell, null, new AntiCheatDecryptHelper(ref, error));
            return cache.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link stays failed for the
            // life of the class.
            if (this.error != null) {
                throw this.error;
            }

            return this.ref;
        }

        static Object constant(MethodHandle methodHandle, Object... args) {
            try {
                // Requires a handle whose first of at least two parameters is a Lookup, matching
                // the bootstrap calling convention.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object v = methodHandle.invokeWithArguments(args);
                // Passes the result through an identity handle of the class in args[2], converting
                // it to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(v);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        AntiCheatDecryptHelper(Object ref, LinkageError error) {
            this.ref = ref;
            this.error = error;
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the exception type is mapped, for
            // example NoSuchMethodException to NoSuchMethodError, and any other kind to
            // IncompatibleClassChangeError.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    err = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(ex.getMessage());
                }

                // The new error's cause is the original cause if there is one, else the reflective
                // exception itself.
                err.initCause(ex.getCause() == null ? ex : ex.getCause());
                return (LinkageError) err;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }

        /**
         * Errors pass through untouched; any other failure, including a wrong result type or a
         * mismatched target type, surfaces as a BootstrapMethodError.
         */
        static Object link(MethodHandle handle, Object... args) {
            try {
                Object ref = handle.invokeWithArguments(args);
                if (!(ref instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) ref).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return ref;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
    }
}

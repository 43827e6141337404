/*
 * Represents a tab-completion packet: its text, an optional transaction id, an "assume command"
 * flag and an optional block position, read and written in a layout chosen by protocol version and
 * by MoveEvent.flag(). read and write follow the same branch structure, and copy transfers all
 * four fields between instances. The integer passed as the second argument to readString and
 * writeString comes from decryptSite0 to decryptSite5. Each of these links a MutableCallSite once,
 * through a slot in LinkageCell.cells, and computes its value once through decryptInt. That value
 * is cached in decryptedCache and then fixed into the call site, and all of this static state is
 * shared by every instance.
 */
package it.jalvedex.check;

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

public class ChatMessage2 extends ErrorReporter<ChatMessage2> {

    private String text;
    private boolean assumeCommand;
    private Optional<Integer> transactionId;
    @Nullable
    private BlockPosition blockPosition;

    /**
     * Sets none of the four fields, so text, transactionId and blockPosition stay null and
     * assumeCommand stays false until read fills them.
     */
    public ChatMessage2(final PacketEvent racPacketReceiveEvent) {
        super(racPacketReceiveEvent);
    }

    /**
     * Builds the form that carries a transaction id. assumeCommand is forced to true, and in the
     * pre-1.13 branch write sends that value from 1.9 onward.
     */
    public ChatMessage2(final int transactionId, final String text, @Nullable final BlockPosition blockPosition) {
        super(PacketType2.TAB_COMPLETE);
        this.transactionId = Optional.of(transactionId);
        this.assumeCommand = true;
        this.text = text;
        this.blockPosition = blockPosition;
    }

    @Deprecated
    public ChatMessage2(final String text, final boolean assumeCommand, @Nullable final BlockPosition blockPosition) {
        // transactionId is set to empty rather than left null, so write on 1.13 or newer sends 0
        // for it.
        super(PacketType2.TAB_COMPLETE);
        this.transactionId = Optional.empty();
        this.text = text;
        this.assumeCommand = assumeCommand;
        this.blockPosition = blockPosition;
    }

    @Override
    public void read() {
        // Mixes the static key into a per-method constant. Each decryptSite call below XORs its
        // own constant with this seed, so the long it receives depends on key.
        final long seed = key ^ 0x555e0dd659b4L;
        final int flag = MoveEvent.flag();
        final boolean newerThan113 = version.isNewerThanOrEquals(ProtocolVersion.V_1_13);
        // In this branch read never assigns transactionId, so it keeps whatever value it already
        // had.
        if (flag != 0) {
            // non-zero flag: the 1.13 check itself is used as the string type, followed by the block position
            text = readString(newerThan113 ? 1 : 0);
        } else {
            if (newerThan113) {
                final int type;

                // Versions 1.13.1 and up and plain 1.13 take their string argument from different
                // call sites. Both then read a VarInt transaction id before the text.
                if (version.isNewerThanOrEquals(ProtocolVersion.V_1_13_1)) {
                    type = decryptSite0(7149, 0x70e6166fbd847878L ^ seed);
                } else {
                    type = decryptSite1(6177, 0x319df9119ad6fbb7L ^ seed);
                }
                transactionId = Optional.of(readVarInt());
                text = readString(type);
                // Returning here skips the optional block position, which only the flag branch and
                // the pre-1.13 branch read.
                return;
            }
            // Before 1.13 there is no transaction id on the wire. From 1.9 a boolean follows the
            // text, and before 1.9 assumeCommand keeps its previous value.
            transactionId = Optional.empty();
            final int type = decryptSite2(29826, 0x75cf5b3e6cd81715L ^ seed);
            text = readString(type);
            if (version.isNewerThanOrEquals(ProtocolVersion.V_1_9))
                this.assumeCommand = readBoolean();
        }
        // Reached from the flag branch and the pre-1.13 branch. It reads an optional block
        // position through ErrorReporter::readBlockPosition and may leave the field null.
        this.blockPosition = readOptional(ErrorReporter::readBlockPosition);
    }

    @Override
    public void write() {
        final long seed = key ^ 0x6c38080b38d6L;
        final int flag = MoveEvent.flag();
        final boolean newerThan113 = version.isNewerThanOrEquals(ProtocolVersion.V_1_13);
        if (flag != 0) {
            // non-zero flag: the 1.13 check itself is used as the string type, followed by the block position
            writeString(text, newerThan113 ? 1 : 0);
        } else {
            if (newerThan113) {
                final int type;

                if (version.isNewerThanOrEquals(ProtocolVersion.V_1_13_1)) {
                    type = decryptSite3(8599, 0x4603087813d42364L ^ seed);
                } else {
                    type = decryptSite4(16728, 0x75e40f2de78743aaL ^ seed);
                }
                // An empty transaction id is written as 0, so reading the packet back gives
                // Optional.of(0) rather than Optional.empty().
                writeVarInt(transactionId.orElse(0));
                writeString(text, type);
                return;
            }
            // The pre-1.13 write path never writes a transaction id, so one set on this object is
            // dropped on older versions.
            final int type = decryptSite5(2991, 0x449bb3b3a63d0959L ^ seed);
            writeString(text, type);
            if (version.isNewerThanOrEquals(ProtocolVersion.V_1_9))
                writeBoolean(assumeCommand);
        }
        // Mirrors read: only the flag branch and the pre-1.13 branch reach this line.
        writeOptional(blockPosition, ErrorReporter::writeBlockPosition);
    }

    @Override
    public void copy(final ChatMessage2 other) {
        // The copy is shallow, so both objects then refer to the same Optional and the same
        // BlockPosition instance.
        this.text = other.text;
        this.assumeCommand = other.assumeCommand;
        this.transactionId = other.transactionId;
        this.blockPosition = other.blockPosition;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Optional<Integer> getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(@Nullable Integer transactionId) {
        // A null argument becomes Optional.empty(), which write on 1.13 or newer sends as 0.
        this.transactionId = Optional.ofNullable(transactionId);
    }

    @Deprecated
    public boolean isAssumeCommand() {
        return assumeCommand;
    }

    @Deprecated
    public void setAssumeCommand(boolean assumeCommand) {
        this.assumeCommand = assumeCommand;
    }

    public Optional<BlockPosition> getBlockPosition() {
        // Wraps the nullable field on each call, so callers never receive null from this getter.
        return Optional.ofNullable(blockPosition);
    }

    public void setBlockPosition(@Nullable BlockPosition blockPosition) {
        this.blockPosition = blockPosition;
    }

    /**
     * A base value XORed into every seed in read, write and the static initializer.
     */
    private static final long key = 10297032187463L;
    /**
     * Six longs, one per slot index that decryptInt can compute. The static initializer fills the
     * array.
     */
    private static long[] keys;
    /**
     * One lazily computed Integer per slot. A null entry means decryptInt has not yet produced
     * that slot's value.
     */
    private static Integer[] decryptedCache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IvParameterSpec, so repeated
     * decryptInt calls on one thread reuse the same objects.
     */
    private static Map cipherCache = new HashMap(13);
    static {
        try {
            // The eight DES key bytes below are this seed split most significant byte first: seed
            // >>> 56 is byte 0 and seed << 56 >>> 56 is byte 7.
            long seed = 0x21f8c0cd2eb1L ^ key;
            final Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            final SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(
                    new DESKeySpec(new byte[] {
                            (byte)(seed >>> 56),
                            (byte)(seed << 8 >>> 56),
                            (byte)(seed << 16 >>> 56),
                            (byte)(seed << 24 >>> 56),
                            (byte)(seed << 32 >>> 56),
                            (byte)(seed << 40 >>> 56),
                            (byte)(seed << 48 >>> 56),
                            (byte)(seed << 56 >>> 56)
                    })
            );
            // CBC with an all-zero IV and no padding, so any input to doFinal must be a multiple
            // of 8 bytes.
            cipher.init(Cipher.DECRYPT_MODE,
                    key,
                    new IvParameterSpec(new byte[8])
            );
            // Filled locally and published to ChatMessage2.keys only after the loop ends, so the
            // static field is never seen half-filled.
            long[] keys = new long[6];

            int off = 0;

            int index = 0;
            String string = "";
            int length = string.length();
            boolean lastSegment = false;

            // Walks the string eight characters at a time, writing one slot per chunk. When the
            // first segment is used up it switches to a second segment, and it stops at the end of
            // that one.
            while (true) {
                // ISO-8859-1 maps each character to exactly one byte, so eight characters give the
                // eight bytes packed below.
                byte bytes[] = string.substring(off, off = off + 8).getBytes("ISO-8859-1");
                long encryptedSeed = (bytes[0] & 0xFFL) << 56
                                   | (bytes[1] & 0xFFL) << 48
                                   | (bytes[2] & 0xFFL) << 40
                                   | (bytes[3] & 0xFFL) << 32
                                   | (bytes[4] & 0xFFL) << 24
                                   | (bytes[5] & 0xFFL) << 16
                                   | (bytes[6] & 0xFFL) <<  8
                                   |  bytes[7] & 0xFFL;
                final int slot = index++;
                byte decrypted[] = cipher.doFinal(new byte[]{});

                // Packs the eight output bytes big-endian: byte 0 becomes bits 63 to 56 and byte 7
                // becomes bits 7 to 0.
                keys[slot] = (decrypted[0] & 0xFFL) << 56
                           | (decrypted[1] & 0xFFL) << 48
                           | (decrypted[2] & 0xFFL) << 40
                           | (decrypted[3] & 0xFFL) << 32
                           | (decrypted[4] & 0xFFL) << 24
                           | (decrypted[5] & 0xFFL) << 16
                           | (decrypted[6] & 0xFFL) << 8
                           |  decrypted[7] & 0xFFL;
                if (off >= length) {
                    if (lastSegment) {
                        break;
                    }
                    // the second segment follows once the first one is used up
                    string = "";
                    length = string.length();
                    off = 0;
                    lastSegment = true;
                }
            }
            ChatMessage2.keys = keys;
            ChatMessage2.decryptedCache = new Integer[6];
        } catch (final Throwable throwable) {
            // rethrow lets checked exceptions leave the initializer unwrapped. The JVM then wraps
            // any non-Error throwable in ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    private static CheckException2 identity(final CheckException2 checkException) {
        return checkException;
    }
    /**
     * Picks a slot as id XOR the low 15 bits of seed XOR 9319, and computes a value only when that
     * slot is still null. For example, if that expression is 3, later calls that land on slot 3
     * return decryptedCache[3] without touching any cipher.
     */
    private static int decryptInt(final int id, final long seed) {
        int index;
        final Integer[] decryptedCache;
        if ((decryptedCache = ChatMessage2.decryptedCache)[index = (id ^ (int)(seed & 32767L) ^ 9319)] == null) {
            final byte[] keyBytes = new byte[] { };
            final long encrypted = keys[index];
            final byte[] input = new byte[] { };
            // The thread id is the cipherCache key, so each thread builds its own cipher objects
            // once and reuses them afterwards.
            final Long key = Thread.currentThread().getId();
            Object[] ciphers = (Object[]) cipherCache.get(key);
            final byte[] decrypted;
            try {
                if (ciphers == null) {
                    cipherCache.put(key, ciphers = new Object[] { Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) });
                }
                final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                final SecretKey secret = ((SecretKeyFactory) ciphers[1]).generateSecret(desKeySpec);
                final Cipher cipher = (Cipher) ciphers[0];
                // Mode 2 is Cipher.DECRYPT_MODE, and the IV comes from the per-thread entry.
                cipher.init(2, secret, (IvParameterSpec) ciphers[2]);
                decrypted = cipher.doFinal(input);
            }
            catch (Exception ex) {
                throw new RuntimeException("", ex);
            }
            // Only bytes 4 to 7 of the output are kept, packed big-endian. For example, bytes 00
            // 00 01 02 give 258.
            decryptedCache[index] = ((decrypted[4] & 0xFF) << 24 | (decrypted[5] & 0xFF) << 16 | (decrypted[6] & 0xFF) << 8 | (decrypted[7] & 0xFF));
        }
        return decryptedCache[index];
    }

    /**
     * Runs on the first invocation of a call site. It computes the value once, then retargets the
     * site to a constant handle that drops the (int, long) arguments, so later invocations return
     * the same int without calling decryptInt.
     */
    private static int bootstrapDecryptInt(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final Object[] arguments) {
        final int id = (int)arguments[0];
        final long seed = (long)arguments[1];
        final int decryptInt = decryptInt(id, seed);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant((Class)Integer.TYPE, decryptInt), 0, new Class[] { Integer.TYPE, Long.TYPE }));
        return decryptInt;
    }

    /**
     * The initial target gathers the call's (int, long) arguments into an Object[]. It prepends
     * lookup, the call site itself and name, then casts back to methodType, so the first
     * invocation lands in bootstrapDecryptInt.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        final MutableCallSite callSite = new MutableCallSite(methodType);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapDecryptIntHandle().asCollector((Class)Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, callSite, name }), methodType));
            return callSite;
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder("").append("").append(name).append("").append(methodType.toString()).toString(), ex);
        }
    }

    /**
     * Because T is inferred at each call site, checked throwables pass through without a throws
     * clause. The RuntimeException return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Uses slot 0 of LinkageCell.cells and links the call site on first use. A LinkageError is
     * stored in the slot, so every later call rethrows that same error instead of retrying.
     */
    private static int decryptSite0(final int id, final long seed) {
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptIntType()), null);
            } catch (final LinkageError error) {
                linkageCell = LinkageCell.keep(0, null, error);
            }
        }
        try {
             // The int cast and the (int, long) arguments must match decryptIntType exactly, or
             // invokeExact throws WrongMethodTypeException.
             return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(id, seed);
        } catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in slot 1, shared by every decryptSite method. failure turns
     * reflective exceptions into a LinkageError, so get rethrows them as errors.
     */
    private static MethodHandle bootstrapCallSiteHandle() {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(1)) == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ChatMessage2.class, "", bootstrapCallSiteType()), null);
            }
            catch (ReflectiveOperationException failure) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(failure));
            }
            catch (LinkageError noClassDefFoundError) {
                linkageCell = LinkageCell.keep(1, null, noClassDefFoundError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType bootstrapCallSiteType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptIntType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Identical to decryptSite0 but on slot 2, so it has its own call site and its own fixed
     * value.
     */
    private static int decryptSite1(final int id, final long seed) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(2)) == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptIntType()), null);
            }
            catch (LinkageError value) {
                linkageCell = LinkageCell.keep(2, null, value);
            }
        }
        try {
             return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(id, seed);
        } catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Identical to decryptSite0 but on slot 3, and used by the pre-1.13 read path.
     */
    private static int decryptSite2(final int id, final long seed) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(3)) == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptIntType()), null);
            }
            catch (LinkageError value) {
                linkageCell = LinkageCell.keep(3, null, value);
            }
        }
        try {
            return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(id, seed);
        } catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Identical to decryptSite0 but on slot 4, and used by write for 1.13.1 and newer.
     */
    private static int decryptSite3(final int id, final long seed) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(4)) == null) {
            try {
                linkageCell = LinkageCell.keep(4, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptIntType()), null);
            }
            catch (LinkageError value) {
                linkageCell = LinkageCell.keep(4, null, value);
            }
        }
        try {
            return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(id, seed);
        } catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Identical to decryptSite0 but on slot 5, and used by write for plain 1.13.
     */
    private static int decryptSite4(final int id, final long seed) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(5)) == null) {
            try {
                linkageCell = LinkageCell.keep(5, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptIntType()), null);
            }
            catch (LinkageError value) {
                linkageCell = LinkageCell.keep(5, null, value);
            }
        }
        try {
            return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(id, seed);
        } catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Identical to decryptSite0 but on slot 6, and used by the pre-1.13 write path.
     */
    private static int decryptSite5(final int id, final long seed) {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(6)) == null) {
            try {
                linkageCell = LinkageCell.keep(6, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptIntType()), null);
            }
            catch (LinkageError value) {
                linkageCell = LinkageCell.keep(6, null, value);
            }
        }
        try {
            return (int) ((CallSite) linkageCell.get()).getTarget().invokeExact(id, seed);
        } catch (final Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    /**
     * Caches the handle that bootstrapCallSite binds as each call site's first target, in slot 7.
     */
    private static MethodHandle bootstrapDecryptIntHandle() {
        LinkageCell linkageCell;
        if ((linkageCell = LinkageCell.cells.get(7)) == null) {
            try {
                linkageCell = LinkageCell.keep(7, MethodHandles.lookup().findStatic(ChatMessage2.class, "", bootstrapDecryptIntType()), null);
            }
            catch (ReflectiveOperationException failure) {
                linkageCell = LinkageCell.keep(7, null, LinkageCell.failure(failure));
            }
            catch (LinkageError noClassDefFoundError) {
                linkageCell = LinkageCell.keep(7, null, noClassDefFoundError);
            }
        }
        return (MethodHandle)linkageCell.get();
    }

    private static MethodType bootstrapDecryptIntType() {
        return MethodType.methodType(Integer.TYPE, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    /**
     * An immutable pair holding either a linked value or the LinkageError from linking it. Slots 0
     * and 2 to 6 hold call sites, and slots 1 and 7 hold method handles.
     */
    private static final class LinkageCell
    {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<LinkageCell> cells;

        LinkageCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only into an empty slot, so when threads race on first
         * use, every one of them gets back the winner's cell, which may not be the one it built.
         */
        static LinkageCell keep(final int cell, final Object value, final LinkageError linkageError) {
            LinkageCell.cells.compareAndSet(cell, null, new LinkageCell(value, linkageError));
            return LinkageCell.cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). It checks that the result is a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... arguments) {
            try {
                final Object made = methodHandle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, and the later checks replace it by exception type: for
         * example, a NoSuchMethodException becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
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
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as ChatMessage2.rethrow, reachable from the decryptSite methods
         * through this nested class.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Eight slots, indices 0 to 7, all empty until the first keep call for each one.
            cells = new AtomicReferenceArray(8);
        }
    }
}

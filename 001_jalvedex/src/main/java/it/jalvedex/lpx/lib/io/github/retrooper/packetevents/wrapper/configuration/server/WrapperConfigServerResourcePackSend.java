/*
 * Models the configuration-phase server packet that offers a resource pack: a pack id, URL, hash,
 * required flag and optional prompt. The constructors fill these fields for outgoing packets,
 * read() parses them from the buffer and write() serialises them; the pack id is present only on
 * 1.20.3 and newer servers. Integer limits for the hash come from the linkedInt methods. Each of
 * those links its own MutableCallSite once; decodeHash decrypts the value with DES and caches it,
 * and the call site is then rebound to a constant. The static initializer builds KEY_WORDS and the
 * caches before resolving MAX_HASH_LENGTH.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.configuration.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Mutable wrapper whose fields are set by a constructor, by read() or by copy(), and which write()
 * then emits in the same order read() consumes them.
 */
public class WrapperConfigServerResourcePackSend extends PacketWrapper<WrapperConfigServerResourcePackSend> {
    /**
     * Assigned once in the static initializer from linkedInt0, after the key and cache tables it
     * depends on exist.
     */
    public static final int MAX_HASH_LENGTH;
    private UUID packId;
    private String url;
    private String hash;
    private boolean required;
    private Component prompt;

    /**
     * Sets none of the fields itself; they stay null or false until read() or copy() runs.
     */
    public WrapperConfigServerResourcePackSend(PacketSendEvent event) {
        super(event);
    }

    /**
     * A fresh random UUID becomes the pack id, so two packets built this way never share one by
     * design.
     */
    public WrapperConfigServerResourcePackSend(String url, String hash, boolean required, @Nullable Component prompt) {
        this(UUID.randomUUID(), url, hash, required, prompt);
    }

    public WrapperConfigServerResourcePackSend(UUID packId, String url, String hash, boolean required, @Nullable Component prompt) {
        super(PacketType.Configuration.Server.RESOURCE_PACK_SEND);
        // Salt passed to linkedInt1; it is SEED combined by XOR with a per-call constant.
        long seed = SEED ^ 0x27FFC49E87B5L;
        boolean dead = WrapperConfigServerRegistryData.isGuardEnabled();
        try {

            if (dead) {
                // The length check runs before any field is stored, so a rejected hash throws and
                // no half-built object escapes.
                if (hash.length() > linkedInt1(16367, 0x1978F7BE36966F98L ^ seed)) {
                    throw new IllegalArgumentException("Hash is too long (max 40, was " + hash.length() + ")");
                }
                this.packId = packId;
                this.url = url;
                this.hash = hash;
                this.required = required;
                this.prompt = prompt;
            }
        } catch (IllegalArgumentException e) {
            // unwrap returns its argument unchanged, so the same exception is rethrown.
            throw unwrap(e);
        }
        try {

            // A non-null token ends the constructor here, which skips the flag update below.
            if (PacketWrapper.getGuardToken() != null) {
                return;
            }
        } catch (
                IllegalArgumentException e) {
            throw unwrap(e);
        }
        // Stores the inverse of the flag value read at the start of this constructor.
        WrapperConfigServerRegistryData.setGuardEnabled(!dead);
    }

    @Override
    public void read() {
        // Salt passed to linkedInt2 for the hash read limit.
        long castID = SEED ^ 0x69C3D6B1DC69L;
        boolean unread = WrapperConfigServerRegistryData.isGuardEnabled();
        try {

            // Computed before the body is read; the same variable is reused below.
            boolean newer = this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_3);
            if (unread) {
                if (newer) {

                    try {
                        // Only 1.20.3+ buffers carry the pack id, mirroring the check in write().
                        this.packId = this.readUUID();
                    } catch (IllegalArgumentException e) {
                        throw unwrap(e);
                    }

                }

                this.url = this.readString();
                // Caps the hash length by the value resolved through linkedInt2.
                this.hash = this.readString(linkedInt2(16367, 0x1978B98224B93444L ^ castID));
                this.required = this.readBoolean();
                // Overwrites the version result with the prompt-present flag from the buffer; when
                // the body is skipped, newer still holds the version result.
                newer = this.readBoolean();
            }
            if (newer) {
                // A prompt component follows only when the preceding flag is true.
                this.prompt = this.readComponent();

            }
        } catch (IllegalArgumentException e) {
            throw unwrap(e);
        }
    }

    @Override
    public void write() {
        // Salt passed to linkedInt3 for the hash write limit.
        long seed = SEED ^ 0x2B8625BE740DL;
        // When true, the packet body is skipped and only the absent-prompt marker at the end is
        // written.
        boolean skipBody = WrapperConfigServerRegistryData.isGuardDisabled();
        try {

            if (!skipBody) {
                // Pack id is emitted only for 1.20.3+, matching read().
                if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_20_3)) {

                    try {
                        this.writeUUID(this.packId);
                    } catch (IllegalArgumentException e) {
                        throw unwrap(e);
                    }

                }

                this.writeString(this.url);
                // Hash is written with the cap resolved through linkedInt3.
                this.writeString(this.hash, linkedInt3(21590, 0x32C10322CC14F798L ^ seed));
                this.writeBoolean(this.required);
                if (this.prompt != null) {

                    try {
                        // The true marker must precede the component so the reader knows to parse
                        // it.
                        this.writeBoolean(true);
                        this.writeComponent(this.prompt);
                        if (!skipBody) {
                            // Returns so the false marker below is not written after a prompt.
                            return;
                        }

                    } catch (IllegalArgumentException e) {
                        throw unwrap(e);
                    }
                    PacketWrapper.updateGuardTokens(new String[3]);

                }
            }
            // Marks an absent prompt, and is the whole output when the body is skipped.
            this.writeBoolean(false);
        } catch (
                IllegalArgumentException e) {
            throw unwrap(e);
        }
    }

    @Override
    public void copy(WrapperConfigServerResourcePackSend wrapper) {
        // Copies references, so both wrappers share the same UUID and Component instances.
        this.packId = wrapper.packId;
        this.url = wrapper.url;
        this.hash = wrapper.hash;
        this.required = wrapper.required;
        this.prompt = wrapper.prompt;
    }

    public UUID getPackId() {
        return this.packId;
    }

    public void setPackId(UUID packId) {
        this.packId = packId;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHash() {
        return this.hash;
    }

    /**
     * Stores the value as given, without the length check the public constructor applies.
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    public boolean isRequired() {
        return this.required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public Component getPrompt() {
        return this.prompt;
    }

    public void setPrompt(Component prompt) {
        this.prompt = prompt;
    }

    /**
     * Base value that each method XORs with its own constant to form a salt.
     */
    private static final long SEED;
    /**
     * One long per 8-byte block decrypted in the static initializer.
     */
    private static final long[] KEY_WORDS;
    /**
     * Lazily filled ints; a null slot means that index has not been decoded yet.
     */
    private static final Integer[] HASH_CACHE;
    /**
     * Keyed by thread id; each value holds a Cipher, a DES SecretKeyFactory and a zero IV, reused
     * on later calls from the same thread.
     */
    private static final Map CIPHER_CACHE;
    /**
     * Returns its argument unchanged.
     */
    private static IllegalArgumentException unwrap(
            IllegalArgumentException cause) {
        return cause;
    }

    // Decrypts the int constant for the given id once and caches it per index.
    private static int decodeHash(int id, long salt) {
        // The index must land within HASH_CACHE's three slots; any other value makes the array
        // access throw ArrayIndexOutOfBoundsException.
        int index = id ^ (int) (salt & 0x7FFFL) ^ 0x1247;
        if (HASH_CACHE[index] == null) {
            byte[] keyBytes = new byte[]{};
            long word = KEY_WORDS[index];
            byte[] input;
            input = new byte[]{};
            // Using the thread id as the key gives each thread its own Cipher, whose init and
            // doFinal state is not shared.
            Long token = Thread.currentThread().getId();
            Object[] store = (Object[]) CIPHER_CACHE.get(token);
            byte[] result;

            try {
                if (store == null) {
                    store = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"),
                            SecretKeyFactory.getInstance("DES"),
                            new IvParameterSpec(new byte[8])};
                    CIPHER_CACHE.put(token, store);

                }

                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey key2 = ((SecretKeyFactory) store[1]).generateSecret(keySpec);
                Cipher decrypt = (Cipher) store[0];
                // Mode 2 is Cipher.DECRYPT_MODE, with the all-zero IV held in the store.
                decrypt.init(2, key2, (IvParameterSpec) store[2]);
                result = decrypt.doFinal(input);

            } catch (Exception e) {

                throw new RuntimeException(
                        "it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/configuration/server/WrapperConfigServerResourcePackSend",
                        e);
            }

            // Takes bytes 4 to 7 of the block as a big-endian int and ignores bytes 0 to 3; for
            // example, bytes 00 00 01 2C give 300.
            int hash0 = (result[4] & 255) << 24 | (result[5] & 255) << 16 | (result[6] & 255) << 8
                    | result[7] & 255;
            // Cached so later calls for this index skip the cipher.
            HASH_CACHE[index] = hash0;
        }

        return HASH_CACHE[index];
    }

    /**
     * Serves as the first target of a call site. It decodes the value, then rebinds the site to a
     * constant handle that drops the int and long arguments, so later calls return the int
     * directly.
     */
    private static int bootstrapHash(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        int index = (Integer) args[0];
        int hashx = decodeHash(index, (Long) args[1]);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, hashx), 0, int.class, long.class));
        return hashx;
    }

    /**
     * Builds a MutableCallSite of the requested type whose initial target is bootstrapHash, with
     * lookup, site and name prebound.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            Object[] arguments = new Object[]{lookup, site, name};
            MethodHandle bootstrap = bootstrapHashHandle();
            // For type (int,long)int, asCollector over two arguments gives
            // (Lookup,MutableCallSite,String,Object,Object)int. Inserting the three prebound
            // values leaves (Object,Object)int, and explicitCastArguments boxes that into
            // (int,long)int.
            MethodHandle target = MethodHandles.insertArguments(bootstrap.asCollector(Object[].class, type.parameterCount()), 0, arguments);
            site.setTarget(MethodHandles.explicitCastArguments(target, type));

        } catch (Exception e) {

            throw new RuntimeException(
                    "it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/configuration/server/WrapperConfigServerResourcePackSend"
                            + " : " + name + " : " + type.toString(),
                    e);
        }

        return site;
    }

    /**
     * The unchecked cast lets any throwable, checked or not, leave the static initializer without
     * being wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell slot 0. The call site is linked on first use, and a LinkageError is cached too, so
     * every later call rethrows that same error.
     */
    private static int linkedInt0(int id, long salt) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {

            try {
                cell = LinkageCell.keep(0, LinkageCell.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), (LinkageError) null);

            } catch (LinkageError error) {
                cell = LinkageCell.keep(0, (Object) null, error);
            }
        }

        try {
            // invokeExact needs the exact (int,long)int shape given by intSiteType.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);

        } catch (Throwable thrown) {

            // Passes the throwable through unchanged, including checked ones.
            throw LinkageCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Uses cell slot 1: a handle to a static method of bootstrapType's shape, resolved once and
     * shared by all linkedInt methods.
     */
    private static MethodHandle intBootstrap() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {

            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(WrapperConfigServerResourcePackSend.class, "", bootstrapType()), (LinkageError) null);

            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into LinkageErrors so they can be cached like
                // linkage errors.
                cell = LinkageCell.keep(1, (Object) null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class[] shape = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, shape);
    }

    private static MethodType intSiteType() {
        Class[] shape = new Class[]{int.class, long.class};
        return MethodType.methodType(int.class, shape);
    }

    /**
     * Same scheme as linkedInt0 but in slot 2, so it has its own call site and constant.
     */
    private static int linkedInt1(int id, long salt) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {

            try {
                cell = LinkageCell.keep(2, LinkageCell.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), (LinkageError) null);

            } catch (LinkageError error) {
                cell = LinkageCell.keep(2, (Object) null, error);
            }
        }

        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);

        } catch (Throwable thrown) {

            throw LinkageCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 3; its own call site, used for the hash read limit.
     */
    private static int linkedInt2(int id, long salt) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {

            try {
                cell = LinkageCell.keep(3, LinkageCell.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), (LinkageError) null);

            } catch (LinkageError error) {
                cell = LinkageCell.keep(3, (Object) null, error);
            }
        }

        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);

        } catch (Throwable thrown) {

            throw LinkageCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 4; its own call site, used for the hash write limit.
     */
    private static int linkedInt3(int id, long salt) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {

            try {
                cell = LinkageCell.keep(4, LinkageCell.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), (LinkageError) null);

            } catch (LinkageError error) {
                cell = LinkageCell.keep(4, (Object) null, error);
            }
        }

        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(id, salt);

        } catch (Throwable thrown) {

            throw LinkageCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Uses cell slot 5: the handle to bootstrapHash, resolved once with bootstrapHashType's shape.
     */
    private static MethodHandle bootstrapHashHandle() {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {

            try {
                cell = LinkageCell.keep(
                        5, MethodHandles.lookup().findStatic(WrapperConfigServerResourcePackSend.class, "", bootstrapHashType()), (LinkageError) null
                );

            } catch (ReflectiveOperationException error) {
                cell = LinkageCell.keep(5, (Object) null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                cell = LinkageCell.keep(5, (Object) null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrapHash's parameters: Lookup, MutableCallSite, String and the collected
     * Object[].
     */
    private static MethodType bootstrapHashType() {
        Class[] shape = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(int.class, shape);
    }

    static {

        try {
            // Must be set first, because the derived salt and every per-method salt depend on it.
            SEED = 13993165440389L;
            CIPHER_CACHE = new HashMap(13);
            long salt = SEED ^ 0x65E72995DF5DL;
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] saltKey = new byte[8];
            // Splits the salt into eight big-endian key bytes; for example, a salt of
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            saltKey[0] = (byte) ((int) (salt >>> 56));

            for (int salti = 1; salti < 8; ++salti) {
                // Shifting left by 8*i and then right by 56 isolates byte i from the top.
                saltKey[salti] = (byte) ((int) (salt << salti * 8 >>> 56));
            }

            // Decrypt mode with a zero IV, as in decodeHash.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(saltKey)),
                    new IvParameterSpec(new byte[8]));
            String encKeyString = "";
            long[] encKeys = new long[3];
            int decKeyIndex = 0;
            int length = encKeyString.length();

            do {
                // Each pass takes the next eight characters as ISO-8859-1 bytes, which map one
                // char to one byte.
                byte[] keyBytes = encKeyString.substring(decKeyIndex, decKeyIndex + 8).getBytes("ISO-8859-1");
                long encKey = (long) (keyBytes[0] & 255) << 56
                        | (long) (keyBytes[1] & 255) << 48
                        | (long) (keyBytes[2] & 255) << 40
                        | (long) (keyBytes[3] & 255) << 32
                        | (long) (keyBytes[4] & 255) << 24
                        | (long) (keyBytes[5] & 255) << 16
                        | (long) (keyBytes[6] & 255) << 8
                        | (long) (keyBytes[7] & 255);
                byte[] encKeyBytes = cipher.doFinal(new byte[]{});
                // Packs the eight decrypted bytes big-endian into slot decKeyIndex/8; encKeys has
                // three slots, so 24 characters at most fit.
                encKeys[decKeyIndex / 8] =
                        (long) (encKeyBytes[0] & 255) << 56
                                | (long) (encKeyBytes[1] & 255) << 48
                                | (long) (encKeyBytes[2] & 255) << 40
                                | (long) (encKeyBytes[3] & 255) << 32
                                | (long) (encKeyBytes[4] & 255) << 24
                                | (long) (encKeyBytes[5] & 255) << 16
                                | (long) (encKeyBytes[6] & 255) << 8
                                | (long) (encKeyBytes[7] & 255);
                decKeyIndex += 8;
            } while (decKeyIndex < length);

            KEY_WORDS = encKeys;
            // Three slots, matching the number of KEY_WORDS entries.
            HASH_CACHE = new Integer[3];
            // Has to run last: linkedInt0 reaches decodeHash, which needs CIPHER_CACHE, KEY_WORDS
            // and HASH_CACHE already assigned.
            MAX_HASH_LENGTH = linkedInt0(29444, salt ^ 0x32E3EB9BCAAE7B99L);
        } catch (Throwable thrown) {

            // Rethrows unchanged; the JVM then fails class initialisation, wrapping non-Error
            // throwables in ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Holds the one-time outcome of a linkage step: either a value or the LinkageError it raised.
     */
    private static final class LinkageCell {
        /**
         * Six slots, one for each id from 0 to 5 used above.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int id, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored cell, so racing threads all read back the
            // winner's cell.
            cells.compareAndSet(id, null, new LinkageCell(value, error));
            return (LinkageCell) cells.get(id);
        }

        Object get() {
            // A stored failure is rethrown on every get, never retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap, then requires a CallSite whose target type equals args[2], the
         * requested MethodType. Errors propagate as they are, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object instance = bootstrap.invokeWithArguments(args);
                if (!(instance instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) instance).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return instance;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only bootstraps that take at least two parameters with a Lookup first; the
         * result passes through an identity handle of type args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Reuses a LinkageError cause when there is one. Otherwise it picks the error type
         * matching the reflective exception, defaulting to IncompatibleClassChangeError, and keeps
         * the original cause, or the source itself, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) {
                return (LinkageError) source.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(source.getMessage());
                if (source instanceof IllegalAccessException) {
                    error = new IllegalAccessError(source.getMessage());
                }

                if (source instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(source.getMessage());
                }

                if (source instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(source.getMessage());
                }

                ((LinkageError) error).initCause(source.getCause() == null ? source : source.getCause());
                return (LinkageError) error;
            }
        }

        /**
         * Same unchecked-cast rethrow as rethrow, used by the linkedInt methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

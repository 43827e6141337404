/*
 * Wraps the server packet that spawns a painting entity: it holds the entity id, UUID, optional
 * painting type, block position and facing, and converts them to and from the wire in read and
 * write, choosing each field's layout from the server version at the 1.8, 1.9 and 1.13 thresholds.
 * Both methods first fetch a flag array from WrapperPlayServerTeams.controlFlags, and every
 * version check also depends on whether it is null. The int passed to readString and writeString
 * comes from static machinery in the second half: the static initializer fills a DES-decrypted key
 * table, decryptInt decodes and caches one entry per index, and decryptSiteOne and decryptSiteTwo
 * reach it through mutable call sites linked by bootstrap. CallSiteLinkage keeps each resolved
 * handle, call site or linkage error in an atomic slot, so the first stored result is reused by
 * every later call.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.Direction;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.PaintingType;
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
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.Nullable;

/**
 * Mutable holder whose fields are filled either by a constructor or by read, and whose values
 * write serializes back.
 */
public class WrapperPlayServerSpawnPainting extends PacketWrapper<WrapperPlayServerSpawnPainting> {
    private int entityId;
    private UUID uuid;
    @Nullable
    private PaintingType type;
    private Vector3i position;
    private Direction direction;

    /**
     * Used when decoding an intercepted packet; the fields stay unset until read fills them.
     */
    public WrapperPlayServerSpawnPainting(PacketSendEvent event) {
        super(event);
    }

    /**
     * Uses the all-zero UUID and no type, which suits pre-1.9 servers where no UUID is sent.
     */
    public WrapperPlayServerSpawnPainting(int entityId, Vector3i position, Direction direction) {
        this(entityId, new UUID(0, 0), null, position, direction);
    }

    public WrapperPlayServerSpawnPainting(int entityId, UUID uuid, Vector3i position, Direction direction) {
        this(entityId, uuid, null, position, direction);
    }

    /**
     * Every other building constructor delegates here, so the packet type is always
     * SPAWN_PAINTING.
     */
    public WrapperPlayServerSpawnPainting(int entityId, UUID uuid, @Nullable PaintingType type, Vector3i position, Direction direction) {
        super(PacketType.Play.Server.SPAWN_PAINTING);
        this.entityId = entityId;
        this.uuid = uuid;
        this.type = type;
        this.position = position;
        this.direction = direction;
    }

    @Override
    public void read() {
        // Combines the class-wide cipherKey with a per-method constant; the result is XORed again
        // at the call site below to form the decryptSiteOne argument.
        long seed = cipherKey ^ 0x6be39cd9b96bL;
        // A null flag array sends every branch down its legacy path
        String[] flowFlags = WrapperPlayServerTeams.controlFlags();
        // The entity id comes first as a VarInt on every version.
        this.entityId = this.readVarInt();
        // 1.9 and newer carry a UUID; otherwise the nil UUID is stored so getUUID never returns
        // null after a read.
        if (flowFlags != null && this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
            this.uuid = this.readUUID();
        } else {
            this.uuid = new UUID(0, 0);
        }
        // 1.13 and newer send a numeric registry id, while older servers send the painting's title
        // as a string, which getByTitle resolves.
        if (flowFlags != null && this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13)) {
            this.type = PaintingType.getById(this.readVarInt());
        } else {
            // The decrypted int is passed as readString's int argument, and once the site is
            // linked every later call returns that same value.
            this.type = PaintingType.getByTitle(this.readString(decryptSiteOne(30829, 0x1048353b0a7053a1L ^ seed)));
        }
        // Stored as 1 or 0: 1 on 1.8 and newer, where the position is one packed block position
        // instead of three ints.
        int newerThanOrEquals = this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_8) ? 1 : 0;
        if (flowFlags == null) {
            int x = newerThanOrEquals;
            int y = this.readInt();
            int z = this.readInt();
            this.position = new Vector3i(x, y, z);
        } else if (newerThanOrEquals != 0) {
            // From 1.8 the coordinates come as one packed long that readBlockPosition unpacks.
            this.position = this.readBlockPosition();
        } else {
            // Before 1.8 each coordinate is a full 32-bit int, in x, y, z order.
            int x = this.readInt();
            int y = this.readInt();
            int z = this.readInt();
            this.position = new Vector3i(x, y, z);
        }
        // The facing is a horizontal index, sent as one unsigned byte from 1.8 and as a four-byte
        // int before.
        if (flowFlags != null && this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_8)) {
            this.direction = Direction.getByHorizontalIndex(this.readUnsignedByte());
        } else {
            this.direction = Direction.getByHorizontalIndex(this.readInt());
        }
    }

    @Override
    public void write() {
        // Per-method seed for write, paired with the constant passed to decryptSiteTwo below.
        long seed = cipherKey ^ 0x29a66fd6110fL;
        String[] flowFlags = WrapperPlayServerTeams.controlFlags();
        // Fields must go out in the same order read consumes them, or the client misparses every
        // later field.
        this.writeVarInt(this.entityId);
        // Holds the 1.9 test at first and is reassigned to the 1.13 test only when flags are
        // present, so the type branch uses whichever test was stored last.
        boolean newerThanOrEquals = this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9);
        if (flowFlags != null) {
            if (newerThanOrEquals) {
                this.writeUUID(this.uuid);
            }
            newerThanOrEquals = this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_13);
        }
        if (newerThanOrEquals) {
            // getId on the painting type, so type must be non-null here.
            this.writeVarInt(this.type.getId());
        }
        if (!newerThanOrEquals || flowFlags == null) {
            // The title string is used when the numeric id is not; its int argument comes from the
            // second call site.
            this.writeString(this.type.getTitle(), decryptSiteTwo(25630, 0x1fa700ea05cf67b7L ^ seed));
        }
        if (flowFlags == null) {
            this.writeInt(this.position.z);
        } else if (this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_8)) {
            // getSerializedPosition packs x, y and z into one long using the bit layout for the
            // given server version.
            long serializedPos = this.position.getSerializedPosition(this.serverVersion);
            this.writeLong(serializedPos);
        } else {
            // Pre-1.8 layout, matching the three readInt calls in read.
            this.writeInt(this.position.x);
            this.writeInt(this.position.y);
            this.writeInt(this.position.z);
        }
        // Mirrors read: one byte for the index from 1.8, a full int before.
        if (flowFlags != null && this.serverVersion.isNewerThanOrEquals(ServerVersion.V_1_8)) {
            this.writeByte(this.direction.getHorizontalIndex());
        } else {
            this.writeInt(this.direction.getHorizontalIndex());
        }
    }

    @Override
    public void copy(WrapperPlayServerSpawnPainting wrapper) {
        // Copies references only, so the UUID, type, position and direction objects become shared
        // with the source wrapper.
        this.entityId = wrapper.entityId;
        this.uuid = wrapper.uuid;
        this.type = wrapper.type;
        this.position = wrapper.position;
        this.direction = wrapper.direction;
    }

    public int getEntityId() {
        return this.entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Wrapped in Optional because type stays null unless a constructor or setter supplied one.
     */
    public Optional<PaintingType> getType() {
        return Optional.ofNullable(this.type);
    }

    public void setType(@Nullable PaintingType type) {
        this.type = type;
    }

    public Vector3i getPosition() {
        return this.position;
    }

    public void setPosition(Vector3i position) {
        this.position = position;
    }

    public Direction getDirection() {
        return this.direction;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * Base value mixed into every per-method seed and into the DES key derived in the static
     * initializer.
     */
    private static final long cipherKey;
    /**
     * One 64-bit key per index; decryptInt reads the entry selected by its arguments.
     */
    private static final long[] decodedKeys;
    /**
     * Memoizes decryptInt per index: a null slot means that value is not yet decoded.
     */
    private static final Integer[] cachedValues;
    /**
     * Maps a thread id to its own Cipher, key factory and IV, because Cipher objects keep state
     * between init and doFinal.
     */
    private static final Map threadCipherCache;

    // Decodes the key table that decryptInt reads from
    static {
        try {
            // Assigned first because fieldSeed, and through it the DES key, is derived from it.
            cipherKey = 16055725432967L;
            long fieldSeed = cipherKey ^ 0x6b154f5dd92fL;
            threadCipherCache = new HashMap(13);
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Splits fieldSeed big-endian into eight key bytes: for byte i, shifting left by 8i
            // and then unsigned right by 56 isolates bits 56-8i to 63-8i, so i = 1 takes bits 48
            // to 55.
            keyBytes[0] = (byte) (fieldSeed >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (fieldSeed << i * 8 >>> 56);
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey key = skf.generateSecret(spec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            String s = "";
            int len = s.length();
            long[] blocks = new long[2];
            int blockIdx = 0;
            int offset = 0;

            // Walks the string in 8-character chunks; ISO-8859-1 maps each char to one byte, so
            // every chunk yields exactly eight bytes.
            do {
                offset += 8;
                byte[] input = s.substring(offset - 8, offset).getBytes("ISO-8859-1");
                int idx = blockIdx++;
                // Packs the chunk's bytes big-endian into a long; masking with 0xFF stops sign
                // extension of negative bytes.
                long block = ((input[0] & 0xFFL) << 56) | ((input[1] & 0xFFL) << 48) |
                             ((input[2] & 0xFFL) << 40) | ((input[3] & 0xFFL) << 32) |
                             ((input[4] & 0xFFL) << 24) | ((input[5] & 0xFFL) << 16) |
                             ((input[6] & 0xFFL) << 8) | (input[7] & 0xFFL);
                byte[] output = cipher.doFinal(new byte[]{});
                long encrypted = ((output[0] & 0xFFL) << 56) | ((output[1] & 0xFFL) << 48) |
                                 ((output[2] & 0xFFL) << 40) | ((output[3] & 0xFFL) << 32) |
                                 ((output[4] & 0xFFL) << 24) | ((output[5] & 0xFFL) << 16) |
                                 ((output[6] & 0xFFL) << 8) | (output[7] & 0xFFL);
                // Slots are filled in chunk order, so the table's length must match the chunk
                // count.
                blocks[idx] = encrypted;
            } while (offset < len);

            decodedKeys = blocks;
            // Two slots, one per key in decodedKeys, all starting null.
            cachedValues = new Integer[2];
        } catch (Throwable t) {
            // Rethrows the original throwable unwrapped, checked or not, so class initialization
            // fails with it.
            throw rethrow(t);
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static RuntimeException unwrap(RuntimeException e) {
        return e;
    }

    /**
     * Picks the table index by XORing muxKey, the low 15 bits of callSiteSeed and a constant; each
     * caller's pair must land on 0 or 1, the table's bounds, or the array access throws.
     */
    private static int decryptInt(int muxKey, long callSiteSeed) {
        int idx = muxKey ^ ((int) (callSiteSeed & 32767L)) ^ 12833;
        if (cachedValues[idx] == null) {
            byte[] keyBytes = {};
            long key = decodedKeys[idx];
            byte[] input = {};
            byte[] output;
            // Keyed by thread id so each thread reuses its own cipher objects instead of building
            // new ones on every call.
            Long thread = Thread.currentThread().getId();
            Object[] cached = (Object[]) threadCipherCache.get(thread);
            try {
                if (cached == null) {
                    cached = (new Object[] {
                            Cipher.getInstance("DES/CBC/NoPadding"),
                            SecretKeyFactory.getInstance("DES"),
                            new IvParameterSpec(new byte[8])
                    });
                    // The three objects are stored in a fixed order, and the casts below read them
                    // back by position 0, 1 and 2.
                    threadCipherCache.put(thread, cached);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
                Cipher cipher = (Cipher) cached[0];
                cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cached[2]);
                output = cipher.doFinal(input);
            } catch (Exception ex) {
                // Any cipher failure becomes an unchecked exception whose message is this class's
                // path.
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/server/WrapperPlayServerSpawnPainting", ex);
            }
            // Builds the result big-endian from the last four output bytes; bytes 00 00 01 00
            // there give 256.
            int result = (output[4] & 0xFF) << 24 | (output[5] & 0xFF) << 16 | (output[6] & 0xFF) << 8 | (output[7] & 0xFF);
            // Cached so each index is decrypted at most once per stored value.
            cachedValues[idx] = result;
        }
        return cachedValues[idx].intValue();
    }

    /**
     * Immutable record of either a linked value or a linkage error, kept in four slots: 0 and 2
     * hold the call sites for decryptSiteOne and decryptSiteTwo, 1 the bootstrap handle, and 3 the
     * bootstrapTarget handle.
     */
    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells;

        private final Object value;
        private final LinkageError error;

        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(4);
        }

        private CallSiteLinkage(Object callSiteValue, LinkageError callSiteError) {
            value = callSiteValue;
            error = callSiteError;
        }

        private static CallSiteLinkage keep(int index, Object callSiteValue, LinkageError callSiteError) {
            // Only the first store into an empty slot wins; a thread that loses the race gets the
            // winner back from cells.get, so every caller shares one result.
            cells.compareAndSet(index, null, new CallSiteLinkage(callSiteValue, callSiteError));
            return cells.get(index);
        }

        /**
         * Rethrowing a stored error on every call makes a failed link fail the same way each time
         * rather than retrying.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Invokes the bootstrap handle with a lookup, a name and a MethodType, and accepts the
         * result only if it is a CallSite whose target type equals that MethodType, the third
         * argument; Errors pass through and anything else becomes a BootstrapMethodError.
         */
        private static Object site(MethodHandle fieldDecryptor, Object... fieldCtorArgs) {
            Object r;
            try {
                Object localCallSite = fieldDecryptor.invokeWithArguments(fieldCtorArgs);
                if (!(localCallSite instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) localCallSite).getTarget().type().equals((fieldCtorArgs[2])))
                    throw new WrongMethodTypeException();
                r = localCallSite;
            } catch (Error rethrowable) {
                throw rethrowable;
            } catch (Throwable xx) {
                throw new BootstrapMethodError(xx);
            }
            return r;
        }

        private static Object constant(MethodHandle fieldDecryptor, Object... fieldCtorArgs) {
            Object r = new Object();
            try {
                if ((!(fieldDecryptor.type().parameterCount() >= 2)) || (!fieldDecryptor.type().parameterType(0).equals(MethodHandles.Lookup.class)))
                    throw new BootstrapMethodError();
                Object localConstant = (MethodHandles.identity(((Class<?>) fieldCtorArgs[2])).invoke(fieldDecryptor.invokeWithArguments(fieldCtorArgs)));

                r = localConstant;
            } catch (Error rethrowable) {
                throw rethrowable;
            } catch (Throwable xx) {
                throw new BootstrapMethodError(xx);
            }
            return r;
        }

        /**
         * Maps a reflective failure to a LinkageError: a cause that already is one is returned as
         * is, and otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * map to their matching Error types, with IncompatibleClassChangeError for the rest.
         */
        private static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return ((LinkageError) thrown.getCause());
            }

            LinkageError normalized = new IncompatibleClassChangeError(thrown.getMessage());

            if (thrown instanceof IllegalAccessException) {
                normalized = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
                normalized = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
                normalized = new NoSuchFieldError(thrown.getMessage());
            }

            // Keeps the underlying cause when present, otherwise the reflective exception itself.
            normalized.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return normalized;
        }

        /**
         * The unchecked cast to T is erased, so the original throwable is thrown unwrapped; the
         * return type lets callers write throw pass(x) so the compiler sees the path end.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) ((Throwable) thrown);
        }
    }

    /**
     * Same unwrapped rethrow as pass, used by the static initializer.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable) throws T {
        throw (T) ((Throwable) paramThrowable);
    }

    /**
     * Lazily looks up a static method of this class with the bootstrap signature and caches it in
     * slot 1; a lookup failure is cached too and rethrown by get.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(1);

        if (localCallSiteLinkage == null) {
            try {
                localCallSiteLinkage = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                WrapperPlayServerSpawnPainting.class,
                                "",
                                bootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException rethrowable) {
                localCallSiteLinkage = CallSiteLinkage.keep(
                        1,
                        null,
                        CallSiteLinkage.failure(
                                rethrowable
                        )
                );
            } catch (LinkageError rethrowable) {
                localCallSiteLinkage = CallSiteLinkage.keep(
                        1,
                        null,
                        rethrowable
                );
            }
        }

        return (MethodHandle) localCallSiteLinkage.get();
    }

    /**
     * Lookup, String and MethodType returning CallSite, the signature that bootstrap has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] tmp = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };

        return MethodType.methodType(
                CallSite.class,
                tmp
        );
    }

    /**
     * (int, long) returning int, the signature of decryptInt and of both site methods, so their
     * invokeExact calls match the call site type exactly.
     */
    private static MethodType decryptIntType() {
        Class<?>[] tmp = new Class<?>[] {
                int.class,
                long.class
        };

        return MethodType.methodType(
                int.class,
                tmp
        );
    }

    /**
     * Same lazy lookup and caching as bootstrapHandle, but for the bootstrapTarget signature in
     * slot 3.
     */
    private static MethodHandle bootstrapTargetHandle() {
        CallSiteLinkage localCallSiteLinkage = CallSiteLinkage.cells.get(3);

        if (localCallSiteLinkage == null) {
            try {
                localCallSiteLinkage = CallSiteLinkage.keep(
                        3,
                        MethodHandles.lookup().findStatic(
                                WrapperPlayServerSpawnPainting.class,
                                "",
                                bootstrapTargetType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException rethrowable) {
                localCallSiteLinkage = CallSiteLinkage.keep(
                        3,
                        null,
                        CallSiteLinkage.failure(
                                rethrowable
                        )
                );
            } catch (LinkageError rethrowable) {
                localCallSiteLinkage = CallSiteLinkage.keep(
                        3,
                        null,
                        rethrowable
                );
            }
        }

        return (MethodHandle) localCallSiteLinkage.get();
    }

    /**
     * Lookup, MutableCallSite, String and Object[] returning int, the signature that
     * bootstrapTarget has.
     */
    private static MethodType bootstrapTargetType() {
        Class<?>[] tmp = new Class<?>[] {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                Object[].class
        };

        return MethodType.methodType(
                int.class,
                tmp
        );
    }

    // Resolves the value once, then pins the call site to that constant
    private static int bootstrapTarget(MethodHandles.Lookup bootstrapLookup, MutableCallSite callSite, String name, Object[] metadata) {
        // metadata holds the two call arguments collected into an array by bootstrap; XOR with
        // zero leaves them unchanged.
        int localResult = decryptInt(
                ((Integer) metadata[0]) ^ 0,
                ((Long) metadata[1]) ^ 0L
        );

        MethodHandle target = MethodHandles.constant(
                int.class,
                localResult
        );

        // After this the site ignores its arguments and returns localResult, so every later call
        // through the same site yields the first value whatever is passed; dropArguments keeps the
        // (int, long) type so the target still matches the site.
        callSite.setTarget(
                MethodHandles.dropArguments(
                        target,
                        0,
                        int.class,
                        long.class
                )
        );

        return localResult;
    }

    /**
     * Creates a mutable call site of the requested type whose first target is bootstrapTarget with
     * the lookup, the site itself and the name bound, and the remaining call arguments collected
     * into an Object array.
     */
    private static CallSite bootstrap(MethodHandles.Lookup bootstrapLookup, String name, MethodType callDescriptor) {
        MutableCallSite wrapper;

        wrapper = new MutableCallSite(callDescriptor);

        try {
            MethodHandle bootstrapTarget = bootstrapTargetHandle();

            MethodHandle callSiteTarget = MethodHandles.insertArguments(
                    bootstrapTarget.asCollector(
                            Object[].class,
                            callDescriptor.parameterCount()
                    ),
                    0,
                    bootstrapLookup,
                    wrapper,
                    name
            );

            // explicitCastArguments boxes the int and long arguments into the Object array's
            // element type so the target's type equals callDescriptor, which site checks.
            wrapper.setTarget(
                    MethodHandles.explicitCastArguments(
                            callSiteTarget,
                            callDescriptor
                    )
            );

            return wrapper;
        } catch (Exception exception) {
            // The message names this class's path, the site name and the descriptor, to identify
            // which link failed.
            throw new RuntimeException(
                    new StringBuilder()
                            .append("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/server/WrapperPlayServerSpawnPainting")
                            .append(" : ")
                            .append(name)
                            .append(" : ")
                            .append(callDescriptor.toString())
                            .toString(),
                    exception
            );
        }
    }

    /**
     * On first use links slot 0 through bootstrapHandle and site and caches the call site; each
     * call then invokes its target, and the int cast is required for invokeExact to match the
     * (int, long) returning int type.
     */
    private static int decryptSiteOne(int muxKey, long callSiteSeed) {
        try {
            CallSiteLinkage localCallSiteLinkage =
                    CallSiteLinkage.cells.get(0);

            if (localCallSiteLinkage == null) {
                try {
                    localCallSiteLinkage = CallSiteLinkage.keep(
                            0,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    decryptIntType()
                            ),
                            null
                    );
                } catch (java.lang.LinkageError rethrowable) {
                    localCallSiteLinkage = CallSiteLinkage.keep(
                            0,
                            null,
                            rethrowable
                    );
                }
            }

            return (int) ((CallSite) localCallSiteLinkage.get())
                    .getTarget()
                    .invokeExact(
                            muxKey,
                            callSiteSeed
                    );
        } catch (java.lang.Throwable xx) {
            // Any throwable, including a cached linkage error, is rethrown unwrapped.
            throw CallSiteLinkage.pass(xx);
        }
    }

    /**
     * Same as decryptSiteOne but uses slot 2, so its pinned value is independent of the first
     * site's.
     */
    private static int decryptSiteTwo(int muxKey, long callSiteSeed) {
        try {
            CallSiteLinkage localCallSiteLinkage =
                    CallSiteLinkage.cells.get(2);

            if (localCallSiteLinkage == null) {
                try {
                    localCallSiteLinkage = CallSiteLinkage.keep(
                            2,
                            CallSiteLinkage.site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "",
                                    decryptIntType()
                            ),
                            null
                    );
                } catch (java.lang.LinkageError rethrowable) {
                    localCallSiteLinkage = CallSiteLinkage.keep(
                            2,
                            null,
                            rethrowable
                    );
                }
            }

            return (int) ((CallSite) localCallSiteLinkage.get())
                    .getTarget()
                    .invokeExact(
                            muxKey,
                            callSiteSeed
                    );
        } catch (java.lang.Throwable xx) {
            // Rethrows unwrapped, as in decryptSiteOne.
            throw CallSiteLinkage.pass(xx);
        }
    }

}

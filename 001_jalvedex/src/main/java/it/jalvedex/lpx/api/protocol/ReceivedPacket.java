/*
 * Records one packet received for a player (name, type, size, the packet object and the nanoTime
 * at construction) and turns the packet's contents into readable text. toString reads the packet's
 * fields and renders each value through objectToString, which recurses into item stacks, arrays
 * and NBT tags; packets that are not PacketWrapper instances go through getFields instead, which
 * walks the class hierarchy. A static boolean flag is read by most methods, and when it is set
 * they return early with stored or empty results. The static block and the private helpers near
 * the end set up DES cipher objects, a per-id integer cache and method-handle call sites that
 * supply the two character codes used by toString.
 */
package it.jalvedex.lpx.api.protocol;

import com.google.common.collect.Lists;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTByte;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTByteArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTDouble;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTFloat;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTInt;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTIntArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTLong;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTLongArray;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTShort;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Only packet, elapsedTime and packetString change after construction; the last two are filled
 * lazily by getElapsedTime and toString and are then reused.
 */
public class ReceivedPacket {
    /**
     * One DecimalFormat per thread, because DecimalFormat instances are not thread-safe; the
     * "0.000" pattern always prints three decimals.
     */
    private static final ThreadLocal<NumberFormat> FORMAT;
    private final String playerName;
    /**
     * A System.nanoTime reading, meaningful only as the start point of the difference taken in
     * getElapsedTime.
     */
    private final long time;
    private final PacketTypeCommon packetType;
    private final long size;
    /**
     * Each method XORs SEED with its own constant to form a local key, which toString passes on to
     * firstChar and secondChar.
     */
    private static final long SEED;
    /**
     * Filled by the static block, one long per slot, and indexed by lookupKey with the same slot
     * numbers as CACHE.
     */
    private static final long[] KEYS;
    /**
     * Memoizes the int that lookupKey computes for each slot, so the cipher work runs at most once
     * per slot.
     */
    private static final Integer[] CACHE;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IvParameterSpec, which
     * lookupKey creates on that thread's first use.
     */
    private static final Map CIPHERS;
    /**
     * Replacing the packet after toString has run does not change the cached packetString.
     */
    private Object packet;
    /**
     * Zero means not measured yet; getElapsedTime fills it on its first call.
     */
    private long elapsedTime;
    /**
     * Stays null until toString builds it; after that it is returned unchanged.
     */
    private String packetString;

    static {
        // Any Throwable raised here is rethrown unchecked, so a failure aborts class
        // initialization instead of leaving the static fields half set.
        try {
            SEED = 32874037396202L;
            CIPHERS = new HashMap(13);
            // The flag starts cleared, so every method takes its normal path until something sets
            // it.
            setFallbackActive(false);
            long key = SEED ^ 0x4b9e5ea389e6L;
            Cipher instance;
            // A DES cipher in CBC mode without padding, which processes input only in whole 8-byte
            // blocks.
            Cipher cipher = instance = Cipher.getInstance(new StringBuilder().append("D").append("E").append("S").append("/").append("C").append("B").append("C").append("/").append("N").append("o").append("P").append("a").append("d").append("d").append("i").append("n").append("g").toString());
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key long is split big-endian: the top byte goes to index 0, and the loop below
            // fills the rest.
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates the i-th byte from
                // the top; for i = 1, bits 55..48 end up in keyBytes[1].
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, secretKey, iv);
            // Two slots, matching the length of CACHE.
            long[] values = new long[2];
            byte index = 0;
            String data = "";
            int length = "".length();
            int offset = 0;

            // The do-while runs its body at least once; each pass advances offset by eight
            // characters and writes the eight bytes returned by doFinal into the next slot of
            // values, most significant byte first.
            do {
                int start = offset;
                offset += 8;
                byte[] chunk = data.substring(start, offset).getBytes("ISO-8859-1");
                int slot = index++;
                long encoded = (long) (chunk[0] & 255) << 56 | (long) (chunk[1] & 255) << 48 | (long) (chunk[2] & 255) << 40 | (long) (chunk[3] & 255) << 32 | (long) (chunk[4] & 255) << 24 | (long) (chunk[5] & 255) << 16 | (long) (chunk[6] & 255) << 8 | (long) (chunk[7] & 255);
                byte[] decrypted = cipher.doFinal(new byte[0]);
                values[slot] = (long) (decrypted[0] & 255) << 56 | (long) (decrypted[1] & 255) << 48 | (long) (decrypted[2] & 255) << 40 | (long) (decrypted[3] & 255) << 32 | (long) (decrypted[4] & 255) << 24 | (long) (decrypted[5] & 255) << 16 | (long) (decrypted[6] & 255) << 8 | (long) (decrypted[7] & 255);
            } while (offset < length);

            KEYS = values;
            CACHE = new Integer[2];
            // Set last, after the key table and cache exist.
            FORMAT = ThreadLocal.withInitial(() -> {
                return new DecimalFormat("0.000");
            });
        } catch (Throwable t) {
            // sneakyThrow rethrows the original Throwable without wrapping it.
            throw sneakyThrow(t);
        }
    }

    /**
     * Stores the caller's values without validation; null names, types and packets are accepted as
     * given.
     */
    public ReceivedPacket(String playerName, PacketTypeCommon packetType, long size, Object packet) {
        try {
            long key = SEED ^ 0x625dcef387daL;
            this.playerName = playerName;
            boolean fallback = isFallbackActive();
            this.packetType = packetType;
            boolean isFallbackActive = fallback;
            try {
                // Taken at construction, so getElapsedTime measures from the moment this object is
                // created, not from when the packet arrived.
                this.time = System.nanoTime();
                this.size = size;
                this.packet = packet;
                if (isFallbackActive) {
                    PacketWrapper.JJ(new String[3]);
                }
            } catch (RuntimeException e) {
                // passThrough returns the same exception, so it is rethrown unchanged.
                throw passThrough(e);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Appends a readable form of the object to the given builder and returns that same builder,
     * recursing into containers; for example, a compound holding a=NBTInt 1 and b=NBTString "x"
     * produces "[a=1, b=x]", in the order getTags iterates.
     */
    public static StringBuilder objectToString(Object object, StringBuilder builder) {
        try {
            long key = SEED ^ 0x2d6785ec27c7L;
            boolean fallbackInactive = isFallbackInactive();

            // In fallback mode only the plain form is written; an ItemStack fails the byte[] cast.
            if (!fallbackInactive) {
                if (object instanceof ItemStack) {
                    builder.append(Arrays.toString((byte[]) object));
                }
                return builder.append(object);
            }

            // Writes "[type=<name>", then any non-empty NBT immediately after the name, then ",
            // key=value" for each component patch, then "]"; an item with no NBT and no patches
            // becomes "[type=name]".
            if (object instanceof ItemStack) {
                ItemStack item = (ItemStack) object;
                builder.append("[type=").append(item.getType().getName());
                NBTCompound nbt = item.getNBT();
                if (nbt != null && !nbt.isEmpty()) {
                    builder.append("");
                    objectToString(nbt, builder);
                }
                item.getComponents().getPatches()
                        .forEach((type, value) -> builder.append(", ").append(type).append("=").append(value));
                builder.append("]");
                return builder;
            }

            // An empty array appends nothing at all, not even brackets; new Object[]{1, "a"}
            // becomes "[1, a]".
            if (object instanceof Object[]) {
                Object[] array = (Object[]) object;
                if (array.length == 0) {
                    return builder;
                }

                builder.append("[");
                boolean first = true;
                for (Object element : array) {
                    if (!first) {
                        builder.append(", ");
                    }
                    first = false;
                    objectToString(element, builder);
                }
                builder.append("]");
                return builder;
            }

            // An empty compound also appends nothing, and the entries of a non-empty one are
            // written as key=value inside brackets.
            if (object instanceof NBTCompound) {
                NBTCompound compound = (NBTCompound) object;
                if (compound.isEmpty()) {
                    return builder;
                }

                builder.append("[");
                boolean first = true;
                for (Map.Entry<String, NBT> entry : compound.getTags().entrySet()) {
                    if (!first) {
                        builder.append(", ");
                    }
                    first = false;
                    builder.append(entry.getKey()).append("=");
                    objectToString(entry.getValue(), builder);
                }
                builder.append("]");
                return builder;
            }

            // Unlike arrays and compounds, an empty list writes "[]", while a non-empty list is
            // written without brackets; a list of ints 1 and 2 gives "1, 2".
            if (object instanceof NBTList) {
                NBTList<? extends NBT> list = (NBTList) object;
                if (list.isEmpty()) {
                    return builder.append("[]");
                }

                boolean first = true;
                for (NBT tag : list.getTags()) {
                    if (!first) {
                        builder.append(", ");
                    }
                    first = false;
                    objectToString(tag, builder);
                }
                return builder;
            }

            // Scalar tags append their raw value through the matching getAs accessor, with no type
            // suffix.
            if (object instanceof NBTByte) {
                builder.append(((NBTByte) object).getAsByte());
                return builder;
            }

            // Numeric array tags use Arrays.toString, so bytes 1 and 2 become "[1, 2]".
            if (object instanceof NBTByteArray) {
                builder.append(Arrays.toString(((NBTByteArray) object).getValue()));
                return builder;
            }

            if (object instanceof NBTDouble) {
                builder.append(((NBTDouble) object).getAsDouble());
                return builder;
            }

            if (object instanceof NBTFloat) {
                builder.append(((NBTFloat) object).getAsFloat());
                return builder;
            }

            if (object instanceof NBTInt) {
                builder.append(((NBTInt) object).getAsInt());
                return builder;
            }

            if (object instanceof NBTIntArray) {
                builder.append(Arrays.toString(((NBTIntArray) object).getValue()));
                return builder;
            }

            if (object instanceof NBTLong) {
                builder.append(((NBTLong) object).getAsLong());
                return builder;
            }

            if (object instanceof NBTLongArray) {
                builder.append(Arrays.toString(((NBTLongArray) object).getValue()));
                return builder;
            }

            if (object instanceof NBTShort) {
                builder.append(((NBTShort) object).getAsShort());
                return builder;
            }

            if (object instanceof NBTString) {
                builder.append(((NBTString) object).getValue());
                return builder;
            }

            // A raw byte array is printed the same way as an NBTByteArray.
            if (object instanceof byte[]) {
                builder.append(Arrays.toString((byte[]) object));
                return builder;
            }

            // Every other value, null included, falls through to StringBuilder.append(Object),
            // which prints null as "null".
            builder.append(object);
            return builder;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Collects the declared fields of the object's class and then of each superclass, stopping
     * before Object; for C extends B, C's fields come before B's, and static and private fields
     * are included. A null argument fails at getClass, and the list comes back empty when the flag
     * is set.
     */
    public static <T> List<Field> getFields(T object) {
        long key = SEED ^ 0x3f7eaaf2b9b2L;
        boolean fallback = isFallbackActive();
        List<Field> fields = new ArrayList<>();
        Class<?> type = object.getClass();

        while (type != Object.class) {
            if (fallback) {
                return fields;
            }

            fields.addAll(Arrays.asList(type.getDeclaredFields()));
            type = type.getSuperclass();
            if (fallback) {
                break;
            }
        }

        return fields;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public PacketTypeCommon getPacketType() {
        return this.packetType;
    }

    public Object getPacket() {
        return this.packet;
    }

    public void setPacket(Object packet) {
        this.packet = packet;
    }

    public long getSize() {
        return this.size;
    }

    /**
     * Returns the nanoseconds between construction and the first call; later calls return that
     * same stored value.
     */
    public long getElapsedTime() {
        try {
            long key = SEED ^ 0x29e6aaaaa15aL;
            boolean isFallbackActive = isFallbackActive();
            long elapsed = this.elapsedTime;

            // With the flag set, the stored value is returned as is, which is 0 if it was never
            // measured.
            if (isFallbackActive) {
                return elapsed;
            }

            // measured once, on the first call
            if (elapsed == 0L) {
                // If the difference happens to be exactly 0, the field stays 0 and the next call
                // measures again.
                this.elapsedTime = System.nanoTime() - this.time;
            }

            elapsed = this.elapsedTime;
            return elapsed;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public String getFormattedElapsedTime() {
        // Divides nanoseconds by one million to get milliseconds; for example 1,234,567 ns formats
        // as "1.235", using the default locale's decimal separator.
        return (FORMAT.get()).format((double) this.getElapsedTime() / 1000000.0D);
    }

    @Override
    public String toString() {
        try {
            long key = SEED ^ 0x35e0bf212c9eL;
            boolean isFallbackActive = isFallbackActive();
            String current = this.packetString;
            if (isFallbackActive) {
                return current;
            }

            if (current == null) {
                if (this.packet instanceof PacketWrapper) {
                    StringBuilder builder = new StringBuilder();
                    // getDeclaredFields returns only the packet class's own fields, so superclass
                    // fields are not shown in this branch.
                    Field[] declaredFields = this.packet.getClass().getDeclaredFields();
                    int length = declaredFields.length;
                    int index = 0;

                    while (index < length) {
                        Field field = declaredFields[index];
                        if (field.getDeclaringClass().equals(this.packet.getClass())) {
                            try {
                                field.setAccessible(true);
                                Object value = field.get(this.packet);
                                // Each field is written as "name=value " with a trailing space, so
                                // a wrapper with x=5 and y=2 produces "x=5 y=2 ".
                                builder.append(field.getName()).append("=").append(objectToString(value, new StringBuilder()).toString()).append(" ");
                            } catch (IllegalAccessException ignored) {
                                // unreadable fields are left out
                            }
                        }
                        index++;
                    }

                    this.packetString = builder.toString();
                } else {
                    // Packets that are not wrappers use the instance getFields list, whose
                    // toString gives "[a=1, b=2]".
                    this.packetString = this.getFields().toString();
                }

                // Replaces every occurrence of one character with another; both codes come from
                // call sites keyed by this method's key, and this replacement runs only when the
                // text is first built.
                this.packetString = this.packetString.replace((char) firstChar(17777, 0x21f235eefbd7501dL ^ key), (char) secondChar(27711, 0x7240dced067d7952L ^ key));
            }

            return this.packetString;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads every field that the static getFields finds, superclass fields included, as
     * "name=value"; object arrays are expanded with Arrays.toString. Fields that throw while being
     * read are left out.
     */
    public List<String> getFields() {
        try {
            long key = SEED ^ 0x588272d00fcfL;
            List<Field> fields = getFields(this.packet);
            boolean fallbackInactive = isFallbackInactive();
            List<String> result = Lists.newArrayList();

            for (Field field : fields) {
                try {
                    field.setAccessible(true);
                    Object value = field.get(this.packet);
                    // With the flag set, nothing is added and the loop stops after the first
                    // field, so the result is empty.
                    if (fallbackInactive) {
                        if (value instanceof Object[]) {
                            value = Arrays.toString((Object[]) value);
                        }

                        result.add(field.getName() + "=" + value);
                    }
                } catch (Exception ignored) {
                    // fields that cannot be read are skipped
                }

                if (!fallbackInactive) {
                    break;
                }
            }

            // When the PacketWrapper.TY call yields null, the flag is written back with the value
            // read at the start of this method.
            if (PacketWrapper.TY() != null) {
                return result;
            }

            setFallbackActive(!fallbackInactive);
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * A single static switch shared by all instances and threads; most methods read it once on
     * entry.
     */
    public static void setFallbackActive(boolean fallbackActive) {
        ReceivedPacket.fallbackActive = fallbackActive;
    }

    public static boolean isFallbackActive() {
        return fallbackActive;
    }

    /**
     * Returns the inverse of isFallbackActive; the inner try only rethrows.
     */
    public static boolean isFallbackInactive() {
        try {
            boolean active = isFallbackActive();

            try {
                if (active) {
                    return false;
                }
            } catch (RuntimeException e) {
                throw passThrough(e);
            }

            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static boolean fallbackActive;

    /**
     * Returns its argument unchanged, so callers can write it after throw.
     */
    private static Exception passThrough(Exception exception) {
        return exception;
    }

    /**
     * XORs the id with the low 15 bits of key and a fixed constant to get a slot, which must fall
     * in 0..1 to index CACHE and KEYS. On the first request for a slot it runs this thread's
     * cipher, then packs output bytes 4..7 big-endian into an int; bytes 00 00 01 02 give 258.
     * Cipher failures come back wrapped in a RuntimeException that names the class.
     */
    private static int lookupKey(int id, long key) {
        id ^= (int) (key & 32767L) ^ 31512;
        if (CACHE[id] == null) {
            byte[] keyBytes = new byte[0];
            long value = KEYS[id];
            byte[] input = new byte[0];
            Long threadId = Thread.currentThread().getId();
            Object[] ciphers = (Object[]) CIPHERS.get(threadId);

            try {
                // Cipher objects are created once per thread id and stored so that later calls on
                // the same thread reuse them.
                if (ciphers == null) {
                    ciphers = new Object[3];
                    ciphers[0] = Cipher.getInstance(new StringBuilder().append("D").append("E").append("S").append("/").append("C").append("B").append("C").append("/").append("N").append("o").append("P").append("a").append("d").append("d").append("i").append("n").append("g").toString());
                    ciphers[1] = SecretKeyFactory.getInstance("DES");
                    ciphers[2] = new IvParameterSpec(new byte[8]);
                    CIPHERS.put(threadId, ciphers);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                Cipher cipher = (Cipher) ciphers[0];
                cipher.init(2, secretKey, (IvParameterSpec) ciphers[2]);
                keyBytes = cipher.doFinal(input);
            } catch (Exception e) {
                throw new RuntimeException("it/jalvedex/lpx/api/protocol/ReceivedPacket", e);
            }

            int result = (keyBytes[4] & 255) << 24 | (keyBytes[5] & 255) << 16 | (keyBytes[6] & 255) << 8 | keyBytes[7] & 255;
            CACHE[id] = result;
        }

        return CACHE[id].intValue();
    }

    /**
     * Computes the value once, then retargets the call site to a constant handle that ignores its
     * (int, long) arguments, so later invocations skip lookupKey entirely.
     */
    private static int bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        int value = lookupKey(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, Integer.valueOf(value)), 0, new Class[]{Integer.TYPE, Long.TYPE}));
        return value;
    }

    /**
     * Creates a mutable call site whose first target collects the call's arguments into an
     * Object[] and calls the constant bootstrap with lookup, site and name prepended; that call
     * replaces the target, so only the first invocation takes this path.
     */
    private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name}), type));
        } catch (Exception e) {
            // Any failure while building the site is reported with the class path, the site name
            // and the method type.
            throw new RuntimeException(new StringBuilder().append("it/jalvedex/lpx/api/protocol/ReceivedPacket").append(" : ").append(name).append(" : ").append(type.toString()).toString(), e);
        }

        return site;
    }

    /**
     * The unchecked cast to T is erased, so checked exceptions escape without being declared; the
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Creates the call site in cell 0 on first use and invokes its target with (id, key); a
     * linkage failure is stored in the cell too, so every later call throws the same error.
     */
    private static int firstChar(int id, long key) {
        LinkageCell linked = (LinkageCell) LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", lookupKeyType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, (Object) null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle for a static method of this class with the site bootstrap type;
     * reflection exceptions are converted into LinkageErrors by failure.
     */
    private static MethodHandle siteBootstrapHandle() {
        LinkageCell linked = (LinkageCell) LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(ReceivedPacket.class, "", siteBootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, (Object) null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap shape (Lookup, String, MethodType) returning CallSite, which LinkageCell.site
     * checks against.
     */
    private static MethodType siteBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * (int, long) returning int, the same shape as lookupKey and as the constant handle that
     * bootstrapConstant installs.
     */
    private static MethodType lookupKeyType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Works like firstChar, but uses cell 2, so the two character codes come from separate call
     * sites.
     */
    private static int secondChar(int id, long key) {
        LinkageCell linked = (LinkageCell) LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(siteBootstrapHandle(), MethodHandles.lookup(), "", lookupKeyType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, (Object) null, error);
            }
        }

        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 3 holds the handle whose calls bootstrapSite routes into bootstrapConstant.
     */
    private static MethodHandle constantBootstrapHandle() {
        LinkageCell linked = (LinkageCell) LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, MethodHandles.lookup().findStatic(ReceivedPacket.class, "", constantBootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(3, (Object) null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapConstant's parameters, with the collected arguments passed as one Object[].
     */
    private static MethodType constantBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced, in one of four slots.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot; racing threads all get back that
         * first cell, not their own.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, (Object) null, new LinkageCell(value, error));
            return (LinkageCell) cells.get(cell);
        }

        /**
         * A stored error is thrown again on every access, so a failed link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap and accepts the result only if it is a CallSite whose target type
         * equals arguments[2], the requested MethodType; Errors pass through and anything else
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then passes
         * its result through an identity handle of the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflection exception to the matching LinkageError: an existing LinkageError cause
         * is returned as is, access, method and field failures get their own error types, and
         * anything else becomes IncompatibleClassChangeError, with the cause set to the original
         * cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The same erasure trick as sneakyThrow, used to rethrow whatever invokeExact raised.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}

/*
 * Wraps the play-server entity-equipment packet: read() parses an entity id and slot/item pairs
 * from the buffer according to serverVersion, write() emits the same layout, and copy plus the
 * accessors move the id and list between instances. The id is a fixed int up to 1.7.10 and a
 * VarInt afterwards. From 1.16 several entries are chained by a flag bit carried in each slot
 * byte, while older layouts carry one entry with a VarInt or short slot. The slot mask and flag
 * used for chaining are resolved at run time through cached call sites whose first target runs
 * decodeInt over blocks prepared by the static initializer with a DES cipher.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.server;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketSendEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.Equipment;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.EquipmentSlot;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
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
 * The event constructor leaves both fields unset until read() fills them; the second constructor
 * builds an outgoing packet and stores the given list as is, without copying it.
 */
public class WrapperPlayServerEntityEquipment extends PacketWrapper<WrapperPlayServerEntityEquipment> {
    private int entityId;
    /**
     * Ordered slot/item pairs; before 1.16 only the first element is written, and each read()
     * replaces the list with a new one.
     */
    private List<Equipment> equipment;

    public WrapperPlayServerEntityEquipment(PacketSendEvent event) {
        super(event);
    }

    public WrapperPlayServerEntityEquipment(int entityId, List<Equipment> equipment) {
        super(PacketType.Play.Server.ENTITY_EQUIPMENT);
        this.entityId = entityId;
        this.equipment = equipment;
    }

    @Override
    public void read() {
        // Up to and including 1.7.10 the entity id is four fixed bytes; newer versions encode it
        // as a VarInt.
        if (serverVersion.isOlderThanOrEquals(ServerVersion.V_1_7_10)) {
            entityId = readInt();
        } else {
            entityId = readVarInt();
        }
        readEquipment();
    }

    protected void readEquipment() {
        // Each constant lookup below passes a seed XORed with this key, so the seed reaching
        // decodeInt depends on both seedKey and the literal here.
        long key = seedKey ^ 0x5803344e2eacL;
        // A fresh list on every read means a list set earlier through setEquipment is replaced,
        // not appended to.
        equipment = new ArrayList<>();
        EquipmentSlot slot;
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_16)) {
            byte rawSlot;
            EquipmentSlot equipmentSlot;
            // The do-while reads at least one entry and stops after the first slot byte whose flag
            // bits are all clear.
            do {
                rawSlot = readByte();
                // Only the bits kept by the resolved mask are passed to EquipmentSlot.getById, so
                // the flag bits are not sent as part of the slot id.
                equipmentSlot = EquipmentSlot.getById(serverVersion, rawSlot & slotMaskConstant(15739, 0x5e591abad7ae8d00L ^ key));
                ItemStack item = readItemStack();
                this.equipment.add(new Equipment(equipmentSlot, item));
            } while ((rawSlot & readFlagConstant(5562, 0x138b19724186a5c3L ^ key)) != 0);
            // Returns early because the single add at the end of the method belongs to the older
            // layouts only.
            return;
        } else if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
            // Versions 1.9 up to 1.16 send the slot as a VarInt; before 1.9 it is a short.
            slot = EquipmentSlot.getById(serverVersion, readVarInt());
        } else {
            slot = EquipmentSlot.getById(serverVersion, readShort());
        }
        equipment.add(new Equipment(slot, readItemStack()));
    }

    @Override
    public void write() {
        // Same seed scheme as in readEquipment, with its own literal.
        long key = seedKey ^ 0x17ddf9c2ab7eL;
        if (serverVersion.isOlderThanOrEquals(ServerVersion.V_1_7_10)) {
            writeInt(entityId);
        } else {
            writeVarInt(entityId);
        }
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_16)) {
            // Every entry except the last gets the flag OR'd into its slot byte, which is how
            // read() finds the end; with three entries, indexes 0 and 1 carry the flag and index 2
            // is bare. An empty list writes nothing after the id.
            for (int i = 0; i < equipment.size(); i++) {
                Equipment e = equipment.get(i);
                boolean last = i == equipment.size() - 1;
                int rawSlot = last ? e.getSlot().getId(serverVersion) : e.getSlot().getId(serverVersion) | writeFlagConstant(13901, 0x54b54f478bf983e5L ^ key);
                writeByte(rawSlot);
                writeItemStack(e.getItem());
            }
        } else {
            // The older layouts hold one entry, so only element 0 is written; an empty list makes
            // get(0) throw IndexOutOfBoundsException.
            Equipment equip = equipment.get(0);
            if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_9)) {
                writeVarInt(equip.getSlot().getId(serverVersion));
            } else {
                writeShort(equip.getSlot().getId(serverVersion));
            }
            writeItemStack(equip.getItem());
        }
    }

    @Override
    public void copy(WrapperPlayServerEntityEquipment wrapper) {
        entityId = wrapper.entityId;
        // The list itself is shared, not copied, so later changes through either wrapper show in
        // both.
        equipment = wrapper.equipment;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public List<Equipment> getEquipment() {
        return equipment;
    }

    public void setEquipment(List<Equipment> equipment) {
        this.equipment = equipment;
    }

    /**
     * Base value from which every per-method key and the static initializer's key seed are derived
     * by XOR.
     */
    private static final long seedKey = 53746513681142L;
    /**
     * 64-bit blocks filled by the static initializer and read by decodeInt at the computed slot.
     */
    private static final long[] keyBlocks = new long[3];
    /**
     * Cache of resolved ints, indexed like keyBlocks; null marks a slot not yet computed.
     */
    private static final Integer[] decodedIds = new Integer[3];
    /**
     * Per-thread cipher objects keyed by thread id, created on first use inside decodeInt.
     */
    private static final Map threadCiphers = new HashMap(13);

    static {
        long b;
        int blockIdx = 0;
        byte[] buf;
        byte[] dv;
        int bufStart = 0;
        SecretKey key;
        Cipher sc = null;
        try {
            long keySeed = seedKey ^ 0x24206a66558dL;
            sc = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");

            buf = new byte[8];
            // Splits keySeed into eight big-endian bytes: byte k is shifted left k*8 then right
            // 56, so for 0x0102030405060708 buf becomes 01,02,...,08.
            buf[0] = (byte) (keySeed >>> 56);
            for (int k = 1; k < 8; ++k) {
                buf[k] = (byte) (keySeed << k * 8 >>> 56);
            }

            DESKeySpec dks = new DESKeySpec(buf);
            key = skf.generateSecret(dks);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            sc.init(Cipher.DECRYPT_MODE, key, iv);
            String data = "";
            // Each pass takes the next 8-char slice, advancing bufStart by 8; ISO-8859-1 maps each
            // char to one byte, so a slice gives exactly eight bytes.
            do {
                buf = data.substring(bufStart, bufStart += 8).getBytes("ISO-8859-1");

                // Packs the slice into a big-endian long; the & 255 stops each signed byte from
                // sign-extending over the higher bits.
                b = (long) buf[0] & 255L;
                b = b << 8 | (long) buf[1] & 255L;
                b = b << 8 | (long) buf[2] & 255L;
                b = b << 8 | (long) buf[3] & 255L;
                b = b << 8 | (long) buf[4] & 255L;
                b = b << 8 | (long) buf[5] & 255L;
                b = b << 8 | (long) buf[6] & 255L;
                b = b << 8 | (long) buf[7] & 255L;

                dv = sc.doFinal(new byte[0]);

                // The cipher output is packed the same way and stored at the next keyBlocks index.
                long l = (long) dv[0] & 255L;
                l = l << 8 | (long) dv[1] & 255L;
                l = l << 8 | (long) dv[2] & 255L;
                l = l << 8 | (long) dv[3] & 255L;
                l = l << 8 | (long) dv[4] & 255L;
                l = l << 8 | (long) dv[5] & 255L;
                l = l << 8 | (long) dv[6] & 255L;
                l = l << 8 | (long) dv[7] & 255L;
                keyBlocks[blockIdx++] = l;
            } while (bufStart < data.length());
        } catch (Throwable t) {
            // rethrow lets checked exceptions from the crypto APIs leave the initializer
            // unwrapped.
            throw rethrow(t);
        }

    }

    private static RuntimeException passThrough(RuntimeException e) {
        return e;
    }

    // Decrypts the constant at the given index once and caches it
    private static int decodeInt(int idx, long seed) {
        // The slot is the index XORed with the low 15 bits of the seed and a fixed value; it must
        // land in 0..2 to index keyBlocks and decodedIds.
        int slot = (idx ^ (int) (seed & 0x7FFFL)) ^ 0x421;
        if (decodedIds[slot] == null) {
            byte[] key = new byte[]{};
            long block = keyBlocks[slot];
            byte[] data = new byte[]{};
            // Cipher objects are stateful, so each thread gets its own instance rather than
            // interleaving init and doFinal on one.
            Long tid = Thread.currentThread().getId();
            Object[] cached = (Object[]) threadCiphers.get(tid);
            byte[] dv;
            try {
                if (cached == null) {
                    cached = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                    threadCiphers.put(tid, cached);
                }

                DESKeySpec dks = new DESKeySpec(key);
                SecretKey sk = ((SecretKeyFactory) cached[1]).generateSecret(dks);
                Cipher sc = (Cipher) cached[0];
                sc.init(Cipher.DECRYPT_MODE, sk, (IvParameterSpec) cached[2]);
                dv = sc.doFinal(data);
            } catch (Exception e) {
                throw new RuntimeException("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/server/WrapperPlayServerEntityEquipment", e);
            }
            // Only the low four bytes of the eight-byte result form the int, read big-endian.
            decodedIds[slot] = ((dv[4] & 0xFF) << 24) | ((dv[5] & 0xFF) << 16) | ((dv[6] & 0xFF) << 8) | ((dv[7] & 0xFF));
        }
        return decodedIds[slot];
    }

    // Resolves the constant and relinks the call site to return it directly
    @SuppressWarnings("unused")
    private static int bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        // args holds the int index and long seed from the call site, boxed into Object[] by the
        // collector set up in bootstrap.
        int resolved = decodeInt(((Integer) args[0]), ((Long) args[1]));
        // After the first call the site returns the constant directly and ignores its int and long
        // arguments, so each site decodes once.
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, resolved), 0, int.class, long.class));
        return resolved;
    }

    private static CallSite bootstrap(MethodHandles.Lookup lookup, String memberName, MethodType type) {
        // The site's first target collects the call's arguments into Object[], prepends lookup,
        // the site and the name, and calls bootstrapConstant, which then swaps that target out.
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            MethodHandle bh = constantBootstrapHandle().asCollector(Object[].class, type.parameterCount());
            bh = MethodHandles.insertArguments(bh, 0, lookup, callSite, memberName);
            // explicitCastArguments adapts the Object-typed handle to the exact type the site was
            // created with.
            bh = MethodHandles.explicitCastArguments(bh, type);
            callSite.setTarget(bh);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException((new StringBuilder()).append("it/jalvedex/lpx/lib/io/github/retrooper/packetevents/wrapper/play/server/WrapperPlayServerEntityEquipment").append(" : ").append(memberName).append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * Throws t unchanged while the compiler treats it as unchecked; the RuntimeException return
     * type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static int slotMaskConstant(int idx, long seed) {
        // Cell 0 holds this method's own call site, built once; a LinkageError from linking is
        // stored so every later call rethrows it.
        BootstrapLinkage cell = BootstrapLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = BootstrapLinkage.keep(0, BootstrapLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BootstrapLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)int signature from decodeType; the first call
            // runs bootstrapConstant, later calls hit the constant target.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(idx, seed);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static MethodHandle callSiteBootstrapHandle() {
        // Cell 1 caches the handle for a bootstrap with the signature from callSiteBootstrapType;
        // reflective failures become a LinkageError that is cached the same way.
        BootstrapLinkage cell = BootstrapLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(WrapperPlayServerEntityEquipment.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                cell = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(roe));
            } catch (LinkageError error) {
                cell = BootstrapLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType callSiteBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{int.class,long.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static int readFlagConstant(int idx, long seed) {
        // Same pattern as slotMaskConstant but with its own cell 2, so the loop condition in
        // readEquipment gets a separate call site and constant.
        BootstrapLinkage cell = BootstrapLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = BootstrapLinkage.keep(2, BootstrapLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BootstrapLinkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(idx, seed);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static int writeFlagConstant(int idx, long seed) {
        // Cell 3 gives write() its own call site for the flag OR'd into every non-final slot byte.
        BootstrapLinkage cell = BootstrapLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = BootstrapLinkage.keep(3, BootstrapLinkage.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = BootstrapLinkage.keep(3, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(idx, seed);
        } catch (Throwable thrown) {
            throw BootstrapLinkage.pass(thrown);
        }
    }

    private static MethodHandle constantBootstrapHandle() {
        // Cell 4 caches the handle to the int-returning bootstrap with signature from
        // constantType, which bootstrap() wraps as each site's first target.
        BootstrapLinkage cell = BootstrapLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = BootstrapLinkage.keep(4, MethodHandles.lookup().findStatic(WrapperPlayServerEntityEquipment.class, "", constantType()), null);
            } catch (ReflectiveOperationException roe) {
                cell = BootstrapLinkage.keep(4, null, BootstrapLinkage.failure(roe));
            } catch (LinkageError error) {
                cell = BootstrapLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType constantType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,Object[].class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; five cells, one per caching
     * method, each installed at most once.
     */
    private static final class BootstrapLinkage {

        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<BootstrapLinkage>(5);

        final Object value;

        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BootstrapLinkage keep(int i, Object value, LinkageError error) {
            // compareAndSet installs only while the cell is still null, and the current cell is
            // returned, so a thread that loses a race gets the winner's value or error.
            cells.compareAndSet(i, null, new BootstrapLinkage(value, error));
            return cells.get(i);
        }

        /**
         * A cell that stored an error throws it on every access instead of returning a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap, then requires a CallSite whose target type equals args[2], the
         * requested MethodType; Errors pass through and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters with Lookup first, then converts the
                // result through identity on args[2], used as the target Class.
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            // Maps a reflective exception to the matching LinkageError subtype, defaulting to
            // IncompatibleClassChangeError and keeping the root cause; a cause that already is a
            // LinkageError is returned as is.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                e = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(roe.getMessage());
            }
            e.initCause(roe.getCause() == null ? roe : roe.getCause());
            return e;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the constant methods to let any
         * throwable from invokeExact escape unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}

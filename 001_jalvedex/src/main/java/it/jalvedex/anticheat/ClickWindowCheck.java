/*
 * Checks client window-click packets against the container the player has open and denies clicks
 * whose slot index is out of range, attaching the slot, container size and inventory types to the
 * flag. performCheck mixes a constant into the packet timestamp and passes it to handleClick,
 * which XORs it with a class-wide seed and derives separate keys for flagging, buffer decay and
 * the flag labels. The labels come from a small string table filled by the static initializer and
 * decrypted with DES on first use, then cached per index. Each label method links a
 * MutableCallSite once and stores it, or its LinkageError, in a shared atomic cell array, so later
 * calls reuse the same result.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;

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

import net.minecraft.server.v1_8_R3.Container;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

/**
 * Check bound to the click-window packet wrapper; flagging and buffer decay come from
 * AbstractCheck.
 */
public class ClickWindowCheck extends AbstractCheck<WrapperPlayClientClickWindow> {

    public ClickWindowCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    /**
     * Expects args as [player, click wrapper, Long key already mixed by performCheck]; returns
     * DENY only after flagging a bad slot, and ALLOW otherwise, including when there is no open
     * container.
     */
    public CheckResult handleClick(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        WrapperPlayClientClickWindow wrapper = (WrapperPlayClientClickWindow) args[1];
        long timestamp = (Long) args[2];
        // Mixing in the seed gives one value from which the decay key, the flag key and every
        // label key are derived, each by XOR with its own fixed constant.
        timestamp = seed ^ timestamp;
        long decayKey = timestamp ^ 0x3b00edfb8c02L;
        long flagKey = timestamp ^ 0xb3730846cf0L;
        // Only whether this array is null matters here; it switches which slot conditions apply
        // below.
        PacketWrapper<?>[] wrappers = QuickMoveCheck.getWrappers();
        Player bukkitPlayer = player.getPlayer().orElse(null);
        // With wrappers present and no online Bukkit player, the click passes unchecked.
        if (wrappers != null && bukkitPlayer == null) {
            return CheckResult.ALLOW;
        }

        // The player's open NMS container; the size of its c list is the bound the clicked slot is
        // compared against.
        Container container = ((CraftPlayer) bukkitPlayer).getHandle().activeContainer;
        if (container == null) {
            return CheckResult.ALLOW;
        }

        // Example with containerSize 45 and a positive key: slot 44 passes, slot 45 is flagged,
        // slot -1 passes, and slot -5 is flagged unless it equals (int) slotKey.
        int slot = wrapper.getSlot();
        int containerSize = container.c.size();

        // Flags slots beyond the container and negative slots other than -1 and the decoded slot constant
        if ((wrappers != null && timestamp > 0L && slot >= containerSize)
                || (wrappers != null && slot < 0 && slot != (int) slotKey && slot != -1)
                || (wrappers == null && slot != (int) slotKey)) {
            // Details are gathered only on the deny path; the Bukkit view supplies its own type
            // and the types of its top and bottom inventories.
            InventoryView view = container.getBukkitView();
            // Each label method gets a fixed id and a constant XORed with the mixed key, and that
            // pair picks and decrypts one table entry.
            FlagInfo[] extraInfo = {
                    FlagInfo.of(slotLabel(8139, 0x496096a7f1537398L ^ timestamp), slot),
                    FlagInfo.of(sizeLabel(30831, 0x11692b810e46943dL ^ timestamp), containerSize),
                    FlagInfo.of(viewTypeLabel(17791, 0x4b03de5dbfdc292fL ^ timestamp), view.getType().name()),
                    FlagInfo.of(topTypeLabel(20850, 0x22f60abbbb47bd23L ^ timestamp), view.getTopInventory().getType().name()),
                    FlagInfo.of(bottomTypeLabel(19504, 0x2ad22a3504c4a067L ^ timestamp), view.getBottomInventory().getType().name())
            };
            // The wrapper, flag key and details travel to flagOnce in one Object[]; a denied click
            // returns without decaying the buffer.
            flagOnce(new Object[]{wrapper, flagKey, extraInfo});
            return CheckResult.DENY;
        }

        // Only clicks that pass every slot test lower the violation buffer.
        decayBuffer(new Object[]{decayKey});
        CheckResult result = CheckResult.ALLOW;
        if (timestamp >= 0L && wrappers == null) {
            PacketWrapper.JJ(new String[5]);
        }
        return result;
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long timestamp = (Long) args[1];
        Object packet = args[2];
        long key = timestamp ^ 0x5deee89816cdL;
        WrapperPlayClientClickWindow wrapper = (WrapperPlayClientClickWindow) packet;
        return handleClick(new Object[]{player, wrapper, key});
    }

    /**
     * Fixed in the static block and XORed into both the table's DES key and every key handleClick
     * uses.
     */
    private static final long seed;
    /**
     * Ciphertexts collected by the static block, indexed by decryptString.
     */
    private static final String[] encodedStrings;
    /**
     * Lazily filled plaintext cache, the same length as the ciphertext table.
     */
    private static final String[] decodedStrings;
    /**
     * Per-thread Cipher, SecretKeyFactory and IV objects keyed by thread id, so threads never
     * share one Cipher instance.
     */
    private static final Map threadCiphers;
    /**
     * Built from eight decrypted bytes; handleClick compares its low 32 bits with negative slot
     * values.
     */
    private static final long slotKey;

    // Decrypts the string table and the slot constant
    static {
        try {
            seed = 120028250630447L;
            threadCiphers = new HashMap<>(13);
            // The DES key for the table is the seed XORed with a constant.
            long cipherKey = seed ^ 0x3be573565db4L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Splits the key big-endian: keyBytes[0] holds bits 63-56 and keyBytes[7] bits 7-0.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (cipherKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] strings = new String[5];
            int count = 0;
            // Chunks are read in sequence: the first has length 16, and after each chunk the char
            // at the new position gives the next chunk's length, which pos++ then skips over.
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u0010';
            int pos = -1;
            outer:
            while (true) {
                pos++;
                String chunk = data.substring(pos, pos + chunkLength);
                int stage = -1;
                while (true) {
                    // Each chunk is decrypted with PKCS5 padding, turned into chars by decodeBytes
                    // and interned.
                    String decoded = decodeBytes(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    // Stage -1 covers the first run of chunks, handled by default; once that run
                    // ends, the data is reset for a second run handled with stage 0, whose end
                    // builds the tables.
                    switch (stage) {
                        case 0: {
                            strings[count++] = decoded;
                            if ((pos += chunkLength) < dataLength) {
                                chunkLength = data.charAt(pos);
                                break;
                            }
                            // Publishing the table happens only once the second run of chunks is
                            // used up.
                            encodedStrings = strings;
                            decodedStrings = new String[5];
                            // The slot constant is decrypted without padding, so its eight bytes
                            // map straight to one long.
                            Cipher blockCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            SecretKeyFactory blockKeyFactory = SecretKeyFactory.getInstance("DES");
                            byte[] blockKeyBytes = new byte[8];
                            blockKeyBytes[0] = (byte) (int) (cipherKey >>> 56);
                            for (int i = 1; i < 8; i++) {
                                blockKeyBytes[i] = (byte) (int) (cipherKey << i * 8 >>> 56);
                            }
                            blockCipher.init(2, blockKeyFactory.generateSecret(new DESKeySpec(blockKeyBytes)),
                                    new IvParameterSpec(new byte[8]));
                            long spareKey = 5370814542312022980L;
                            byte[] block = blockCipher.doFinal(new byte[]{});
                            // Packs the bytes big-endian: block[0] becomes the top byte and
                            // block[7] the lowest.
                            slotKey = (block[0] & 0xffL) << 56
                                    | (block[1] & 0xffL) << 48
                                    | (block[2] & 0xffL) << 40
                                    | (block[3] & 0xffL) << 32
                                    | (block[4] & 0xffL) << 24
                                    | (block[5] & 0xffL) << 16
                                    | (block[6] & 0xffL) << 8
                                    | block[7] & 0xffL;
                            // Leaves both loops once the table and slotKey are set.
                            break outer;
                        }
                        default:
                            strings[count++] = decoded;
                            if ((pos += chunkLength) < dataLength) {
                                chunkLength = data.charAt(pos);
                                continue outer;
                            }
                            data = "";
                            dataLength = "".length();
                            chunkLength = ' ';
                            pos = -1;
                            break;
                    }
                    pos++;
                    chunk = data.substring(pos, pos + chunkLength);
                    stage = 0;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unwrapped, so a failure here fails class
            // initialization.
            throw rethrow(thrown);
        }
    }

    /**
     * Decodes UTF-8-style bytes: values below 192 become one char each, 192-223 start a two-byte
     * char, and 224 and up start a three-byte char only when two more bytes remain; otherwise that
     * byte is dropped.
     */
    private static String decodeBytes(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];

        for (int i = 0; i < length; i++) {
            int value;
            if ((value = 0xff & bytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, and E2 82 AC gives 0x2000 | 0x80
                // | 0x2C = 0x20AC.
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                char combined = (char) (high | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                char combined = (char) (middle | (char) (bytes[i] & 0x3f));
                chars[count++] = combined;
            }
        }

        // Multi-byte sequences make count smaller than length, so only the filled prefix is kept.
        return new String(chars, 0, count);
    }

    // Lazily decrypts and caches the string at the index derived from the given key
    private static String decryptString(int id, long key) {
        try {
            // The index comes from the id XORed with the key's low 15 bits and 0x37D7; for id 8139
            // (0x1FCB), index 0 needs key & 0x7FFF to be 0x281C, since 0x1FCB ^ 0x37D7 = 0x281C.
            int index = id ^ (int) (key & 0x7fffL) ^ 0x37d7;
            // Each index is decrypted once and cached; later calls return the cached string
            // without checking the key.
            if (decodedStrings[index] == null) {
                Object[] ciphers;
                try {
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[]) threadCiphers.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        threadCiphers.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // The full 64-bit key becomes the DES key, split big-endian as in the static
                // block, while only its low bits choose the index.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (int) (key >>> 56);

                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) ciphers[1]).generateSecret(spec);
                ((Cipher) ciphers[0]).init(2, secretKey, (IvParameterSpec) ciphers[2]);
                byte[] encrypted = encodedStrings[index].getBytes("ISO-8859-1");
                decodedStrings[index] = decodeBytes(((Cipher) ciphers[0]).doFinal(encrypted));
            }

            return decodedStrings[index];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Resolves the string once and pins it as the call site's constant target
    private static Object linkString(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        // The collector in bootstrapString packs the call's int id and long key into args[0] and
        // args[1].
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        // After the first call the site returns this string as a constant and ignores its (int,
        // long) arguments, so later keys no longer affect the result.
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The initial target binds lookup, site and name to linkString and collects the call's own
     * arguments into an Object[]; explicitCastArguments adapts it to the site's (int, long)String
     * type, so the first call runs linkString.
     */
    private static CallSite bootstrapString(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(linkerHandle()
                    .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
                    .append(" : ").append(type.toString()).toString(), e);
        }
    }

    /**
     * The unchecked generic cast lets any Throwable escape without being wrapped; the method never
     * returns, and its return type only allows the form throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0: the first call creates the call site, and a LinkageError from that step is
     * stored so every later call throws it again; invokeExact needs exactly the (int, long)String
     * type that stringType gives.
     */
    private static String slotLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1; a failed lookup is turned into a LinkageError by failure, stored, and thrown by
     * get on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ClickWindowCheck.class, "", bootstrapType()), null);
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

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern on cell 2, with its own call site and so its own pinned string.
     */
    private static String sizeLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3.
     */
    private static String viewTypeLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4.
     */
    private static String topTypeLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 5.
     */
    private static String bottomTypeLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 6; linkerType matches linkString's (Lookup, MutableCallSite, String,
     * Object[])Object signature.
     */
    private static MethodHandle linkerHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(ClickWindowCheck.class, "", linkerType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkerType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; cells 0 to 6 are shared by
     * all the helpers above.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * When threads race, compareAndSet keeps the first stored result and every caller gets
         * that one back, even if it built a different one.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals that type; Errors pass through and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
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

        /**
         * Returns a LinkageError cause directly; otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception, falls back to
         * IncompatibleClassChangeError, and sets the cause to the original cause or the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

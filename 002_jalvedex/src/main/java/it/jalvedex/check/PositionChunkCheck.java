/*
 * Checks each movement event for a move into a chunk that the world reports as not loaded, and
 * remembers the world and chunk of the last recorded location so the next event can be compared
 * against them. performCheck unpacks its argument array and hands off to checkMovement, which may
 * exempt flying players and recent teleports, computes chunk coordinates, and calls either flag or
 * decayBuffer; updateLocation then stores the new world and chunk in instance fields. The grace
 * period and both switches hold 0 and false until loadOptions has read them from the config.
 * Config keys, divisors and array sizes come from a static layer that decrypts tables in the
 * static initializer and links one method-handle call site per use, caching each result.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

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

import org.bukkit.World;

/**
 * The world name and chunk fields carry state from one event to the next, so each instance's
 * results depend on the order of the events it receives.
 */
public class PositionChunkCheck extends BaseCheck<MoveEvent> {

    /**
     * Milliseconds after the player's last teleport during which a move is accepted and only the
     * stored location is refreshed.
     */
    private int graceMillis;
    /**
     * When true, a flagged move into an unloaded chunk sets result to 1, which turns the outcome
     * into DENY; when false the move is flagged but still allowed.
     */
    private boolean punishUnloaded;
    /**
     * Read only when the shared YawCheck array is null and the position changed: true keeps the
     * flying exemption active, false skips it but still runs the teleport and chunk checks.
     */
    private boolean checkPosition;

    /**
     * Name of the world where updateLocation last ran; checkMovement compares it with equals to
     * tell a world change from a move inside one world.
     */
    private String worldName = "";
    /**
     * Chunk coordinates stored by updateLocation; before the first update they are 0, so the first
     * comparison is against chunk 0, 0.
     */
    private int chunkX;
    private int chunkZ;

    /**
     * Passes the player and options on with a long formed by XOR-ing xorKey with two constants;
     * the static initializer has set xorKey before any constructor can run.
     */
    public PositionChunkCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options, xorKey ^ 0x490c9787d2d3L ^ 0x66b426a772ccL);
    }

    @Override
    public void loadOptions(long key) {
        // Each config path is built by optionPath from this derived key and a string returned by a
        // string site, and getConfig is called anew for each of the three reads.
        long optionKey = key ^ 0x62caf2832f51L;
        // A non-null shared array only adds the Hooks.comeOn call after the reads; the reads
        // themselves happen in both cases.
        int[] n = YawCheck.getShared();

        graceMillis = getConfig(new Object[0]).getInt(optionPath(new Object[]{optionKey, stringSite0(12775, 0x5b43ae71def64730L ^ key)}));
        punishUnloaded = getConfig(new Object[0]).getBoolean(optionPath(new Object[]{optionKey, stringSite1(16542, 0x143a6ddd75733648L ^ key)}));
        checkPosition = getConfig(new Object[0]).getBoolean(optionPath(new Object[]{optionKey, stringSite2(15048, 0x7b0ad0313cc84c1cL ^ key)}));

        if (n != null) {
            Hooks.comeOn(new String[2]);
        }
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        // Arguments arrive as player, key, event, while checkMovement expects key, player, event,
        // so a new array is built instead of forwarding this one.
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long p1 = (Long) args[1];
        Object event = args[2];
        // The key is XORed with a constant here and again with xorKey inside checkMovement, so
        // callers pass the raw value rather than the one checkMovement branches on.
        long innerKey = p1 ^ 0x46e7b82b0799L;
        MoveEvent moveEvent = (MoveEvent) event;
        return checkMovement(new Object[]{innerKey, player, moveEvent});
    }

    /**
     * Expects player, key, event in that order; every call in checkMovement passes
     * callback_info_key2 as the key.
     */
    private void updateLocation(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long p1 = (Long) args[1];
        MoveEvent event = (MoveEvent) args[2];

        p1 = xorKey ^ p1;

        // The world name comes from the player, not from the event location.
        worldName = player.getPlayer().getWorld().getName();

        // Math.floor instead of an int cast keeps negative coordinates in the lower chunk: a
        // quotient of -0.25 floors to -1, while a cast would give 0. The int from the site is
        // widened to double for the division.
        chunkX = (int) Math.floor(event.getLocation().getX() / intSite12(19105, 0x33b0559343620bbbL ^ p1));
        chunkZ = (int) Math.floor(event.getLocation().getZ() / intSite13(3542, 0x488f3b091a04ccfL ^ p1));
    }

    /**
     * Returns ALLOW or DENY for one move. The flying, teleport and final exits call
     * updateLocation, so the stored chunk follows the player, while the exits for an unchanged
     * position, a non-null shared array and the non-positive key branches leave the stored
     * location untouched.
     */
    public CheckResult checkMovement(Object[] args) {
        long p1 = (Long) args[0];
        ProtocolPlayer player = (ProtocolPlayer) args[1];
        MoveEvent event = (MoveEvent) args[2];

        p1 = xorKey ^ p1;

        // Three keys from the same p1, passed to flag, updateLocation and decayBuffer
        // respectively.
        final long flag_info_key1 = p1 ^ 0x3e00517080a4L;
        final long callback_info_key2 = p1 ^ 0x3bded4d954adL;
        final long decay_key3 = p1 ^ 0x6836dc8b6e2aL;

        int[] n = YawCheck.getShared();

        // state is 1 for a changed position; with a null shared array it is then replaced by
        // checkPosition, so a changed position with checkPosition false continues with state 0.
        int state = event.hasPositionChanged() ? 1 : 0;

        // With no shared array, an event without a position change is allowed at once, before any
        // chunk lookup.
        if (n == null) {
            if (state == 0) {
                return CheckResult.ALLOW;
            }
            state = checkPosition ? 1 : 0;
        }

        int x;

        // With a non-null shared array, state (0 or 1) becomes the chunk X as is, and the method
        // returns right after the loaded test, with no exemptions, flag or location update.
        if (n != null) {
            x = state;
        } else {
            boolean checkTeleport = true;

            if (state != 0) {
                // Flying is read only when state is 1, which here means checkPosition is true.
                boolean flying = player.getPlayer().isFlying();

                // A negative p1 turns off the teleport grace test; otherwise a flying player is
                // accepted and only the stored chunk is refreshed.
                if (p1 < 0L) {
                    checkTeleport = false;
                } else if (flying) {
                    updateLocation(new Object[]{player, callback_info_key2, event});
                    return CheckResult.ALLOW;
                }
            }

            if (checkTeleport) {
                long lastTeleport = player.getLastTeleport();

                // With graceMillis 2000 and 500 ms since the last teleport, 500 < 2000, so the
                // move is allowed and only the stored chunk moves.
                long elapsed = TimeUtil.elapsedSince(new Object[]{lastTeleport});

                if (elapsed < graceMillis) {
                    updateLocation(new Object[]{player, callback_info_key2, event});
                    return CheckResult.ALLOW;
                }
            }

            // X and Z each divide by an int from its own site, both sites called with the same
            // index and key, and floor keeps negative coordinates in the lower chunk.
            x = (int) Math.floor(event.getLocation().getX() / intSite3(3542, 0x488a0e20385cdc8L ^ p1));
        }

        int z = (int) Math.floor(event.getLocation().getZ() / intSite4(3542, 0x488a0e20385cdc8L ^ p1));

        World world = player.getPlayer().getWorld();

        final String worldName = world.getName();

        // isChunkLoaded only queries the world; a loaded chunk goes straight to the location
        // update and ALLOW.
        boolean loaded = world.isChunkLoaded(x, z);

        if (n != null) {
            return loaded ? CheckResult.ALLOW : CheckResult.DENY;
        }

        boolean allow = true;

        if (!loaded) {
            // result first holds a same-world indicator, or the old chunkX on a non-positive key,
            // and later whether to punish; decay chooses between decayBuffer and flag.
            int result = 0;
            boolean decay;

            // staying in the same unloaded chunk is not flagged
            if (p1 > 0L && this.chunkX == x && this.chunkZ == z) {
                decay = true;
            } else {
                // With p1 positive, a new chunk in the same world gives result 1 and is flagged,
                // while a different world gives 0 and only decays the buffer, so a move into an
                // unloaded chunk of another world is not flagged on this path.
                result = p1 > 0L ? (this.worldName.equals(worldName) ? 1 : 0) : this.chunkX;
                decay = p1 >= 0L && result == 0;
            }

            if (decay) {
                decayBuffer(new Object[]{decay_key3});
            } else {
                if (p1 >= 0L) {
                    // The array length comes from intSite5 and the last index from intSite10; the
                    // length must exceed 5 and that index, or a store throws
                    // ArrayIndexOutOfBoundsException.
                    FlagInfo[] infos = new FlagInfo[intSite5(18640, 0x48c79532600d88ccL ^ p1)];
                    // Entries hold the raw X and Z, the new chunk, the stored chunk and the world
                    // name; worldName here is the local current world, which shadows the field.
                    infos[0] = FlagInfo.of("", event.getLocation().getX());
                    infos[1] = FlagInfo.of("", event.getLocation().getZ());
                    infos[2] = FlagInfo.of(stringSite6(24194, 0xa31d667653edf37L ^ p1), x);
                    infos[3] = FlagInfo.of(stringSite7(18355, 0x6b1955984c10c602L ^ p1), z);
                    infos[4] = FlagInfo.of(stringSite8(26107, 0x49b0226ac83b644cL ^ p1), this.chunkX);
                    infos[5] = FlagInfo.of(stringSite9(7773, 0x3db54438dee09febL ^ p1), this.chunkZ);
                    infos[intSite10(8240, 0x1ce36b4a4a28602fL ^ p1)] = FlagInfo.of(stringSite11(31516, 0x28675f3c8bce7aa8L ^ p1), worldName);

                    flag(new Object[]{flag_info_key1, event, infos});

                    // On this branch the flag is raised in every case; punishUnloaded only decides
                    // whether result 1 later makes the outcome DENY.
                    result = punishUnloaded ? 1 : 0;
                }

                // On a negative key the method returns here without updating the location, and
                // result 0 gives DENY.
                if (p1 < 0L) {
                    return result != 0 ? CheckResult.ALLOW : CheckResult.DENY;
                }

                // With a positive key a punished move still reaches updateLocation, so the next
                // move inside the same unloaded chunk is decayed instead of flagged again.
                if (result != 0) {
                    allow = false;

                    if (p1 <= 0L) {
                        return CheckResult.DENY;
                    }
                }
            }
        }

        // Shared exit for loaded chunks, decays and flagged moves on a positive key.
        updateLocation(new Object[]{player, callback_info_key2, event});

        return allow ? CheckResult.ALLOW : CheckResult.DENY;
    }

    /**
     * Base value XORed with caller keys throughout; it is set first in the static initializer
     * because the cipher key is derived from it.
     */
    private static final long xorKey;

    /**
     * Encrypted entries indexed by the slot decryptString computes; filled once in the static
     * initializer.
     */
    private static final String[] stringTable;

    /**
     * Decrypted strings at the same indices as stringTable; a slot is filled on first use and
     * returned from then on.
     */
    private static final String[] stringCache;

    /**
     * Per-thread cipher objects for decryptString, keyed by Thread.getId().
     */
    private static final Map cipherCache;

    /**
     * Encrypted 64-bit blocks that decryptInt turns into ints.
     */
    private static final long[] longTable;

    /**
     * Decrypted ints in four slots, at the same indices as longTable.
     */
    private static final Integer[] integerCache;

    /**
     * Per-thread cipher objects for decryptInt, keyed by thread id.
     */
    private static final Map intCipherCache;

    static {
        try {
            xorKey = 114951695685034L;
            cipherCache = new HashMap(13);
            // The eight DES key bytes are taken from decoded most significant first: for
            // 0x1122334455667788, shifting left by 8 gives 0x2233445566778800 and then right by 56
            // gives 0x22, the second byte.
            long decoded = xorKey ^ 0x2799afe982eaL;
            // Mode 2 is Cipher.DECRYPT_MODE; the string table uses PKCS5 padding, while the long
            // table uses NoPadding because each entry is exactly one eight-byte block.
            Cipher cipher;
            (cipher = Cipher.getInstance("DES/CBC/PKCS5Padding")).init(2, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(new byte[]{(byte) ((int) (decoded >>> 56)), (byte) ((int) (decoded << 8 >>> 56)), (byte) ((int) (decoded << 16 >>> 56)), (byte) ((int) (decoded << 24 >>> 56)), (byte) ((int) (decoded << 32 >>> 56)), (byte) ((int) (decoded << 40 >>> 56)), (byte) ((int) (decoded << 48 >>> 56)), (byte) ((int) (decoded << 56 >>> 56))})), new IvParameterSpec(new byte[8]));

            // decrypt the string table, stored in two parts of length-prefixed chunks
            String[] table = new String[8];
            int tableIndex = 0;

            String encrypted = "";
            int length = encrypted.length();

            char chunkSize = 24;
            // offset starts at -1 because the pre-increment inside substring moves it to 0: the
            // first chunk is substring(0, 24), offset then becomes 24, charAt(24) gives the next
            // length n, and the next chunk is substring(25, 25 + n).
            int offset = -1;
            boolean secondPart = false;

            while (true) {
                String chunk = encrypted.substring(++offset, offset + chunkSize);
                // ISO-8859-1 maps each char to exactly one byte; the decrypted bytes are decoded
                // and interned, and the table has eight slots, so a ninth chunk would overflow it.
                table[tableIndex++] = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();

                if ((offset += chunkSize) < length) {
                    chunkSize = encrypted.charAt(offset);
                    continue;
                }

                // When the first part runs out, the second part is loaded with the same
                // 24-character start, and the loop stops once that one runs out as well.
                if (secondPart) {
                    break;
                }

                encrypted = "";
                length = encrypted.length();
                chunkSize = 24;
                offset = -1;
                secondPart = true;
            }

            stringTable = table;

            // These caches start empty and are filled lazily by decryptString and decryptInt.
            stringCache = new String[8];

            intCipherCache = new HashMap(13);
            Cipher cipher2;
            (cipher2 = Cipher.getInstance("DES/CBC/NoPadding")).init(2, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(new byte[]{(byte) ((int) (decoded >>> 56)), (byte) ((int) (decoded << 8 >>> 56)), (byte) ((int) (decoded << 16 >>> 56)), (byte) ((int) (decoded << 24 >>> 56)), (byte) ((int) (decoded << 32 >>> 56)), (byte) ((int) (decoded << 40 >>> 56)), (byte) ((int) (decoded << 48 >>> 56)), (byte) ((int) (decoded << 56 >>> 56))})), new IvParameterSpec(new byte[8]));

            // decrypt the long table, stored in two parts of 8-byte blocks
            long[] table2 = new long[4];
            int tableIndex2 = 0;

            String encrypted2 = "";
            int length2 = encrypted2.length();

            // Entries are fixed eight-character blocks, so no length characters are needed;
            // offset2 advances by 8 inside the substring call.
            int offset2 = 0;
            boolean secondPart2 = false;

            while (true) {
                byte[] bytes = encrypted2.substring(offset2, offset2 += 8).getBytes("ISO-8859-1");

                long block = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;

                byte[] decrypted = cipher2.doFinal(new byte[]{});

                // The eight output bytes are assembled big-endian into one long, most significant
                // byte first.
                table2[tableIndex2++] = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48
                        | (decrypted[2] & 0xffL) << 40 | (decrypted[3] & 0xffL) << 32
                        | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                        | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;

                if (offset2 < length2) {
                    continue;
                }

                if (secondPart2) {
                    break;
                }

                // Same two-part pass as for the string table.
                encrypted2 = "";
                length2 = encrypted2.length();
                offset2 = 0;
                secondPart2 = true;
            }

            longTable = table2;
            integerCache = new Integer[4];
        } catch (Throwable e) {
            // Any failure, including checked crypto exceptions, is rethrown unchanged, so class
            // initialization fails.
            throw rethrowUnchecked(e);
        }
    }

    private static String decodeModifiedUtf8(byte[] utf) {

        int expectedLength;
        // Each input byte yields at most one char, so utf.length is enough for the buffer and
        // count trims the result.
        char[] out = new char[expectedLength = utf.length];

        int count = 0;

        for (int i = 0; i < expectedLength; ++i) {
            int e0;
            // Bytes below 0xC0 are copied as single chars, which also passes continuation bytes
            // without a lead straight through.
            if ((e0 = 255 & utf[i]) < 192) {
                out[count++] = (char) e0;
            } else if (e0 < 224) {
                // Two-byte form: 0xC3 0xA9 gives (3 << 6) | 0x29 = 233, the char é. A lead byte in
                // the last position makes utf[++i] read past the end and throw.
                out[count++] = (char) ((char) (e0 & 31) << 6 | (char) (utf[++i] & 63));
            } else if (i < expectedLength - 2) {
                out[count++] = (char) ((char) (e0 & 15) << 12 | (char) (utf[++i] & 63) << 6 | (char) (utf[++i] & 63));
            }
        }

        return new String(out, 0, count);
    }

    /**
     * The slot is index ^ (low 15 bits of key) ^ 6620, and only results 0 to 7 fit the eight-slot
     * tables; key 0x12345, for example, contributes 0x2345. The same key also supplies the DES key
     * bytes, most significant first.
     */
    private static String decryptString(int encyptedIndex, long key) {
        try {
            int keyIndex = encyptedIndex ^ (int) (key & 32767L) ^ 6620;

            if (stringCache[keyIndex] == null) {
                Object[] array;
                try {
                    // Each thread id gets its own Cipher, factory and IV, created on first use and
                    // reused after that.
                    Thread thread = Thread.currentThread();
                    Long current;
                    current = thread.getId();
                    array = (Object[]) cipherCache.get(current);
                    if (array == null) {
                        array = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };

                        cipherCache.put(current, array);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                SecretKey secretKey = ((SecretKeyFactory) array[1]).generateSecret(new DESKeySpec(new byte[]{
                        (byte) ((int) (key >>> 56)), (byte) ((int) (key << 8 >>> 56)), (byte) ((int) (key << 16 >>> 56)), (byte) ((int) (key << 24 >>> 56)),
                        (byte) ((int) (key << 32 >>> 56)), (byte) ((int) (key << 40 >>> 56)), (byte) ((int) (key << 48 >>> 56)), (byte) ((int) (key << 56 >>> 56))
                }));

                ((Cipher) array[0]).init(2, secretKey, (IvParameterSpec) array[2]);

                // Reading back as ISO-8859-1 turns each char into exactly one of the stored cipher
                // bytes.
                byte[] data = stringTable[keyIndex].getBytes("ISO-8859-1");

                // The slot is written only after decryption succeeds, so a failure leaves it null
                // and the next call tries again.
                stringCache[keyIndex] = decodeModifiedUtf8(((Cipher) array[0]).doFinal(data));
            }
            return stringCache[keyIndex];
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Runs on the first call through a site: it decrypts with that call's int and long, then
     * retargets the site to a constant that drops both arguments, so later calls return this
     * string without decrypting, whatever values they pass.
     */
    private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite callSite, String arg2, Object[] args) {
        int encyptedIndex = (int) args[0];
        long arg4 = (long) args[1];

        String var6 = decryptString(encyptedIndex, arg4);

        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, var6), 0, new Class[]{int.class, long.class}));
        return var6;
    }

    private static CallSite createStringSite(MethodHandles.Lookup lookup, String arg1, MethodType arg2) {

        MutableCallSite var4 = new MutableCallSite(arg2);

        try {
            // The initial target takes the handle from bootstrapStringHandle, collects the call's
            // arguments into an Object[], binds lookup, this site and the name in front, and casts
            // to the site type, so the first call reaches that handle with the site it has to
            // relink.
            var4.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapStringHandle().asCollector(Object[].class, arg2.parameterCount()), 0, new Object[]{lookup, var4, arg1}), arg2));
            return var4;
        } catch (Exception var5) {
            throw new RuntimeException("" + "" + arg1 + "" + arg2.toString(), var5);
        }
    }

    private static int decryptInt(int indexEncrypted, long key) {

        // Same slot scheme as decryptString but with 22641; only results 0 to 3 fit the four-slot
        // tables.
        int keyIndex = indexEncrypted ^ (int) (key & 32767L) ^ 22641;

        if (integerCache[keyIndex] == null) {
            byte[] keyBytes = {};
            long encryptedValue = longTable[keyIndex];
            byte[] data = {};

            Thread thread = Thread.currentThread();
            Long current;
            current = thread.getId();
            // Cipher objects are kept per thread id, as in decryptString.
            Object[] array = (Object[]) intCipherCache.get(current);

            byte[] doFinal;
            try {
                if (array == null) {
                    array = new Object[]{
                            Cipher.getInstance("DES/CBC/NoPadding"),
                            SecretKeyFactory.getInstance("DES"),
                            new IvParameterSpec(new byte[8])
                    };

                    intCipherCache.put(current, array);
                }

                SecretKey secretKey = ((SecretKeyFactory) array[1]).generateSecret(new DESKeySpec(keyBytes));

                Cipher cipher = (Cipher) array[0];
                cipher.init(2, secretKey, (IvParameterSpec) array[2]);

                doFinal = cipher.doFinal(data);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }

            // Only bytes 4 to 7 of the output are used, most significant first, so the int is the
            // low 32 bits of the block: 00 00 01 00 there gives 256.
            integerCache[keyIndex] = ((int) doFinal[4] & 255) << 24
                    | ((int) doFinal[5] & 255) << 16
                    | ((int) doFinal[6] & 255) << 8
                    | (int) doFinal[7] & 255;
        }
        // A slot stays null until its first successful decryption; after that the boxed value is
        // unboxed on each return.
        return integerCache[keyIndex];
    }

    /**
     * Int counterpart of bootstrapString: the site is retargeted to a constant int that ignores
     * both arguments.
     */
    private static int bootstrapInt(MethodHandles.Lookup lookup, MutableCallSite callSite, String arg2, Object[] args) {
        int r3 = (int) args[0];
        long arg4 = (long) args[1];

        int var8 = decryptInt(r3, arg4);

        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, var8), 0, new Class[]{int.class, long.class}));
        return var8;
    }

    private static CallSite createIntSite(MethodHandles.Lookup lookup, String arg1, MethodType arg2) {
        MutableCallSite var4 = new MutableCallSite(arg2);

        try {
            // Built like the string site; explicitCastArguments adapts the collector's return type
            // to the int that the site type requires.
            var4.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapIntHandle().asCollector(Object[].class, arg2.parameterCount()), 0, new Object[]{lookup, var4, arg1}), arg2));
            return var4;
        } catch (Exception var5) {
            throw new RuntimeException("" + "" + arg1 + "" + arg2.toString(), var5);
        }

    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown without a throws
     * clause; the RuntimeException return type lets callers write throw rethrowUnchecked(e) so the
     * compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable arg0) throws T {
        throw (T) arg0;
    }

    /**
     * Outcome of linking one lazily created handle or site, either its value or the LinkageError
     * it failed with, kept so every later request sees the same outcome.
     */
    private static final class CallSiteLinkage {
        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Eighteen cells, one per accessor: indices 1, 5, 16 and 17 hold method handles and every
         * other index holds a call site.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(18);

        static CallSiteLinkage keep(int arg0, Object arg1, LinkageError arg2) {

            // compareAndSet installs an entry only into an empty cell, and the get after it
            // returns whichever entry won, so threads racing to link all use the first one stored.
            cells.compareAndSet(arg0, null, new CallSiteLinkage(arg1, arg2));

            return (CallSiteLinkage) cells.get(arg0);
        }

        Object get() {

            // A recorded linkage failure is rethrown on every call instead of linking again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle arg0, Object... arg1) {

            try {
                Object var5;
                // The bootstrap handle is invoked with lookup, name and type, and its result is
                // accepted only if it is a CallSite whose target type equals the requested type in
                // arg1[2]; Errors pass through, and anything else is wrapped in
                // BootstrapMethodError, a LinkageError the accessors cache.
                if (!((var5 = arg0.invokeWithArguments(arg1)) instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) var5).getTarget().type().equals(arg1[2])) {
                    throw new WrongMethodTypeException();
                }

                return var5;

            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle arg0, Object... arg1) {

            try {
                if (arg0.type().parameterCount() < 2 || arg0.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arg1[2]).invoke(arg0.invokeWithArguments(arg1));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError: a LinkageError cause is returned
         * as is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * map to their Error forms and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException arg0) {

            Throwable cause;
            if ((cause = arg0.getCause()) instanceof LinkageError) {
                return (LinkageError) cause;
            }

            LinkageError error = new IncompatibleClassChangeError(arg0.getMessage());
            if (arg0 instanceof IllegalAccessException) {
                error = new IllegalAccessError(arg0.getMessage());
            }

            if (arg0 instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(arg0.getMessage());
            }

            if (arg0 instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(arg0.getMessage());
            }

            // The original cause is kept, or the exception itself when it has none.
            error.initCause(arg0.getCause() == null ? arg0 : arg0.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrowUnchecked, used by the accessors below.
         */
        static <T extends Throwable> RuntimeException pass(Throwable arg0) throws T {

            throw (T) arg0;
        }
    }

    /**
     * Pattern of every string and int accessor, each with its own cell: link once, cache the
     * outcome, then call the current target with invokeExact, whose (int, long) arguments and cast
     * result must match the site type exactly. This one builds a config key part.
     */
    private static String stringSite0(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        // A null cell means no link attempt yet; two threads may both get here, and keep decides
        // whose result is used.
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(0)) == null) {

            try {
                callSite = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(0, null, e);
            }

        }
        try {
            // After the first call the target is a constant, so this simply returns the cached
            // string.
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Resolves, once, a static method of this class with type (Lookup, String, MethodType)
     * returning CallSite, by the name given to findStatic; lookup failures become LinkageErrors
     * and are cached in cell 1.
     */
    private static MethodHandle stringSiteHandle() {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(1)) == null) {
            try {
                callSite = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PositionChunkCheck.class, "", createSiteType()), null);
            } catch (ReflectiveOperationException e) {
                callSite = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(1, null, e);
            }

        }
        return (MethodHandle) callSite.get();
    }

    /**
     * Factory signature shared by the string and int site handles: lookup, name and requested type
     * in, CallSite out.
     */
    private static MethodType createSiteType() {
        Class[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Type every string site exposes; the invokeExact calls in the string accessors depend on it
     * exactly.
     */
    private static MethodType stringSiteType() {
        Class[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Cell 2; supplies the config key part for punishUnloaded.
     */
    private static String stringSite1(int encyptedIndex, long key) {

        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(2)) == null) {

            try {
                callSite = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(2, null, e);
            }

        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }

    }

    /**
     * Cell 3; supplies the config key part for checkPosition.
     */
    private static String stringSite2(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(3)) == null) {

            try {
                callSite = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(3, null, e);
            }

        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Int variant of the accessor pattern in cell 4, linked through intSiteHandle and intSiteType;
     * supplies the X divisor in checkMovement.
     */
    private static int intSite3(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(4)) == null) {

            try {
                callSite = CallSiteLinkage.keep(4, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(4, null, e);
            }

        }
        try {
            return (int) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same factory type as stringSiteHandle, cached in cell 5.
     */
    private static MethodHandle intSiteHandle() {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(5)) == null) {
            try {
                callSite = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(PositionChunkCheck.class, "", createSiteType()), null);
            } catch (ReflectiveOperationException e) {
                callSite = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(5, null, e);
            }

        }
        return (MethodHandle) callSite.get();
    }

    /**
     * (int, long) to int, the type every int site exposes.
     */
    private static MethodType intSiteType() {
        Class[] args = {int.class, long.class};
        return MethodType.methodType(int.class, args);
    }

    /**
     * Cell 6; supplies the Z divisor in checkMovement.
     */
    private static int intSite4(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(6)) == null) {
            try {
                callSite = CallSiteLinkage.keep(6, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(6, null, e);
            }

        }

        try {
            return (int) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 7; supplies the length of the flag info array.
     */
    private static int intSite5(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(7)) == null) {
            try {
                callSite = CallSiteLinkage.keep(7, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(7, null, e);
            }

        }

        try {
            return (int) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 8; supplies the label for the new chunk X entry.
     */
    private static String stringSite6(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(8)) == null) {

            try {
                callSite = CallSiteLinkage.keep(8, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(8, null, e);
            }

        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 9; supplies the label for the new chunk Z entry.
     */
    private static String stringSite7(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(9)) == null) {

            try {
                callSite = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(9, null, e);
            }

        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }

    }

    /**
     * Cell 10; supplies the label for the stored chunkX entry.
     */
    private static String stringSite8(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(10)) == null) {

            try {
                callSite = CallSiteLinkage.keep(10, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(10, null, e);
            }

        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }

    }

    /**
     * Cell 11; supplies the label for the stored chunkZ entry.
     */
    private static String stringSite9(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(11)) == null) {

            try {
                callSite = CallSiteLinkage.keep(11, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(11, null, e);
            }

        }
        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 12; supplies the index of the world name entry in the flag info array.
     */
    private static int intSite10(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(12)) == null) {
            try {
                callSite = CallSiteLinkage.keep(12, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(12, null, e);
            }

        }

        try {
            return (int) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 13; supplies the label for the world name entry.
     */
    private static String stringSite11(int encyptedIndex, long key) {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(13)) == null) {
            try {
                callSite = CallSiteLinkage.keep(13, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(13, null, e);
            }

        }

        try {
            return (String) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }

    }

    /**
     * Cell 14; supplies the X divisor in updateLocation.
     */
    private static int intSite12(int encyptedIndex, long key) {

        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(14)) == null) {
            try {
                callSite = CallSiteLinkage.keep(14, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(14, null, e);
            }

        }

        try {
            return (int) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }

    }

    /**
     * Cell 15; supplies the Z divisor in updateLocation.
     */
    private static int intSite13(int encyptedIndex, long key) {

        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(15)) == null) {
            try {
                callSite = CallSiteLinkage.keep(15, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(15, null, e);
            }

        }

        try {
            return (int) ((CallSite) callSite.get()).getTarget().invokeExact(encyptedIndex, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }

    }

    /**
     * Handle placed in front of every new string site by createStringSite, resolved with
     * bootstrapStringType and cached in cell 16.
     */
    private static MethodHandle bootstrapStringHandle() {

        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(16)) == null) {
            try {
                callSite = CallSiteLinkage.keep(16, MethodHandles.lookup().findStatic(PositionChunkCheck.class, "", bootstrapStringType()), null);
            } catch (ReflectiveOperationException e) {
                callSite = CallSiteLinkage.keep(16, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(16, null, e);
            }

        }
        return (MethodHandle) callSite.get();
    }

    /**
     * Lookup, site, name and collected arguments in, Object out; the same shape as
     * bootstrapString's parameters.
     */
    private static MethodType bootstrapStringType() {
        Class[] call_site_types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, call_site_types);
    }

    /**
     * Handle placed in front of every new int site by createIntSite, cached in cell 17.
     */
    private static MethodHandle bootstrapIntHandle() {
        CallSiteLinkage callSite;
        if ((callSite = (CallSiteLinkage) CallSiteLinkage.cells.get(17)) == null) {
            try {
                callSite = CallSiteLinkage.keep(17, MethodHandles.lookup().findStatic(PositionChunkCheck.class, "", bootstrapIntType()), null);
            } catch (ReflectiveOperationException e) {
                callSite = CallSiteLinkage.keep(17, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                callSite = CallSiteLinkage.keep(17, null, e);
            }

        }
        return (MethodHandle) callSite.get();
    }

    /**
     * Returns Integer.TYPE, the primitive int, matching bootstrapInt's return type.
     */
    private static MethodType bootstrapIntType() {
        Class[] call_site_types = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Integer.TYPE, call_site_types);
    }
}

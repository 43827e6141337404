/*
 * Flags block placements whose horizontal distance from the player exceeds a configured maximum,
 * unless the player teleported within a grace period. handleCheck unpacks the packet arguments,
 * mixes the key and hands off to performCheck, which either flags and denies or decays the buffer
 * and allows; loadOptions must run first to set maxDistance. The static initializer derives
 * keySeed, the string table and teleportGrace with DES decryption. Label and option strings come
 * from call sites that are linked lazily, cached in six shared cells and decrypted once per slot.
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

import org.bukkit.Location;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Flags block placements whose position is farther from the player than the configured distance.
 */
public class TeleportMoveCheck extends BaseCheck<BlockPlacementPacket> {

    /**
     * Filled only by loadOptions; until then it is the default 0.0, so any placement with a
     * nonzero distance would exceed it.
     */
    private double maxDistance;

    public TeleportMoveCheck(ProtocolPlayer player, CheckOptions options) {
        // The key given to BaseCheck is keySeed XOR two constants; the JVM runs the static
        // initializer before this constructor, so keySeed is already set.
        super(player, options, keySeed ^ 0x7ba6c123305bL ^ 0x244fe58b58e0L);
    }

    @Override
    public void loadOptions(long key) {
        // The path key and the option name returned by cell 0 are passed together to buildPath.
        long pathKey = key ^ 0x62caf2832f51L;
        FileConfiguration configuration = getConfig(new Object[0]);
        String option = decryptConfigKey(20699, 0x498a45e400040662L ^ key);
        // Bukkit's getDouble yields 0.0 when the path is absent.
        this.maxDistance = configuration.getDouble(buildPath(new Object[]{pathKey, option}));
    }

    /**
     * args holds, in order, the player, the already-mixed key and the placement packet, as built
     * by handleCheck.
     */
    protected CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        BlockPlacementPacket packet = (BlockPlacementPacket) args[2];
        // The sign of the re-mixed key chooses between the distance test and the phase-only test
        // below.
        key = keySeed ^ key;
        final long flagKey = key ^ 0x247bf9afb7acL;
        final long decayKey = key ^ 0x724d74545922L;
        // phase comes from BlockBreakDistanceCheck; with a non-negative key, any nonzero phase
        // makes the placement pass.
        int phase = BlockBreakDistanceCheck.getPhaseCode();

        long lastTeleport = player.getLastTeleport();
        // Placements made less than teleportGrace after the last teleport pass without a distance
        // test or a buffer decay.
        if (MathUtil.timeSince(new Object[]{lastTeleport}) < teleportGrace) return CheckResult.ALLOW;

        BlockPosition placed = packet.getBlockPosition();
        double x = placed.getX();
        double z = placed.getZ();
        // With x equal to -1.0 the placement passes when the key is negative, phase is nonzero or
        // z is also -1.0, e.g. x = -1.0, z = -1.0 always passes here.
        if (x == -1.0D && (key < 0L || phase != 0 || z == -1.0D)) return CheckResult.ALLOW;

        Location location = player.getPlayer().getLocation();

        // The sum of the x and z gaps, ignoring y: placed at (10, 5) with the player at (7.5, 1)
        // gives 2.5 + 4 = 6.5, which flags if maxDistance is 6.
        double distance = Math.abs(x - location.getX()) + Math.abs(z - location.getZ());
        boolean violation;
        if (key >= 0L) {
            if (phase != 0) return CheckResult.ALLOW;
            violation = distance > maxDistance;
        } else {
            // On the negative-key path distance plays no part; only a positive phase counts as a
            // violation.
            violation = phase > 0;
        }
        if (violation) {
            // The x and z entries carry empty labels; distance is cut to an int, so 6.5 is
            // reported as 6.
            FlagInfo[] infos = {FlagInfo.of("", x), FlagInfo.of("", z),
                    FlagInfo.of(decryptFlagX(27724, (0x75b70b2c04ec7a9bL) ^ key), location.getX()),
                    FlagInfo.of(decryptFlagZ(5888, (0x6888de088e7281d4L) ^ key), location.getZ()),
                    FlagInfo.of(decryptFlagDistance(24579, (0x71a1223d09d5f6d5L) ^ key), (int) distance)};
            // The flag uses its own derived key, and a violation returns before decayBuffer, so
            // the buffer only decays on passing placements.
            flagDefault(new Object[]{flagKey, packet, infos});
            return CheckResult.DENY;
        }
        // Reached only for placements that were tested and passed, not for those skipped by the
        // grace period or the -1.0 position rule.
        decayBuffer(new Object[]{decayKey});

        return CheckResult.ALLOW;
    }

    @Override
    protected CheckResult handleCheck(Object[] args) {
        // args follow the same order performCheck expects; only the key is changed, by XOR with a
        // constant, before performCheck mixes in keySeed.
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        Object packet = args[2];
        long checkKey = key ^ 0x2ccd857cf835L;
        BlockPlacementPacket placement = (BlockPlacementPacket) packet;
        return performCheck(new Object[]{player, checkKey, placement});
    }

    /**
     * keySeed is read by the constructor, performCheck and the key setup below, so it is assigned
     * first in the static block.
     */
    private static final long keySeed;
    /**
     * Four encrypted pieces, indexed by the slot computed in decryptString.
     */
    private static final String[] stringTable;
    /**
     * A time span compared with MathUtil.timeSince, assembled from eight decrypted bytes.
     */
    private static final long teleportGrace;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV, so each thread reuses its own
     * objects.
     */
    private static final Map cipherCache;
    /**
     * Holds each slot's decoded string after its first use; a null entry means not yet decoded.
     */
    private static final String[] decodedCache;

    static {
        try {
            keySeed = 27341014441230L;
            cipherCache = new HashMap<>(13);
            long keyBits = keySeed ^ 0x4405548fbfeL;
            Cipher pkcs5Cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The long is split big-endian: byte k is the long shifted left by 8k with its top
            // byte taken.
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (keyBits << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV.
            pkcs5Cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] pieces = new String[4];
            int n = 0;
            String text = "";
            int length = text.length();
            char ch = ' ';
            int pos = -1;
            // Each piece is length-prefixed: ch holds the next piece's length, and after a piece
            // the char at the new position supplies the following length.
            outer:
            while (true) {
                pos++;
                String piece = text.substring(pos, pos + ch);
                int state = -1;
                while (true) {
                    String decoded = decodeUtf8(pkcs5Cipher.doFinal(piece.getBytes("ISO-8859-1"))).intern();
                    switch (state) {
                        case 0: {
                            // State 0 handles the second input; once it runs out the table is
                            // complete and the remaining statics are set.
                            pieces[n++] = decoded;
                            if ((pos += ch) < length) {
                                ch = text.charAt(pos);
                                break;
                            }
                            stringTable = pieces;
                            decodedCache = new String[4];
                            Cipher noPadCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            SecretKeyFactory noPadKeyFactory = SecretKeyFactory.getInstance("DES");
                            byte[] keyBytes2 = new byte[8];
                            keyBytes2[0] = (byte) (keyBits >>> 56);
                            for (int j = 1; j < 8; j++) {
                                keyBytes2[j] = (byte) (keyBits << j * 8 >>> 56);
                            }
                            noPadCipher.init(2, noPadKeyFactory.generateSecret(new DESKeySpec(keyBytes2)), new IvParameterSpec(new byte[8]));
                            long tailSeed = 6286379911162629214L;
                            byte[] tailBytes = noPadCipher.doFinal(new byte[0]);
                            // The eight result bytes are joined big-endian, the first byte
                            // becoming the highest.
                            teleportGrace = ((long) tailBytes[0] & 0xffL) << 56 | ((long) tailBytes[1] & 0xffL) << 48 | ((long) tailBytes[2] & 0xffL) << 40 | ((long) tailBytes[3] & 0xffL) << 32 | ((long) tailBytes[4] & 0xffL) << 24 | ((long) tailBytes[5] & 0xffL) << 16 | ((long) tailBytes[6] & 0xffL) << 8 | (long) tailBytes[7] & 0xffL;
                            break outer;
                        }
                        default:
                            pieces[n++] = decoded;
                            if ((pos += ch) < length) {
                                ch = text.charAt(pos);
                                continue outer;
                            }
                            // When the first input runs out, the loop switches to the second input
                            // and state 0.
                            text = "";
                            length = text.length();
                            ch = ' ';
                            pos = -1;
                            break;
                    }
                    pos++;
                    piece = text.substring(pos, pos + ch);
                    state = 0;
                }
            }
        } catch (Throwable cause) {
            // Rethrows the cause unchanged, including checked exceptions, so class initialization
            // fails with it.
            throw rethrow(cause);
        }
    }

    private static String decryptString(int index, long key) {
        try {
            // slot must fall in 0..3 to index stringTable; it depends on index and only the low 15
            // bits of key.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x39b2;
            if (decodedCache[slot] == null) {
                Object[] cache;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cache = (Object[]) cipherCache.get(threadId);
                    if (cache == null) {
                        cache = new Object[3];
                        cache[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cache[1] = SecretKeyFactory.getInstance("DES");
                        cache[2] = new IvParameterSpec(new byte[8]);
                        // Created once per thread and kept for later decryptions on that thread.
                        cipherCache.put(threadId, cache);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] keyBytes = new byte[8];
                // The DES key is taken from the caller's key with the same big-endian split used
                // in the static block.
                keyBytes[0] = (byte) (key >>> 56);
                for (int k = 1; k < 8; k++) {
                    keyBytes[k] = (byte) (key << k * 8 >>> 56);
                }
                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secret = ((SecretKeyFactory) cache[1]).generateSecret(spec);
                ((Cipher) cache[0]).init(2, secret, (IvParameterSpec) cache[2]);
                byte[] bytes = stringTable[slot].getBytes("ISO-8859-1");
                decodedCache[slot] = decodeUtf8(((Cipher) cache[0]).doFinal(bytes));
            }
            return decodedCache[slot];
        } catch (Throwable cause) {
            throw rethrow(cause);
        }
    }

    // Decrypts the string once, then relinks the call site to return it directly.
    private static Object resolveString(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        // The first call decrypts; setTarget then swaps in a constant that ignores its int and
        // long arguments, so later calls through this site return the cached string directly.
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * The initial target gathers the call's arguments into an Object[] and prepends lookup, the
     * site and name, matching resolveString's parameters; explicitCastArguments fits it to the
     * requested type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite = new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(
                            stringBootstrapHandle().asCollector(
                                    Object[].class,
                                    type.parameterCount()
                            ),
                            0, lookup, callSite, name
                    ),
                    type
            ));
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }

    private static MethodType stringBootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class[]{
                        MethodHandles.Lookup.class,
                        MutableCallSite.class,
                        String.class,
                        Object[].class
                }
        );
    }

    /**
     * Stores a lazily built value or the linkage error met while building it, in shared cells.
     */
    private static final class CallSiteLinkage {
        /**
         * Maps reflective failures to linkage errors, e.g. NoSuchMethodException becomes
         * NoSuchMethodError; any other becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError ee = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                ee = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                ee = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                ee = new NoSuchFieldError(e.getMessage());
            ee.initCause(e.getCause() != null ? e.getCause() : e);
            return ee;
        }

        static Object site(MethodHandle bootstrap, Object... staticArgs) {
            try {
                Object site = bootstrap.invokeWithArguments(staticArgs);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                // staticArgs[2] is the requested MethodType; the bootstrap's site must have
                // exactly that target type.
                if (!((CallSite) site).getTarget().type().equals(staticArgs[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Throws x unchecked; the declared return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result, so racing threads all end up reading
            // the same cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        static Object constant(MethodHandle bootstrap, Object... staticArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The bootstrap's result is passed through an identity handle of the class in
                // staticArgs[2], which casts it to that type.
                return MethodHandles.identity((Class) staticArgs[2]).invoke(bootstrap.invokeWithArguments(staticArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        Object get() {
            // A stored error is thrown on every call, so a failed link fails the same way each
            // time.
            if (error != null) throw error;
            return value;
        }

        /**
         * Cell 0 holds the option-name site, 1 the bootstrap handle, 2 to 4 the three flag-label
         * sites, and 5 the string bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);
    }

    private static String decryptConfigKey(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) try {
            cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
        } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(0, null, error);
        }
        try {
            // invokeExact needs the exact (int, long)String shape that stringDecryptType declares.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) try {
            // Resolved once; later calls read the cell.
            cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TeleportMoveCheck.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(1, null, error);
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringDecryptType() {
        return MethodType.methodType(
                String.class,
                new Class[]{
                        int.class,
                        long.class
                }
        );
    }

    /**
     * Same pattern as decryptConfigKey, but using cell 2, so this label gets its own call site and
     * cached constant.
     */
    private static String decryptFlagX(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) try {
            cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
        } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(2, null, error);
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 3, keeping this label's call site apart from the others.
     */
    private static String decryptFlagZ(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) try {
            cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
        } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(3, null, error);
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses cell 4 for the distance label's call site.
     */
    private static String decryptFlagDistance(int index, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) try {
            cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
        } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(4, null, error);
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle stringBootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) try {
            // Looked up with stringBootstrapType, the shape the collector in bootstrapCallSite
            // expects.
            cell = CallSiteLinkage.keep(5, MethodHandles.lookup().findStatic(TeleportMoveCheck.class, "", stringBootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            cell = CallSiteLinkage.keep(5, null, CallSiteLinkage.failure(e));
        } catch (LinkageError error) {
            cell = CallSiteLinkage.keep(5, null, error);
        }
        return (MethodHandle) cell.get();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * Decodes one- to three-byte sequences; bytes below 0xC0 are copied as single chars. Example:
     * 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
     */
    private static String decodeUtf8(byte[] bytes) {
        int i = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i1 = 0; i1 < length; i1++) {
            int b = bytes[i1] & 0xFF;
            if (b < 0xC0) {
                chars[i++] = (char) b;
            } else if (b < 0xE0) {
                chars[i++] = (char) (((b & 0x1F) << 6) | (bytes[++i1] & 0x3F));
            } else if (i1 < length - 2) {
                chars[i++] = (char) (((b & 0x0F) << 12) | ((bytes[++i1] & 0x3F) << 6) | (bytes[++i1] & 0x3F));
            }
        }
        return new String(chars, 0, i);
    }

    /**
     * Returns its argument unchanged.
     */
    private static CheckException2 wrapException2(CheckException2 exception) {
        return exception;
    }
}

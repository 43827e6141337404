/*
 * Checks each block-digging packet by measuring the squared distance from a point 1.5 blocks above
 * the player's location to the centre of the targeted block, and returns DENY after calling
 * flagOnce when that distance is above the configured limit. performCheck unpacks the arguments,
 * adjusts the key and hands off to checkBlockBreak, and loadOptions must run first to set the
 * limit. Option names and flag labels come from per-label call sites that are linked lazily and
 * cached in CallSiteLinkage cells. On first use each site decrypts one entry of a DES string table
 * built in the static initializer. The static mode, which the initializer sets to 18, decides
 * through getPhaseCode whether measured packets are compared at all.
 */
package it.jalvedex.check;

import it.jalvedex.anticheat.AbstractCheck;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.Vector3i;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;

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

public class BlockBreakDistanceCheck extends AbstractCheck<WrapperPlayClientPlayerDigging> {
    /**
     * Compared directly against the squared distance, so the configured value is in squared
     * blocks, e.g. 36.0 allows six blocks. It stays 0.0 until loadOptions runs, and then any
     * positive distance is flagged.
     */
    private double maxDistanceSq;

    public BlockBreakDistanceCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        // Each derived key seeds a string or path lookup, and decryptString takes both the table
        // index and the DES key from the seed, so changing any constant here changes which string
        // resolves.
        long xorKey = key ^ 0x1cf5d1de3d41L ^ 0x12075cdf0d7L;
        long pathKey = xorKey ^ 0x62caf2832f51L;
        FileConfiguration config = getConfig(new Object[0]);
        // After its first call the call site behind optionKey returns the same string, whatever
        // arguments it is given later.
        String keyName = optionKey(18101, 0x339829ea56c40ebbL ^ xorKey);
        // Bukkit's getDouble gives 0.0 for a missing path, which would make every measured dig
        // exceed the limit.
        this.maxDistanceSq = config.getDouble(buildPath(new Object[]{pathKey, keyName}));
    }

    /**
     * Expects args as [ProtocolPlayer, Long key, digging packet]. performCheck builds that array.
     */
    protected CheckResult checkBlockBreak(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long xorKey = (Long) args[1];
        WrapperPlayClientPlayerDigging packet = (WrapperPlayClientPlayerDigging) args[2];
        // The incoming key is combined with the class key again, so a caller's key only works when
        // it has gone through performCheck's own XOR step first.
        xorKey = key ^ xorKey;
        long flagKey = xorKey ^ 0xa1fd4680e5L;
        long decayKey = xorKey ^ 0x569770bd6e6bL;
        // With mode set to 18 by the static initializer, getPhaseCode yields 0, which lets the
        // distance comparison below run.
        int phaseCode = getPhaseCode();
        try {
            // Only the first three constants of the packet's action enum are measured. Any later
            // action is allowed at once.
            if (packet.getAction().ordinal() > 2) {
                return CheckResult.ALLOW;
            }
        } catch (CheckException e) {
            throw unwrap(e);
        }

        Location playerLocation = player.getPlayer().get().getLocation();
        Vector3i blockPosition = packet.getBlockPosition();
        // Measures to the block centre, e.g. block x 2 gives 2.5, so a player at x 0 has dx of
        // -2.5.
        double dx = playerLocation.getX() - (blockPosition.getX() + 0.5);
        // Adding 1.5 moves the player's point 1.5 blocks above the location, e.g. feet at y 64 and
        // block y 65 give (64 - 65.5) + 1.5 = 0.
        double dy = (playerLocation.getY() - (blockPosition.getY() + 0.5)) + 1.5;
        double dz = playerLocation.getZ() - (blockPosition.getZ() + 0.5);
        // Continuing the example with dz -0.5: 6.25 + 0 + 0.25 = 6.5, which is flagged against a
        // limit of 6.0 and allowed against 6.5.
        double distanceSquared = (dx * dx) + (dy * dy) + (dz * dz);
        int state;
        try {
            state = phaseCode;
            // When xorKey is not positive, state keeps the phase code, which is 0 under mode 18,
            // so no comparison happens and the method falls through to decayBuffer and ALLOW.
            if (xorKey > 0L) {
                // A nonzero phase code, which happens when mode is 0, allows every measured packet
                // before the distance is compared.
                if (state != 0) {
                    return CheckResult.ALLOW;
                }
                double max = this.maxDistanceSq;
                // This is a three-way comparison in which equality gives 0. Only a distance
                // strictly above the limit reaches the flag branch.
                state = distanceSquared > max ? 1 : distanceSquared == max ? 0 : -1;
            }
        } catch (CheckException e) {
            throw unwrap(e);
        }
        if (state > 0) {
            try {
                // The squared distance is truncated for the flag info, e.g. 6.5 is reported as 6.
                // The deltas keep their double values.
                FlagInfo[] infos = { FlagInfo.of(deltaXLabel(23780, 0x740d03fe08b363ceL ^ xorKey), dx),
                        FlagInfo.of(deltaYLabel(12974, 0x58c11e77c8dc0d87L ^ xorKey), dy),
                        FlagInfo.of(deltaZLabel(9250, 0x5fcb4bba77959b0aL ^ xorKey), dz),
                        FlagInfo.of(distanceLabel(31011, 0x476915ebea88c60cL ^ xorKey), (int) distanceSquared) };
                // flagOnce receives the packet, the flag key and the info array in that order, and
                // the packet is denied afterwards.
                flagOnce(new Object[]{packet, flagKey, infos});
                return CheckResult.DENY;
            } catch (CheckException e) {
                throw unwrap(e);
            }
        }
        // Reached for allowed distances and for non-positive keys, so the buffer decay runs on
        // every measured packet that is not denied.
        decayBuffer(new Object[]{decayKey});
        return CheckResult.ALLOW;
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long xorKey = (Long) args[1];
        Object packetObject = args[2];
        // This key adjustment must pair with the one in checkBlockBreak. Skipping either one
        // changes every key derived from it.
        long innerKey = xorKey ^ 0x4a2b012e6a51L;
        WrapperPlayClientPlayerDigging packet = (WrapperPlayClientPlayerDigging) packetObject;
        return checkBlockBreak(new Object[]{player, innerKey, packet});
    }

    /**
     * A static field shared by every instance and by the static getPhaseCode, so setting it
     * changes behaviour for all players at once.
     */
    public static void setMode(int mode) {
        BlockBreakDistanceCheck.mode = mode;
    }

    public static int getMode() {
        return mode;
    }

    public static String[] flowMarkers() {
        return flowMarkers;
    }

    /**
     * Returns the very same array as flowMarkers(), not a copy.
     */
    public static String[] getGuardArray() {
        return flowMarkers;
    }

    public static void setFlowMarkers(String[] markers) {
        flowMarkers = markers;
    }

    public static int getPhaseCode() {
        int phaseCode;
        try {
            if (getMode() == 0) {
                // Any mode of 0 selects this nonzero value, which makes checkBlockBreak allow
                // without comparing.
                phaseCode = 1 + 10 + 150 - 36;
            } else {
                phaseCode = 0;
            }
            return phaseCode;
        } catch (CheckException e) {
            throw unwrap(e);
        }
    }

    private static final long key = 99923820263459L;

    private static int mode;

    // Obfuscator flow-state array read by PlaceBlockCheckA and LineLengthCheck, which take their normal path while it is set
    private static String[] flowMarkers = new String[2];

    /**
     * Returns the exception unchanged so that the catch blocks can write "throw unwrap(e)".
     */
    private static CheckException unwrap(CheckException e) {
        return e;
    }

    /**
     * Both arrays are assigned once in the static initializer with five entries. decryptedStrings
     * starts empty and is filled per index on demand.
     */
    private static final String[] encryptedStrings;
    private static final String[] decryptedStrings;
    /**
     * Holds a cipher, a key factory and an IV for each thread ID, because Cipher objects carry
     * state between init and doFinal. Entries are never removed.
     */
    private static final Map<Long, Object[]> cipherCache = new HashMap<>(13);

    // Decodes bytes in a UTF-8-like encoding; lead bytes below 192 are taken as single characters
    private static String decodeUtf8Bytes(final byte[] bytes) {
        int length = bytes.length;
        // Every output character uses at least one input byte, so an array of the input's length
        // always fits, and count marks how much is used.
        char[] chars = new char[length];
        int count = 0;

        for (int i = 0; i < length; ++i) {
            int lead;
            if ((lead = 255 & bytes[i]) < 192) {
                chars[count++] = (char) lead;
            } else if (lead < 224) {
                char c = (char) (lead & 31);
                c <<= 6;
                ++i;
                c = (char) (c | (char) (bytes[i] & 63));
                chars[count++] = c;
            } else if (i < length - 2) {
                char c = (char) (lead & 15);
                c <<= 12;
                ++i;
                c |= (char) (bytes[i] & 63) << 6;
                ++i;
                c |= (char) (bytes[i] & 63);
                chars[count++] = c;
            }
        }

        return new String(chars, 0, count);
    }

    private static String decryptString(final int id, final long seed) {
        try {
            // The id is mixed with the low 15 bits of the seed, so the result must land in 0 to 4
            // to index the five-entry tables.
            int index = id ^ (int) (seed & 32767L) ^ 9990;
            if (decryptedStrings[index] == null) {
                Object[] cached;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cached = (Object[]) cipherCache.get(threadId);
                    if (cached == null) {
                        cached = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherCache.put(threadId, cached);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyData = new byte[8];
                // Unpacks the seed big-endian into the key, e.g. seed 0x0102030405060708 gives
                // bytes 01 through 08.
                keyData[0] = (byte) ((int) (seed >>> 56));

                for (int i = 1; i < 8; ++i) {
                    keyData[i] = (byte) ((int) (seed << i * 8 >>> 56));
                }

                DESKeySpec keySpec = new DESKeySpec(keyData);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(keySpec);
                ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
                byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
                // Later calls for this index return the stored string without decrypting again.
                decryptedStrings[index] = decodeUtf8Bytes(((Cipher) cached[0]).doFinal(encrypted));
            }

            return decryptedStrings[index];
        } catch (Throwable t) {
            // rethrow passes checked exceptions through unchanged without declaring them.
            throw rethrow(t);
        }
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lk, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            // Collects every call argument into one Object[] so that a single bootstrapConstant
            // signature serves any site type.
            MethodHandle arrayCtor = bootstrapConstantHandle().asCollector(Object[].class, type.parameterCount());
            // Prepends the lookup, the site itself and the name, so the first call reaches
            // bootstrapConstant(lk, site, name, [id, seed]).
            MethodHandle call = MethodHandles.insertArguments(arrayCtor, 0, lk, site, name);
            MethodHandle typed = MethodHandles.explicitCastArguments(call, type);
            site.setTarget(typed);
            return site;
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }
    }

    // Resolves the string once, then binds the call site to it as a constant
    private static Object bootstrapConstant(MethodHandles.Lookup lk, MutableCallSite site, String name, Object[] args) {
        // Args holds the (int, long) pair of the first invocation, boxed by the collector.
        int id = ((Integer) args[0]).intValue();
        long key = ((Long) args[1]).longValue();
        String value = decryptString(id, key);
        MethodHandle constant = MethodHandles.constant(String.class, (Object) value);
        // Dropping both parameters keeps the (int, long)String type while ignoring later
        // arguments, so each site returns its first resolved string from then on.
        MethodHandle dropped = MethodHandles.dropArguments(constant, 0, new Class[] {int.class, long.class});
        site.setTarget(dropped);
        return value;
    }

    private static final class CallSiteLinkage {
        /**
         * Cells 0 and 2 to 5 hold string call sites, and cells 1 and 6 hold the two bootstrap
         * method handles.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage fresh = new CallSiteLinkage(value, error);
            // The first writer wins a race, and every caller then uses the value that is actually
            // stored, so all threads share one cell per index.
            cells.compareAndSet(index, null, fresh);
            return cells.get(index);
        }

        Object get() {
            // A recorded linkage failure is thrown again on every later use, not retried.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                Object expected = args[2];
                // Rejects a bootstrap result whose target type differs from the requested type in
                // args[2], as the JVM does for invokedynamic.
                if (!((CallSite) result).getTarget().type().equals(expected)) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // The identity handle of the requested class casts the bootstrap result to that
                // type, which fails on a mismatch.
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is. Otherwise the later checks override the
            // default, giving the most specific error subtype.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError fallback = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) fallback = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) fallback = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) fallback = new NoSuchFieldError(e.getMessage());
            fallback.initCause(e.getCause() == null ? e : e.getCause());
            return fallback;
        }

        /**
         * Rethrows any Throwable unchecked, so optionKey and the label methods need no throws
         * clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T { throw (T) e; }
    }

    private static String optionKey(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which stringType supplies
            // when the site is created.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapCallSiteHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                // Looks up a static method of this class with the callSiteType signature. A
                // failure is stored in cell 1 and thrown on every call.
                MethodHandle handle = MethodHandles.lookup().findStatic(BlockBreakDistanceCheck.class, "", callSiteType());
                cell = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static MethodType constantType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    private static String deltaXLabel(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String deltaYLabel(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String deltaZLabel(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String distanceLabel(int id, long seed) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapConstantHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                // Looks up a static method with the constantType signature. bootstrapCallSite
                // wraps it so that the first call on a site reaches it.
                MethodHandle handle = MethodHandles.lookup().findStatic(BlockBreakDistanceCheck.class, "", constantType());
                cell = CallSiteLinkage.keep(6, handle, null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(6, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    // Decrypts the encrypted string table
    static {
        try {
            // Sets mode before any check runs, so getPhaseCode returns 0 from class load onwards.
            setMode(18);
            long desKey = key ^ 0x5bb183cfdf11L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory desSkf;
            desSkf = SecretKeyFactory.getInstance("DES");
            byte[] desKeyData = new byte[8];
            // Builds the table key big-endian from the derived long, in the same way as
            // decryptString.
            desKeyData[0] = (byte)((int)(desKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                desKeyData[i] = (byte)((int)(desKey << i * 8 >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
            SecretKey secretKey = desSkf.generateSecret(desKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Holds up to five decrypted entries, which become encryptedStrings, the per-index
            // ciphertext for decryptString.
            String[] decoded = new String[5];

            int count = 0;
            String data = "";
            int dataLength = "".length();
            int blockSize = 16;
            int offset = -1;
            outer: while (true) {
                ++offset;
                // The first block of each segment uses a fixed size. Each later block is preceded
                // by one char that holds its length.
                String block = data.substring(offset, offset + blockSize);
                int stage = -1;
                while (true) {
                    String value = decodeUtf8Bytes(cipher.doFinal(block.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            decoded[count++] = value;
                            if ((offset += blockSize) < dataLength) {
                                blockSize = data.charAt(offset);
                                break;
                            }
                            // Publishes both tables only after the second segment ends, so
                            // decryptString never sees a partly filled table.
                            encryptedStrings = decoded;
                            decryptedStrings = new String[5];
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((offset += blockSize) < dataLength) {
                                blockSize = data.charAt(offset);
                                continue outer;
                            }
                            // The first segment is finished, so the walk restarts on the second
                            // segment with a block size of 24 and stage 0, which ends the walk
                            // afterwards.
                            data = "";
                            dataLength = "".length();
                            blockSize = 24;
                            offset = -1;
                            break;
                    }
                    ++offset;
                    block = data.substring(offset, offset + blockSize);
                    stage = 0;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Declares T as the thrown type so that checked exceptions escape the static initializer and
     * decryptString without being wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}

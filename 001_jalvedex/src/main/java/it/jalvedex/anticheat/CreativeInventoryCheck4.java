/*
 * Inspects a client creative-inventory packet: it reads two numeric tags from a compound nested in
 * the item's NBT, turns them into chunk coordinates with floor division, and reports a violation
 * with world and coordinate details when the player's world does not have that chunk loaded. Every
 * path returns ALLOW, so the check only flags and never blocks the packet. Tag names, the divisor
 * and flag labels come from static helpers that decrypt DES-encrypted constants on first use and
 * then pin each result into a MutableCallSite, so later calls return the cached value. The
 * per-call key that performCheck builds is XORed into each helper's literal, and the static
 * initializer must finish first because it fills the tables those helpers read.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTNumber;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;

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
import org.bukkit.entity.Player;

/**
 * Packet-level check typed on the creative inventory action wrapper; violation reporting and the
 * options passed to the constructor are handled by AbstractCheck.
 */
public class CreativeInventoryCheck4 extends AbstractCheck<WrapperPlayClientCreativeInventoryAction> {

    public CreativeInventoryCheck4(ProtocolPlayer user, CheckOptions checkOptions) {
        super(user, checkOptions);
    }

    /**
     * Expects args[0] to be the ProtocolPlayer, args[1] the packet and args[2] a Long key already
     * mixed by performCheck; other types fail with ClassCastException before any check runs.
     */
    public CheckResult check(Object[] args) {
        ProtocolPlayer user = (ProtocolPlayer) args[0];
        WrapperPlayClientCreativeInventoryAction packet = (WrapperPlayClientCreativeInventoryAction) args[1];
        long key = (Long) args[2];
        // The working key becomes the class seed XORed with the caller's key, and every constant
        // lookup below XORs its own literal with it, so the helpers' index and DES key depend on
        // both values.
        key = seed ^ key;
        // flagKey is handed to handleViolation as its first argument; how it is used there is up
        // to AbstractCheck.
        long flagKey = key ^ 0x227a4f1570f4L;
        String[] keys = getKeys();
        // An absent player resolves to null through orElse, and such a user is let through before
        // the packet is read.
        Player player = (Player) user.getPlayer().orElse(null);

        if (player == null) {
            return CheckResult.ALLOW;
        }

        NBTCompound compound = packet.getItemStack().getNBT();
        // blockEntityTag starts as the top-level compound and is only replaced by the nested
        // lookup inside the following branch, which runs only while keys is null.
        NBTCompound blockEntityTag = compound;

        // the lookups and null checks below only run while no keys are set
        if (keys == null) {
            if (compound == null) {
                return CheckResult.ALLOW;
            }
            blockEntityTag = compound.getCompoundTagOrNull(stringSite0(25256, 0x7ccbe73f8d5a859dL ^ key));
        }

        if (keys == null) {
            if (blockEntityTag == null) {
                return CheckResult.ALLOW;
            }
        }

        NBTNumber xNumber = blockEntityTag.getNumberTagOrNull("");
        // zNumber starts equal to xNumber and is only replaced by the second tag lookup inside the
        // keys-null branch.
        NBTNumber zNumber = xNumber;

        if (keys == null) {
            if (xNumber == null) {
                return CheckResult.ALLOW;
            }
            zNumber = blockEntityTag.getNumberTagOrNull("");
        }

        // xSource starts as zNumber and is reset to xNumber in the branch below, so with keys null
        // x comes from the first tag and z from the second.
        NBTNumber xSource = zNumber;

        int x;
        int z;

        if (keys == null) {
            if (zNumber == null) {
                return CheckResult.ALLOW;
            }
            xSource = xNumber;
        }

        // Any exception from converting either tag to an int counts as an unreadable item and
        // returns ALLOW instead of propagating to the packet pipeline.
        try {
            x = xSource.getAsInt();
            z = zNumber.getAsInt();
        } catch (Exception e) {
            return CheckResult.ALLOW;
        }

        // floorDiv rounds toward negative infinity, so negative coordinates land in the right
        // cell: with a divisor of 10, x = -1 gives -1, while -1 / 10 would give 0. The two
        // divisors come from separate call sites.
        int cx = Math.floorDiv(x, intSite1(25475, 0x51c8f5376e230bb8L ^ key));
        int cz = Math.floorDiv(z, intSite2(31253, 0x63a6885bf494122fL ^ key));
        World world = player.getWorld();
        // isChunkLoaded only asks whether the chunk is currently loaded; it does not load it.
        boolean chunkLoaded = world.isChunkLoaded(cx, cz);

        if (keys == null && !chunkLoaded) {
            // The flag carries the world name, the raw x and z from the item and the derived chunk
            // coordinates, so the report shows both the requested position and the chunk it maps
            // to.
            handleViolation(new Object[]{flagKey, packet, new FlagInfo[] { FlagInfo.of(stringSite3(15164, 0x24b19519d00bdc0aL ^ key), world.getName()), FlagInfo.of("", x), FlagInfo.of("", z), FlagInfo.of(stringSite4(18783, 0x69061ed525b4ae6bL ^ key), cx), FlagInfo.of(stringSite5(3732, 0x124e255027c069a3L ^ key), cz)}});
        }

        return CheckResult.ALLOW;
    }

    @Override
    public CheckResult performCheck(Object[] arguments) {
        // Reorders the caller's arguments into check's layout: arguments[0] is the player,
        // arguments[2] the packet, and arguments[1] the long key, XORed with a fixed constant
        // before check XORs it again with the seed.
        return check(new Object[] { (ProtocolPlayer) arguments[0], (WrapperPlayClientCreativeInventoryAction) arguments[2], (Long) arguments[1] ^ 0x1ac4adae167L });
    }

    /**
     * Static, so the value is shared by every instance of this check; a non-null array makes check
     * skip its null guards and the nested compound lookup.
     */
    public static void setKeys(String[] data) {
        keys = data;
    }

    public static String[] getKeys() {
        return keys;
    }

    /**
     * Set to null by the static initializer; only setKeys changes it afterwards.
     */
    private static String[] keys;

    @SuppressWarnings("all")
    private static Exception wrapException(Exception newType) {
        return newType;
    }

    /**
     * Decodes a modified-UTF-8 style byte array: a byte below 0xC0 becomes one char, a lead byte
     * from 0xC0 to 0xDF joins its low 5 bits with 6 bits of the next byte, and a higher lead byte
     * joins 4 + 6 + 6 bits from the next two. For bytes C3 A9: ((0xC3 & 31) << 6) | (0xA9 & 63) =
     * 192 + 41 = 233. The char array is sized to the byte count because each char consumes at
     * least one byte.
     */
    private static String decodeModifiedUtf811(byte[] b) {
        int i = 0;
        int p = 0;
        int l = b.length;
        char[] c = new char[l];
        while (p < l) {
            // The octal char literals '\300' and '\340' are 192 (0xC0) and 224 (0xE0), the
            // boundaries between one-, two- and three-byte sequences.
            if ((c[i++] = (char) ((0xFF & b[p]))) >= '\300') {
                if (c[i - 1] < '\340') {
                    c[i - 1] = (char) (((c[i - 1] & 31) << 6) | (b[++p] & 63));
                } else if (p < l - 2) {
                    c[i - 1] = (char) (((c[i - 1] & 15) << 12) | ((b[++p] & 63) << 6));
                    c[i - 1] |= (char) (b[++p] & 63);
                } else {
                    // an incomplete three-byte sequence at the end is dropped
                    i--;
                }
            }
            p++;
        }
        return new String(c, 0, i);
    }

    /**
     * Maps a thread id to that thread's cipher, key factory and zero IV, so a stateful Cipher
     * object is not shared between threads.
     */
    private static final Map cipherCache = new HashMap(13);
    /**
     * Mixed into every per-call key in check, so the same caller key yields different lookups if
     * this value changes.
     */
    private static final long seed = 107035429752849L;

    /**
     * strings holds the encrypted entries filled by the static initializer; decryptedStrings
     * caches the plaintext of each entry by the same index.
     */
    private static final String[] strings;
    private static final String[] decryptedStrings = new String[4];

    /**
     * Lazily decrypts string entry i with DES/CBC/PKCS5Padding, a zero IV and the 8 bytes of seed
     * as key, then caches the result so each index is decrypted once.
     */
    private static String decryptString(int i, long seed) {
        try {
            // The index is i XOR the low 15 bits of seed XOR 0x7227: if seed & 0x7fff were 0x7226
            // and i were 3, the index would be 3 ^ 0x7226 ^ 0x7227 = 2.
            i ^= (int)(seed & 0x7fff) ^ 0x7227;

            if (decryptedStrings[i] == null) {
                Object[] cachedObjects;

                try {
                    final Long id = Long.valueOf(Thread.currentThread().getId());
                    cachedObjects = (Object[]) cipherCache.get(id);

                    if (cachedObjects == null) {
                        cachedObjects = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        cipherCache.put(id, cachedObjects);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }

                // Splits seed into its 8 bytes, most significant first; (seed << 8 >>> 56)
                // isolates the second byte, and so on down to the lowest.
                final DESKeySpec desKeySpec = new DESKeySpec(new byte[] { (byte)(seed >>> 56), (byte)(seed << 8 >>> 56), (byte)(seed << 16 >>> 56), (byte)(seed << 24 >>> 56), (byte)(seed << 32 >>> 56), (byte)(seed << 40 >>> 56), (byte)(seed << 48 >>> 56), (byte)(seed << 56 >>> 56) });
                final SecretKey secretKey = ((SecretKeyFactory)cachedObjects[1]).generateSecret(desKeySpec);
                ((Cipher)cachedObjects[0]).init(2, secretKey, (IvParameterSpec)cachedObjects[2]);
                decryptedStrings[i] = decodeModifiedUtf811(((Cipher)cachedObjects[0]).doFinal(strings[i].getBytes("ISO-8859-1")));
            }

            return decryptedStrings[i];
        } catch (Throwable thrown) {
            // Rethrows the original failure unwrapped, including checked exceptions, through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Runs on a call site's first use: it decrypts the string, then swaps the site's target for a
     * constant handle that ignores the (int, long) arguments, so later calls return the same
     * String without decrypting again.
     */
    private static Object bootstrapStringCall(final MethodHandles.Lookup h, final MutableCallSite cs, final String n, Object[] objects) {
        String s = decryptString(((Integer)objects[0]), (Long)objects[1]);
        cs.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, s), 0, int.class, long.class));
        return s;
    }

    /**
     * Creates a MutableCallSite of the requested type whose first target is stringCallHandle with
     * the lookup, the site itself and the name bound in front and the remaining arguments
     * collected into an Object[]; explicitCastArguments adapts the Object return to String.
     */
    private static CallSite bootstrapStringSite(final MethodHandles.Lookup h, final String n, final MethodType t) {
        final MutableCallSite mcs = new MutableCallSite(t);

        try {
            mcs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringCallHandle().asCollector(Object[].class, t.parameterCount()), 0, h, mcs, n), t));
            return mcs;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + n + " : " + t.toString(), ex);
        }
    }

    /**
     * Same scheme as decryptString with 0x7d2a as the mixing constant; each decrypted value is
     * cached in intCache by index.
     */
    private static int decryptInt(int i, final long seed) {
        int idx = i ^ (int)(seed & 0x7fff) ^ 0x7d2a;

        if (intCache[idx] == null) {
            intCache[idx] = bytesToInt(_decrypt(seeds[idx]));
        }

        return intCache[idx];
    }

    /**
     * Builds an int from bytes 4 to 7, most significant first: bytes 00 00 01 02 there give 0x0102
     * = 258; bytes 0 to 3 are ignored.
     */
    private static int bytesToInt(byte[] b) {
        return (b[4] & 0xFF) << 24 | (b[5] & 0xFF) << 16 | (b[6] & 0xFF) << 8 | (b[7] & 0xFF);
    }

    /**
     * Reuses a per-thread DES/CBC/NoPadding cipher from intCipherCache and turns any failure into
     * a RuntimeException.
     */
    private static byte[] _decrypt(long seed) {
        final byte[] keyBytes = {};
        final byte[] b = {};
        final Long id = Long.valueOf(Thread.currentThread().getId());
        Object[] cachedObjects = (Object[]) intCipherCache.get(id);

        try {
            if (cachedObjects == null) {
                cachedObjects = new Object[] { Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                intCipherCache.put(id, cachedObjects);
            }

            final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            final SecretKey secretKey = ((SecretKeyFactory)cachedObjects[1]).generateSecret(desKeySpec);
            final Cipher cipher = (Cipher) cachedObjects[0];
            cipher.init(2, secretKey, (IvParameterSpec)cachedObjects[2]);
            return cipher.doFinal(b);
        } catch (Exception ex) {
            throw new RuntimeException("", ex);
        }
    }

    /**
     * Int counterpart of bootstrapStringCall: it decrypts once, then fixes the site to a constant
     * int for every later call.
     */
    private static int bootstrapIntCall(final MethodHandles.Lookup h, final MutableCallSite cs, final String n, Object[] objects) {
        int i = decryptInt(((Integer)objects[0]), (Long)objects[1]);
        cs.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, i), 0, int.class, long.class));
        return i;
    }

    /**
     * Int counterpart of bootstrapStringSite, wired to intCallHandle.
     */
    private static CallSite bootstrapIntSite(final MethodHandles.Lookup h, final String n, final MethodType t) {
        final MutableCallSite mcs = new MutableCallSite(t);

        try {
            mcs.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intCallHandle().asCollector(Object[].class, t.parameterCount()), 0, h, mcs, n), t));
            return mcs;
        } catch (Exception ex) {
            throw new RuntimeException("" + " : " + n + " : " + t.toString(), ex);
        }
    }

    /**
     * Kept apart from cipherCache because its ciphers use NoPadding rather than PKCS5Padding.
     */
    private static final Map intCipherCache = new HashMap(13);

    /**
     * seeds holds the encrypted 64-bit blocks that decryptInt reads by index; intCache has two
     * slots for their decrypted values.
     */
    private static final long seeds[];
    private static final Integer intCache[] = new Integer[2];

    // decrypts the string table and the encrypted int values
    static {
        try {
            // The initializer key is the class seed XORed with a constant; its 8 bytes, most
            // significant first, become the DES key for both tables. setKeys(null) fixes the
            // starting state of keys.
            long key = seed ^ 0x161fbcf67619L;
            setKeys(null);

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            String[] decoded = new String[4];
            int count = 0;
            String data = "";
            int dataLength = "".length();
            char chunkLength = '\u0010';
            int index = -1;
            boolean secondPart = false;

            // Reads length-prefixed chunks: the first chunk has a fixed length of 16, and after
            // each chunk the next char gives the following length. From index 0, chunk 0..15 is
            // read, index becomes 16, charAt(16) gives length L, and the next pass starts at 17
            // after index++.
            while (true) {
                index++;
                String chunk = data.substring(index, index + chunkLength);
                decoded[count++] = decodeModifiedUtf811(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();

                if ((index += chunkLength) < dataLength) {
                    chunkLength = data.charAt(index);
                    continue;
                }

                // The data has two segments; the second starts with a fixed length of 24, and the
                // loop ends once both are consumed.
                if (secondPart) {
                    break;
                }

                data = "";
                dataLength = "".length();
                chunkLength = '\u0018';
                index = -1;
                secondPart = true;
            }

            strings = decoded;

            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] intKeyBytes = new byte[8];
            intKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                intKeyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            intCipher.init(2, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)), new IvParameterSpec(new byte[8]));

            long[] values = new long[2];
            int valueCount = 0;
            String intData = "";
            int intDataLength = "".length();
            int offset = 0;

            // Each pass consumes 8 characters and fills one slot of values, packing the decrypted
            // block most significant byte first so block[0] becomes the top byte.
            do {
                int start = offset;
                offset += 8;
                byte[] bytes = intData.substring(start, offset).getBytes("ISO-8859-1");
                int slot = valueCount++;
                long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] block = intCipher.doFinal(new byte[]{});
                values[slot] = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                        | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                        | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
            } while (offset < intDataLength);

            seeds = values;
        } catch (Throwable thrown) {
            // Any failure is rethrown unwrapped, which makes initialization of the class fail.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Type erasure lets any Throwable escape a method that declares no checked exceptions; the
     * RuntimeException return type lets callers write throw sneakyThrow(t) so the compiler sees
     * the branch end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T { throw (T) t; }

    /**
     * Links its call site lazily in cell 0: the first caller builds it through the string
     * bootstrap handle, and a LinkageError is stored instead so every later call rethrows that
     * same error. invokeExact needs the exact (int, long) to String type that stringSiteType
     * declares.
     */
    private static String stringSite0(int i, long seed) {
        CallSiteLinkage callSiteLinkage = (CallSiteLinkage) CallSiteLinkage.cells.get(0);

        try {
            if (callSiteLinkage == null) {
                try {
                    callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    callSiteLinkage = CallSiteLinkage.keep(0, null, error);
                }
            }

            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(i, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds the static bootstrap method by name and bootstrapType once and stores it in cell 1;
     * reflective failures become the matching LinkageError via failure.
     */
    private static MethodHandle stringBootstrapHandle() {
        CallSiteLinkage callSiteLinkage = (CallSiteLinkage)CallSiteLinkage.cells.get(1);

        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CreativeInventoryCheck4.class, "" , bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] { int.class, long.class });
    }

    /**
     * Int variant of stringSite0 using cell 2; its bootstrap handle lives in cell 3.
     */
    private static int intSite1(int i, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(2);

        try {
            if (linkage == null) {
                try {
                    linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
                } catch (LinkageError error) {
                    linkage = CallSiteLinkage.keep(2, null, error);
                }
            }

            return (int)((CallSite)linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle intBootstrapHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(3);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(CreativeInventoryCheck4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType intSiteType() {
        return MethodType.methodType(int.class, new Class[] { int.class, long.class });
    }

    /**
     * A separate call site in cell 4, so it pins its own decrypted constant apart from intSite1.
     */
    private static int intSite2(int i, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(4);

        try {
            if (linkage == null) {
                try {
                    linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(intBootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
                } catch (LinkageError error) {
                    linkage = CallSiteLinkage.keep(4, null, error);
                }
            }

            return (int)((CallSite)linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cells 5, 6 and 7 give stringSite3, stringSite4 and stringSite5 their own call sites, so each
     * pins its own label while sharing the bootstrap handle in cell 1.
     */
    private static String stringSite3(int i, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(5);

        try {
            if (linkage == null) {
                try {
                    linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    linkage = CallSiteLinkage.keep(5, null, error);
                }
            }

            return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite4(int i, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(6);

        try {
            if (linkage == null) {
                try {
                    linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    linkage = CallSiteLinkage.keep(6, null, error);
                }
            }

            return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite5(int i, long l) {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(7);

        try {
            if (linkage == null) {
                try {
                    linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
                } catch (LinkageError error) {
                    linkage = CallSiteLinkage.keep(7, null, error);
                }
            }

            return (String)((CallSite)linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8 caches the handle that bootstrapStringSite binds as each new site's first target.
     */
    private static MethodHandle stringCallHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(8);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(CreativeInventoryCheck4.class, "" , stringCallType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType stringCallType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    /**
     * Cell 9 caches the int counterpart, used by bootstrapIntSite.
     */
    private static MethodHandle intCallHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage)CallSiteLinkage.cells.get(9);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, MethodHandles.lookup().findStatic(CreativeInventoryCheck4.class, "" , intCallType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType intCallType() {
        // Integer.TYPE is int.class, so the handle returns a primitive int as bootstrapIntCall
        // does.
        return MethodType.methodType(Integer.TYPE, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; cells has 10 slots, and
     * each index from 0 to 9 belongs to exactly one helper above.
     */
    private static final class CallSiteLinkage
    {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet installs an entry only into an empty cell, and the cell is then read
            // back, so threads racing on first use all get the winner's entry and the first
            // outcome, value or error, is permanent.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        Object get()
        {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in arguments[2]; Errors pass through unchanged and
         * anything else becomes a BootstrapMethodError, which callers store as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup, then passes
         * its result through an identity handle for the class in arguments[2], which casts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError: IllegalAccessException
         * to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
         * to NoSuchFieldError, and anything else to IncompatibleClassChangeError. A LinkageError
         * cause is returned as is, and otherwise the cause is kept on the new error.
         */
        static LinkageError failure(ReflectiveOperationException thrown)
        {
            if ((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError)thrown.getCause();
            }
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if ((thrown instanceof IllegalAccessException)) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if ((thrown instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
        }

        /**
         * Same erasure trick as sneakyThrow, letting the call-site helpers rethrow any Throwable
         * from invokeExact unwrapped.
         */
        static <X extends Throwable> RuntimeException pass(Throwable thrown)
            throws X
        {
            throw ((X)thrown);
        }
    }

}

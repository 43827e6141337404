/*
 * Decides, for each received packet, whether a player should be flagged. evaluate reads the size
 * of the player's last received packet, turns it into a step relative to a configured threshold,
 * and feeds that step to a RepeatedIntervalCounter that loadOptions builds from configuration.
 * performCheck unpacks the caller's argument array and forwards to evaluate with a re-keyed seed;
 * when the counter reports true, evaluate calls checkPunish with two FlagInfo entries.
 * Configuration keys and some defaults come from lazily linked call sites that decrypt
 * DES-encrypted constants once per index and cache them, keyed from tables and seed9 filled by the
 * static initializer. loadOptions must run before evaluate, which reads both threshold and
 * counter.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.RepeatedIntervalCounter;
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

/**
 * Counts received packets by their size against a configured threshold and flags
 * the player when the counter is exceeded.
 */
public class PrinterCheck2 extends BaseCheck<ItemStack2> {

    /**
     * Built in loadOptions; evaluate calls increment on it and reads getMaxCounter for the flag
     * details, so evaluating before loadOptions dereferences null.
     */
    private RepeatedIntervalCounter counter;
    /**
     * Packet-size divisor read in loadOptions. At zero, the division in evaluate is done in
     * double, so it gives Infinity or NaN rather than throwing, and the int cast turns these into
     * Integer.MAX_VALUE or 0.
     */
    private long threshold;

    /**
     * Hands the base class a seed made by XORing seed9 with two constants; seed9 is assigned
     * during class initialization, which completes before any constructor runs.
     */
    public PrinterCheck2(ProtocolPlayer player, CheckOptions options) {
        super(player, options, seed9 ^ 0x5B50D2A84AAFL ^ 0x5EC77B167BA2L);
    }

    /**
     * Reads threshold and the counter parameters from configuration. configSeed re-keys every path
     * string and int default through an XOR, and it also carries three counter arguments packed
     * into one long.
     */
    @Override
    public void loadOptions(long configSeed) {
        // constantSeed packs three values: bits 63..32 become interval, bits 31..24 become ticks,
        // bits 23..0 become minPackets; for example 0x0000000A_05_000010 yields interval 10, ticks
        // 5, minPackets 16.
        long constantSeed = configSeed ^ 0x239AF4724C03L;
        int interval = (int) (constantSeed >>> 32);
        int ticks = (int) (constantSeed << 32 >>> 56);
        int minPackets = (int) (constantSeed << 40 >>> 40);
        long pathSeed = configSeed ^ 0x62CAF2832F51L;
        // Fetched before any configuration read but tested only after the counter is built, so
        // both fields are reassigned whether or not the state is present.
        int[] runtimeState = CommandIntervalCheck.getState();
        // hashKey, derived in the static initializer, is the second argument of getLong here; the
        // path joins pathSeed with a decrypted key string.
        this.threshold = getConfig(new Object[0]).getLong(buildPath(new Object[] { pathSeed, stringSite0(23609,
                0x575F3C33CD7C0841L ^ configSeed) }), hashKey);
        // The second argument of getInt comes from an int call site, decrypted once and then
        // returned as a constant on later calls.
        int minInterval = getConfig(new Object[0]).getInt(buildPath(new Object[] { pathSeed, stringSite1(14017,
                0x11DF3EDBE581E2BDL ^ configSeed) }), intSite2(32303, 0x1E0B8C78051B0BA4L ^ configSeed));
        int maxInterval = getConfig(new Object[0]).getInt(buildPath(new Object[] { pathSeed, stringSite3(20206,
                0x62F6431BD3F91A94L ^ configSeed) }), intSite4(6021, 0x235B9D556C94E20FL ^ configSeed));
        // Unlike the two lookups above, the second argument here is the literal 3 instead of a
        // decrypted value.
        int minimumCount = getConfig(new Object[0]).getInt(buildPath(new Object[] { pathSeed, stringSite5(23352,
                0x25F8246B23D48F45L ^ configSeed) }), 3);

        // Argument order matters: a fifth configured int comes first, then the unpacked values
        // interleaved with the three configured bounds. ticks is narrowed to byte, so unpacked
        // values 128 to 255 arrive negative, e.g. 200 becomes -56.
        this.counter = new RepeatedIntervalCounter(
                getConfig(new Object[0]).getInt(buildPath(new Object[] { pathSeed, stringSite6(29199, 0x12B8AA7349C82676L ^ configSeed) })),
                interval,
                (byte) ticks,
                minInterval,
                maxInterval,
                minimumCount,
                minPackets
        );
        // Runs after both fields are assigned, so ControlFlow.mark sees the check already
        // configured.
        if (runtimeState != null) {
            ControlFlow.mark(new String[3]);
        }
    }

    /**
     * Unpacks in the fixed order player, seed, data: a wrong element type throws
     * ClassCastException, a null seed throws NullPointerException on unboxing, and a short array
     * throws ArrayIndexOutOfBoundsException.
     */
    @Override
    protected CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long checkSeed = (Long) args[1];
        ItemStack2 data = (ItemStack2) args[2];
        // evaluate expects the seed first. It is XORed with a constant here and with seed9 inside
        // evaluate, and the constants in evaluate depend on both XORs.
        return evaluate(new Object[] { checkSeed ^ 0xD8A199EE248L, player, data });
    }

    /**
     * Returns ALLOW for printer use or when nothing is flagged, and DENY whenever runtime state is
     * present. A flagged packet is denied after checkPunish receives the flag details.
     */
    protected CheckResult evaluate(Object[] args) {
        long checkSeed = (Long) args[0];
        ProtocolPlayer player = (ProtocolPlayer) args[1];
        ItemStack2 data = (ItemStack2) args[2];
        // Undoes the per-class keying; the sign of the resulting checkSeed later picks which
        // flagging rule applies.
        checkSeed = seed9 ^ checkSeed;
        // Unpacks three printer arguments: bits 63..32 give decision, bits 31..16 entropy and bits
        // 15..0 intervalGate. Both 16-bit values are cast to short, so 0x8000 and above become
        // negative.
        long constantSeed = checkSeed ^ 0x4CF01D17BEDDL;
        int decision = (int) (constantSeed >>> 32);
        int entropy = (int) (constantSeed << 32 >>> 48);
        int intervalGate = (int) (constantSeed << 48 >>> 48);
        long counterSeed = checkSeed ^ 0x1999DC8DD8CCL;
        long actionSeed = checkSeed ^ 0x2DEC52CF4CF7L;
        int[] runtimeState = CommandIntervalCheck.getState();

        // Printer use short-circuits to ALLOW only when runtimeState is null; with a state
        // present, && stops early and isUsingPrinter is never called.
        if (runtimeState == null && player.getPrinterData().isUsingPrinter(decision, (short) entropy, (short) intervalGate)) {
            return CheckResult.ALLOW;
        }

        // The size comes from the player's last received packet, not from data.
        double payloadSize = player.getLastReceivedPacket().getSize();
        // Truncates to int before storing as double: size 1000 with threshold 100 gives 1000 / 100
        // / 4.0 = 2.5, stored as 2; size 300 gives 0.75, stored as 0.
        double increase = (int) (payloadSize / threshold / 4.0);

        boolean flagged;
        // A negative seed bypasses the counter and flags whenever the truncated ratio is non-zero,
        // which for positive sizes and thresholds means a size at least four times the threshold.
        if (checkSeed < 0L) {
            flagged = increase != 0.0D;
        } else if (runtimeState != null) {
            return CheckResult.DENY;
        } else {
            // Sets the step by size band. With threshold 100: size 50 adds 0.1, size 250 adds 1
            // (raised from 0), and size 900 adds 2 (the truncated ratio).
            if (increase == 0.0D) {
                increase = 1.0D;
            }
            // Packets smaller than the threshold only add a small amount.
            if (payloadSize < threshold) {
                // Runs after the zero check, so any packet below the threshold adds 0.1 even
                // though the step was just raised to 1.
                increase = 0.1D;
            }
            // On this path the counter's boolean result alone decides flagging; counterSeed
            // travels with the step.
            flagged = counter.increment(increase, counterSeed);
        }

        // Needed for the negative-seed path, which never looks at runtimeState; a present state
        // still forces DENY there.
        if (runtimeState != null) {
            return CheckResult.DENY;
        }
        if (!flagged) {
            return CheckResult.ALLOW;
        }

        // The two entries carry the counter's maximum and the raw packet size, each under a
        // decrypted label; actionSeed goes first in the array that checkPunish unpacks.
        checkPunish(new Object[] { actionSeed, data, new FlagInfo[]{
                FlagInfo.of(stringSite7(25230, 0x4A2A67B4C24FB557L ^ checkSeed), counter.getMaxCounter()),
                FlagInfo.of(stringSite8(1823, 0x1FFFF42F6A8DD0C3L ^ checkSeed), payloadSize)
        } });
        // A flagged packet is denied once checkPunish returns; the only exception is if it throws.
        return CheckResult.DENY;
    }

    /**
     * Encrypted string constants filled once by the static initializer; decryptString reads an
     * entry by index and caches the plaintext at the same index in stringCache.
     */
    private static final String[] stringTable;
    private static final String[] stringCache;
    /**
     * Holds the Cipher, SecretKeyFactory and zero IV for each thread, keyed by thread id;
     * decryptString creates the entry on a thread's first use.
     */
    private static final Map stringCipherCache;
    /**
     * Class-wide seed mixed into the constructor seed and into evaluate's checkSeed. It is
     * assigned first in the static initializer because the key derivation there reads it.
     */
    private static final long seed9;

    static {
        // Decrypts the string table, then the long table, then hashKey. All three use DES in CBC
        // mode with a zero IV and a key built from the same l. Failures propagate, which makes
        // class initialization fail.
        try {
            seed9 = 73269430600888L;
            stringCipherCache = new HashMap(13);
            long l = seed9 ^ 0x4DF57167EDE6L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] byArray = new byte[8];
            // Lays l out big-endian as eight key bytes: byte i holds bits 63-8i down to 56-8i, so
            // i = 1 takes bits 55..48.
            byArray[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            String[] stringArray = new String[7];
            int n = 0;
            String encoded = "";
            int n3 = "".length();
            // c is the length of the next chunk. The first length is the literal 24; after each
            // chunk the next length is read from the character that follows it.
            char c = '\u0018';
            int n2 = -1;
            // Walks two encoded sources in turn. The default branch stores chunks of the first
            // and, when it runs out, resets encoded, n3, c and n2 for the second; case 0 stores
            // chunks of the second and, after the last one, builds the remaining tables.
            decode:
            while (true) {
                n2++;
                String string = encoded.substring(n2, n2 + c);
                int n5 = -1;
                while (true) {
                    // ISO-8859-1 maps each char to one byte unchanged, so chunk characters become
                    // ciphertext bytes one to one. The plaintext is decoded by
                    // duplicateObjectString and interned.
                    String string2 = PrinterCheck2.duplicateObjectString(cipher.doFinal(string.getBytes("ISO-8859-1"))).intern();
                    switch (n5) {
                        case 0: {
                            stringArray[n++] = string2;
                            if ((n2 += c) < n3) {
                                c = encoded.charAt(n2);
                                break;
                            }
                            // Published only after every chunk is decoded; stringCache gets the
                            // same seven slots as the table.
                            stringTable = stringArray;
                            stringCache = new String[7];
                            intCipherCache = new HashMap(13);
                            // NoPadding accepts only whole 8-byte blocks, and each long entry is
                            // read as exactly eight characters.
                            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            SecretKeyFactory secretKeyFactory2 = SecretKeyFactory.getInstance("DES");
                            byte[] longKey = new byte[8];
                            longKey[0] = (byte) (l >>> 56);
                            for (int i = 1; i < 8; ++i) {
                                longKey[i] = (byte) (l << i * 8 >>> 56);
                            }
                            longCipher.init(2, secretKeyFactory2.generateSecret(new DESKeySpec(longKey)), new IvParameterSpec(new byte[8]));
                            long[] lArray = new long[2];
                            int n6 = 0;
                            String encodedLongs = "";
                            int n8 = "".length();
                            int n7 = 0;
                            // Reads eight characters per entry, advancing n7 by 8 until it reaches
                            // n8; lArray has two slots, so at most 16 characters fit.
                            do {
                                int start = n7;
                                n7 += 8;
                                byte[] byArray2 = encodedLongs.substring(start, n7).getBytes("ISO-8859-1");
                                int slot = n6++;
                                long packed = (byArray2[0] & 0xFFL) << 56 | (byArray2[1] & 0xFFL) << 48
                                        | (byArray2[2] & 0xFFL) << 40 | (byArray2[3] & 0xFFL) << 32
                                        | (byArray2[4] & 0xFFL) << 24 | (byArray2[5] & 0xFFL) << 16
                                        | (byArray2[6] & 0xFFL) << 8 | byArray2[7] & 0xFFL;
                                byte[] decrypted = longCipher.doFinal(new byte[] {});
                                // Decrypted bytes combine big-endian, byte 0 into bits 63..56.
                                // Masking with 0xFF stops sign extension, so byte -1 contributes
                                // 0xFF, not all ones.
                                lArray[slot] = (decrypted[0] & 0xFFL) << 56 | (decrypted[1] & 0xFFL) << 48
                                        | (decrypted[2] & 0xFFL) << 40 | (decrypted[3] & 0xFFL) << 32
                                        | (decrypted[4] & 0xFFL) << 24 | (decrypted[5] & 0xFFL) << 16
                                        | (decrypted[6] & 0xFFL) << 8 | decrypted[7] & 0xFFL;
                            } while (n7 < n8);
                            // longTable feeds decryptInt; intCache gets two slots to match its two
                            // entries.
                            longTable = lArray;
                            intCache = new Integer[2];
                            Cipher hashCipher = Cipher.getInstance("DES/CBC/NoPadding");
                            SecretKeyFactory secretKeyFactory3 = SecretKeyFactory.getInstance("DES");
                            byte[] hashKeyBytes = new byte[8];
                            hashKeyBytes[0] = (byte) (l >>> 56);
                            for (int i = 1; i < 8; ++i) {
                                hashKeyBytes[i] = (byte) (l << i * 8 >>> 56);
                            }
                            hashCipher.init(2, secretKeyFactory3.generateSecret(new DESKeySpec(hashKeyBytes)), new IvParameterSpec(new byte[8]));
                            long l2 = 2871643296156953016L;
                            byte[] byArray3 = hashCipher.doFinal(new byte[] {});
                            // Big-endian long from the first eight decrypted bytes; loadOptions
                            // passes it to getLong alongside the threshold path.
                            hashKey = (byArray3[0] & 0xFFL) << 56 | (byArray3[1] & 0xFFL) << 48 | (byArray3[2] & 0xFFL) << 40
                                    | (byArray3[3] & 0xFFL) << 32 | (byArray3[4] & 0xFFL) << 24 | (byArray3[5] & 0xFFL) << 16
                                    | (byArray3[6] & 0xFFL) << 8 | byArray3[7] & 0xFFL;
                            // The only normal exit from both loops, reached once all three tables
                            // are set.
                            break decode;
                        }
                        default:
                            stringArray[n++] = string2;
                            if ((n2 += c) < n3) {
                                c = encoded.charAt(n2);
                                continue decode;
                            }
                            // Switches to the second source: n2 = -1 makes the increment below
                            // land on index 0, and c = ' ' makes the first chunk 32 characters
                            // long.
                            encoded = "";
                            n3 = "".length();
                            c = ' ';
                            n2 = -1;
                            break;
                    }
                    n2++;
                    string = encoded.substring(n2, n2 + c);
                    n5 = 0;
                }
            }
        } catch (Throwable throwable) {
            // throwAsUnchecked lets checked exceptions such as GeneralSecurityException leave
            // without a throws clause; an exception thrown here surfaces as
            // ExceptionInInitializerError.
            throw PrinterCheck2.throwAsUnchecked(throwable);
        }
    }

    // Decodes a modified UTF-8 byte sequence into a string.
    private static String duplicateObjectString(byte[] byArray) {
        // cArray is sized to the byte count, an upper bound because every char uses at least one
        // byte; n counts chars written and limits the returned String.
        int n = 0;
        int n2 = byArray.length;
        char[] cArray = new char[n2];
        int n3 = 0;
        while (n3 < n2) {
            int n4 = 0xFF & byArray[n3];
            // Bytes below 0xC0 map straight to one char, so a stray continuation byte 0x80..0xBF
            // passes through as its own value.
            if (n4 < 192) {
                cArray[n++] = (char) n4;
            } else if (n4 < 224) {
                char c = (char) ((char) (n4 & 0x1F) << 6);
                cArray[n++] = (char) (c |= (char) (byArray[++n3] & 0x3F));
            } else if (n3 < n2 - 2) {
                char c = (char) ((char) (n4 & 0xF) << 12);
                c = (char) (c |= (char) (byArray[++n3] & 0x3F) << 6);
                cArray[n++] = (char) (c |= (char) (byArray[++n3] & 0x3F));
            }
            ++n3;
        }
        return new String(cArray, 0, n);
    }

    /**
     * Rethrows the throwable unchanged. The generic T lets callers throw checked exceptions
     * undeclared, and the RuntimeException return type lets call sites write throw in front of the
     * call.
     */
    private static <T extends Throwable> RuntimeException throwAsUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Returns a string through call-site slot 0. On first use it links a MutableCallSite through
     * stringSiteHandle and stores it with keep, then invokes the site's target with n and l. A
     * linkage failure is stored as well, so later calls rethrow the same error instead of
     * relinking.
     */
    private static String stringSite0(int n, long l) {
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(0);
        if (callSiteLinkage == null) {
            try {
                // keep installs only while the slot is still null, so concurrent first calls end
                // up sharing whichever linkage was stored first.
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires exactly (int, long) to String, the type stringLookupType
            // supplied when the site was linked.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Looks up the bootstrap method once and caches it in slot 1 for every string site. failure
     * converts a reflective exception into a LinkageError, which is cached like a success.
     */
    private static MethodHandle stringSiteHandle() {
        MethodHandle methodHandle;
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(1);
        if (callSiteLinkage == null) {
            try {
                methodHandle = MethodHandles.lookup().findStatic(PrinterCheck2.class, "", PrinterCheck2.siteBootstrapType());
                callSiteLinkage = CallSiteLinkage.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        methodHandle = (MethodHandle) callSiteLinkage.get();
        return methodHandle;
    }

    /**
     * Bootstrap shape (Lookup, String, MethodType) returning CallSite, matching
     * bootstrapStringSite and bootstrapIntSite.
     */
    private static MethodType siteBootstrapType() {
        Class[] classArray = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, classArray);
    }

    /**
     * Call shape shared by all string sites: (int, long) to String.
     */
    private static MethodType stringLookupType() {
        Class[] classArray = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same scheme as stringSite0 on slot 2. Each site needs its own slot because, once bound, its
     * target returns one fixed string.
     */
    private static String stringSite1(int n, long l) {
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Caches in slot 11 the handle for the first-call step, shaped by stringConstantType;
     * bootstrapStringSite adapts it into each site's initial target.
     */
    private static MethodHandle stringConstantHandle() {
        MethodHandle methodHandle;
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(11);
        if (callSiteLinkage == null) {
            try {
                methodHandle = MethodHandles.lookup().findStatic(PrinterCheck2.class, "", PrinterCheck2.stringConstantType());
                callSiteLinkage = CallSiteLinkage.keep(11, methodHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(11, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        methodHandle = (MethodHandle) callSiteLinkage.get();
        return methodHandle;
    }

    /**
     * Takes the lookup, the site itself, the name and the collected call arguments; the site must
     * be passed so the first call can rebind it.
     */
    private static MethodType stringConstantType() {
        Class[] classArray = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class };
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Runs on the first call through a string site. It decrypts with that call's n and l, then
     * rebinds the site to a constant that drops both arguments, so every later call returns this
     * string whatever n and l are.
     */
    private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, Object[] objectArray) {
        int n = (Integer) objectArray[0];
        long l = (Long) objectArray[1];
        String string2 = PrinterCheck2.decryptString(n, l);
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant((Class) String.class, (Object) string2), (int) 0, (Class[]) new Class[]{Integer.TYPE, Long.TYPE}));
        return string2;
    }

    /**
     * Creates a MutableCallSite whose initial target collects the call's arguments into an
     * Object[], prefixes lookup, site and name, and casts to the site's type; the first call
     * therefore reaches bootstrapString, which replaces this target.
     */
    private static CallSite bootstrapStringSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            // asCollector gathers parameterCount trailing arguments, two for (int, long), into the
            // Object[] the handle takes last.
            MethodHandle methodHandle = PrinterCheck2.stringConstantHandle().asCollector(Object[].class, methodType.parameterCount());
            MethodHandle methodHandle2 = MethodHandles.insertArguments(methodHandle, (int) 0, (Object[]) new Object[] { lookup, mutableCallSite, string });
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle2, methodType));
            return mutableCallSite;
        } catch (Exception exception) {
            // Wraps any adaptation failure, putting the site name and method type in the message.
            throw new RuntimeException((String) ("" + " : " + string + " : " + methodType.toString()), (Throwable) exception);
        }
    }

    // Decrypts the string constant at the derived index once and caches it.
    private static String decryptString(int n, long l) {
        // The index is n XORed with the low 15 bits of l and then with a constant; it must land in
        // 0..6, or the stringCache access throws ArrayIndexOutOfBoundsException.
        try {
            n ^= (int) (l & 0x7FFFL);
            n ^= 0x3B70;
            // Decrypts only on the first request for an index; later requests return the cached
            // string.
            if (stringCache[n] == null) {
                Object[] objectArray;
                try {
                    // Cipher objects are reused per thread id and created on that thread's first
                    // decryption.
                    Thread thread = Thread.currentThread();
                    Long l2 = thread.getId();
                    Map map = stringCipherCache;
                    objectArray = (Object[]) map.get(l2);
                    if (objectArray == null) {
                        objectArray = new Object[3];
                        objectArray[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        objectArray[1] = SecretKeyFactory.getInstance("DES");
                        objectArray[2] = new IvParameterSpec(new byte[8]);
                        Map map2 = stringCipherCache;
                        map2.put(l2, objectArray);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                byte[] byArray = new byte[8];
                // The key is l laid out big-endian, as in the static initializer, so each call
                // site's l serves as its own DES key.
                byArray[0] = (byte) (l >>> 56);
                int n2 = 1;
                while (n2 < 8) {
                    byArray[n2] = (byte) (l << n2 * 8 >>> 56);
                    ++n2;
                }
                DESKeySpec dESKeySpec = new DESKeySpec(byArray);
                SecretKey secretKey = ((SecretKeyFactory) objectArray[1]).generateSecret(dESKeySpec);
                ((Cipher) objectArray[0]).init(2, secretKey, (IvParameterSpec) objectArray[2]);
                // ISO-8859-1 turns each stored char back into its byte; PKCS5Padding decryption
                // then strips the padding.
                byte[] byArray2 = stringTable[n].getBytes("ISO-8859-1");
                byte[] byArray3 = ((Cipher) objectArray[0]).doFinal(byArray2);
                String string = PrinterCheck2.duplicateObjectString(byArray3);
                stringCache[n] = string;
            }
            return stringCache[n];
        } catch (Throwable throwable) {
            throw PrinterCheck2.throwAsUnchecked(throwable);
        }
    }

    /**
     * Two encrypted longs set by the static initializer and read by decryptInt at the derived
     * index.
     */
    private static final long[] longTable;

    /**
     * Integer counterpart of the string sites on slot 3: it links through intSiteHandle and
     * intLookupType, and after the first call the bound target returns a fixed int.
     */
    private static int intSite2(int n, long l) {
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intLookupType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            // The (int) cast fixes invokeExact's expected return type as int, matching
            // intLookupType.
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lookup as stringSiteHandle, but cached separately in slot 4 for the int sites.
     */
    private static MethodHandle intSiteHandle() {
        MethodHandle methodHandle;
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(4);
        if (callSiteLinkage == null) {
            try {
                methodHandle = MethodHandles.lookup().findStatic(PrinterCheck2.class, "", PrinterCheck2.siteBootstrapType());
                callSiteLinkage = CallSiteLinkage.keep(4, methodHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        methodHandle = (MethodHandle) callSiteLinkage.get();
        return methodHandle;
    }

    /**
     * Call shape of intSite2 and intSite4: (int, long) to int.
     */
    private static MethodType intLookupType() {
        Class[] classArray = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(Integer.TYPE, classArray);
    }

    /**
     * String site on slot 5, linked and invoked as stringSite0.
     */
    private static String stringSite3(int n, long l) {
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Int site on slot 6, linked as intSite2; loadOptions uses its value as maxInterval's second
     * argument.
     */
    private static int intSite4(int n, long l) {
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(intSiteHandle(), MethodHandles.lookup(), "", intLookupType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (int) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * String site on slot 7, supplying the key used for minimumCount.
     */
    private static String stringSite5(int n, long l) {
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * String site on slot 8, supplying the key for the counter's first argument.
     */
    private static String stringSite6(int n, long l) {
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * String site on slot 9, supplying the label of the counter-maximum flag entry.
     */
    private static String stringSite7(int n, long l) {
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * String site on slot 10, supplying the label of the payload-size flag entry.
     */
    private static String stringSite8(int n, long l) {
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(stringSiteHandle(), MethodHandles.lookup(), "", stringLookupType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Per-thread NoPadding DES objects for decryptInt, keyed by thread id; the map itself is
     * created in the static initializer.
     */
    private static final Map intCipherCache;
    /**
     * Two cached ints, one per longTable entry.
     */
    private static final Integer[] intCache;

    // Decrypts the int constant at the derived index once and caches it.
    private static int decryptInt(int n, long l) {
        // Derives the index the same way as decryptString but with a different constant; the
        // result must be 0 or 1 to fit intCache and longTable.
        n ^= (int) (l & 0x7FFFL);
        n ^= 0x1A82;
        // Only the first request for an index decrypts; later requests return the cached value.
        if (intCache[n] == null) {
            byte[] keyBytes = {};
            long l2 = longTable[n];
            byte[] input = {};
            Long threadId = Thread.currentThread().getId();
            Object[] objectArray = (Object[]) intCipherCache.get(threadId);
            byte[] output;
            try {
                if (objectArray == null) {
                    objectArray = new Object[3];
                    objectArray[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    objectArray[1] = SecretKeyFactory.getInstance("DES");
                    objectArray[2] = new IvParameterSpec(new byte[8]);
                    intCipherCache.put(threadId, objectArray);
                }
                DESKeySpec dESKeySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) objectArray[1]).generateSecret(dESKeySpec);
                Cipher cipher = (Cipher) objectArray[0];
                cipher.init(2, secretKey, (IvParameterSpec) objectArray[2]);
                output = cipher.doFinal(input);
            } catch (Exception exception) {
                throw new RuntimeException("", exception);
            }
            // The int is the last four decrypted bytes read big-endian, bytes 4..7, so bytes 0..3
            // do not affect it.
            int n2 = (output[4] & 0xFF) << 24 | (output[5] & 0xFF) << 16 | (output[6] & 0xFF) << 8 | output[7] & 0xFF;
            intCache[n] = n2;
        }
        return intCache[n];
    }

    /**
     * Int version of bootstrapString: it decrypts once and rebinds the site to a constant int that
     * drops the (int, long) arguments.
     */
    private static int bootstrapInt(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, Object[] objectArray) {
        int n = (Integer) objectArray[0];
        long l = (Long) objectArray[1];
        int n2 = PrinterCheck2.decryptInt(n, l);
        Integer n3 = n2;
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant((Class) Integer.TYPE, (Object) n3), (int) 0, (Class[]) new Class[]{Integer.TYPE, Long.TYPE}));
        return n2;
    }

    /**
     * Wires the target like bootstrapStringSite but through intConstantHandle, so the first call
     * reaches bootstrapInt.
     */
    private static CallSite bootstrapIntSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            MethodHandle methodHandle = PrinterCheck2.intConstantHandle().asCollector(Object[].class, methodType.parameterCount());
            MethodHandle methodHandle2 = MethodHandles.insertArguments(methodHandle, (int) 0, (Object[]) new Object[] { lookup, mutableCallSite, string });
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(methodHandle2, methodType));
            return mutableCallSite;
        } catch (Exception exception) {
            throw new RuntimeException((String) ("" + " : " + string + " : " + methodType.toString()), (Throwable) exception);
        }
    }

    /**
     * Caches in slot 12 the handle shaped by intConstantType, which bootstrapIntSite adapts.
     */
    private static MethodHandle intConstantHandle() {
        MethodHandle methodHandle;
        AtomicReferenceArray<CallSiteLinkage> atomicReferenceArray = CallSiteLinkage.cells;
        CallSiteLinkage callSiteLinkage = atomicReferenceArray.get(12);
        if (callSiteLinkage == null) {
            try {
                methodHandle = MethodHandles.lookup().findStatic(PrinterCheck2.class, "", PrinterCheck2.intConstantType());
                callSiteLinkage = CallSiteLinkage.keep(12, methodHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(12, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        methodHandle = (MethodHandle) callSiteLinkage.get();
        return methodHandle;
    }

    /**
     * Returns int to match bootstrapInt, where the string form returns Object.
     */
    private static MethodType intConstantType() {
        Class[] classArray = new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class };
        return MethodType.methodType(Integer.TYPE, classArray);
    }

    /**
     * Set in the static initializer and read only by loadOptions, as the second getLong argument.
     */
    private static final long hashKey;

    /**
     * Holds either a linked value or the LinkageError that linking raised, one per slot of cells;
     * get rethrows the stored error, so a failed link fails the same way on every call.
     */
    private static final class CallSiteLinkage {
        /**
         * Thirteen slots: string sites 0, 2, 5, 7, 8, 9 and 10; int sites 3 and 6; bootstrap
         * handles 1 and 4; constant handles 11 and 12.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(13);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet replaces only null, and the return value is whatever
         * the slot holds afterwards, possibly another thread's entry.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then checks that the result is a
         * CallSite whose target type equals arguments[2]. Errors pass through; any other throwable
         * becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then passes its
         * result through identity for the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) (Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as it
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to their Error forms, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError) cause;
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Attaches the exception's cause when it has one, else the exception itself.
            error.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return error;
        }

        /**
         * Same unchecked rethrow as throwAsUnchecked; the call sites use it so failures from a
         * target reach callers without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

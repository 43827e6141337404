/*
 * Decrypts DES-encoded data while the class initializes and exposes the results as static String
 * and char fields, plus two character tests, id and numeric. The static block first decodes
 * length-prefixed string chunks, then fills offsets from two data blocks, and only then derives
 * the sixteen char fields through decryptChar0 to decryptChar15. Each decryptCharN method links a
 * call site on first use and invokes it with a position and a key; bootstrapCallSite builds a
 * MutableCallSite whose first invocation runs bootstrapInt, which gets the value from decryptInt
 * and then pins the site to that constant. LinkageCache keeps, per slot of a shared 35-entry
 * array, either the resolved handle or call site, or the LinkageError that stopped it, so a
 * failure is rethrown the same way on every later call.
 */
package it.jalvedex.check;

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
 * Decrypts its string and char constants when the class is loaded and
 * offers two character checks.
 */
final class StringDecoder {

    /**
     * Like every char field below, assigned exactly once in the static block from a decryptCharN
     * result cast to char, which keeps only the low 16 bits of the int; this one comes from
     * decryptChar5.
     */
    static final char charZ;

    /**
     * Set from decryptChar7.
     */
    static final char charE;

    /**
     * Set from decryptChar6.
     */
    static final char charQ;

    /**
     * Set from decryptChar14.
     */
    static final char charR;

    /**
     * Set from decryptChar12.
     */
    static final char charK;

    /**
     * Set from decryptChar11.
     */
    static final char charS;

    /**
     * Set from decryptChar0, the first char the static block derives.
     */
    static final char charN;

    /**
     * Set from decryptChar10.
     */
    static final char charH;

    /**
     * Set from decryptChar4.
     */
    static final char charT;

    /**
     * Set from decryptChar15, the last char the static block derives.
     */
    static final char charLowerI;

    /**
     * Set from decryptChar9.
     */
    static final char charUpperI;

    /**
     * Set from decryptChar1.
     */
    static final char charX;

    /**
     * Set from decryptChar13.
     */
    static final char charM;

    /**
     * Set from decryptChar2.
     */
    static final char charA;

    /**
     * Set from decryptChar3.
     */
    static final char charUpperA;

    /**
     * Set from decryptChar8.
     */
    static final char charU;

    /**
     * Third string produced by the decoding loop, taken from index 2 of its result array.
     */
    static final String decodedStringTwo;

    /**
     * Second string produced by the decoding loop, taken from index 1 of its result array.
     */
    static final String decodedStringOne;

    /**
     * Value of the system property whose name is the first decoded string, or "\n" when that
     * property is not set.
     */
    static final String lineSeparator;

    static final char nullChar = '\0';

    /**
     * XOR with one constant gives l3, whose eight big-endian bytes form the DES key and which also
     * salts the key of each char decrypt in the static block; id and numeric XOR it with their own
     * constants to get per-method keys.
     */
    private static final long seed;

    /**
     * One 64-bit value per slot, filled in order by the static block from both data blocks and
     * read by index in decryptInt.
     */
    private static final long[] offsets;

    /**
     * Boxed results of decryptInt by slot; a null entry means that slot has not been decrypted
     * yet, so each slot is decrypted at most once unless two threads race on it.
     */
    private static final Integer[] intCache;

    /**
     * Maps a thread id to an Object[3] holding that thread's Cipher, SecretKeyFactory and
     * IvParameterSpec, created the first time that thread reaches decryptInt.
     */
    private static final Map cipherByThread;

    static {
        // Every step below can throw checked crypto or encoding exceptions; the catch hands them
        // on unchanged through rethrow, so class initialization fails with the original cause.
        try {
            seed = 61657552642966L;
            // l3 is the working key: its eight bytes become the DES key for both ciphers and it is
            // XORed into the key of each char decrypt below.
            long l3 = seed ^ 0x2a7bce96f37aL;

            Cipher localCipher3;
            // Both names refer to the same padded CBC cipher, used only by the string loop.
            Cipher localCipher1 = localCipher3 = Cipher.getInstance("DES/CBC/PKCS5Padding");

            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            byte[] bESKey = new byte[8];

            // Byte 0 is the top byte of l3; the loop below supplies bytes 1 to 7, so the key is l3
            // in big-endian order, e.g. 0x0102030405060708 gives the bytes 01 through 08.
            bESKey[0] = (byte) (l3 >>> 56);

            int j = 1;

            for (; j < 8; j++) {
                // Shifting left by j*8 first drops the j higher bytes, then >>> 56 brings byte j
                // down to the low position; without the left shift every byte would equal the top
                // one.
                bESKey[j] = (byte) (l3 << j*8 >>> 56);
            }

            localCipher1.init(
                    Cipher.DECRYPT_MODE,
                        factory.generateSecret(new DESKeySpec(bESKey)),
                            new IvParameterSpec(new byte[8])
                                );

            // Holds exactly three decoded strings: index 0 names the line-separator property and
            // indexes 1 and 2 feed the two String fields, so data that decodes to a fourth string
            // would overflow this array.
            String[] tempStrArr = new String[3];
            int l2 = 0;
            String o = "";
            // l1 is the total length of the encoded text; the loop stops once its read position
            // reaches or passes it.
            int l1 = "".length();
            // The first chunk has no length prefix and is always 16 characters long; every later
            // chunk length is read from the text itself.
            char c = 15 + 1;
            // Starting at -1 lets the increment at the top of the loop land on 0 for the
            // unprefixed first chunk and step past the length character for every later chunk.
            int i1 = -1;

            // every string after the first is preceded by its length
            for (;;) {

                // For chunks after the first, i1 points at the length character here, so this step
                // moves it to the first ciphertext character.
                i1++;

                // ISO-8859-1 turns each char from 0 to 255 into exactly one byte, so the chunk
                // becomes the ciphertext unchanged; the plaintext is then decoded by decodeUtf8
                // and interned so equal strings share one instance.
                String decodedString = decodeUtf8(
                        localCipher3.doFinal(o.substring(i1, i1 + c).getBytes("ISO-8859-1"))
                        ).intern();

                tempStrArr[l2++] = decodedString;

                // Advances past the chunk just read and ends the loop when nothing follows; e.g.
                // after the first chunk i1 becomes 16, and if the length char at 16 holds 8, the
                // next chunk is characters 17 to 24 and i1 then becomes 25.
                if ((i1 += c) >= l1) break;

                // The character right after a chunk is the length of the next one, used as a
                // number and skipped by the increment at the top of the loop.
                c = o.charAt(i1);
            }

            decodedStringOne = tempStrArr[1];
            decodedStringTwo = tempStrArr[2];

            // Initial capacity 13 rounds up inside HashMap to a 16-bucket table; the map is filled
            // lazily by decryptInt, one entry per thread.
            cipherByThread = new HashMap<>((short) 13);

            Cipher localCipher4;
            // A second cipher without padding, initialized below with the same key bytes as the
            // first, serves only the offsets loop.
            Cipher cipher2 = localCipher4 = Cipher.getInstance("DES/CBC/NoPadding");

            SecretKeyFactory factory2 = SecretKeyFactory.getInstance("DES");

            // Rebuilds the same eight key bytes from l3 into the reused array, so both ciphers
            // share one key.
            bESKey[0] = (byte) (l3 >>> 56);

            j = 1;

            for (; j < 8; j++) {
                bESKey[j] = (byte) (l3 << j*8 >>> 56);
            }

            cipher2.init(
                    Cipher.DECRYPT_MODE,
                        factory2.generateSecret(new DESKeySpec(bESKey)),
                            new IvParameterSpec(new byte[8])
                                );

            // next numbers the offsets slots in read order and keeps counting across the switch
            // from the first data block to the second.
            int next = 0;

            // 128 / 4 + 1 gives 33 slots, matching intCache and the 33 decryptChar methods.
            offsets = new long[128 / 4 + 1];

            long o1, o2;
            int i2, slot, stage;
            byte[] in, out;

            // The read position restarts at 0 for the first data block; l1 now holds that block's
            // length instead of the string text's.
            i1 = 0;
            String sebtSeed = "";
            l1 = "".length();

            // two data blocks of 8-byte values, decrypted in order
            outer:
            for (;;) {
                // Each step consumes an 8-character window, one cipher block, from i2 up to the
                // new i1.
                i2 = i1;
                i1+=4*2;
                in = sebtSeed.substring(i2, i1).getBytes("ISO-8859-1");

                // Claims the next slot before the cipher runs, so slots follow input order.
                slot = next++;

                o1 = ( (long)in[0] & 0xFF ) << 56 |
                    ( (long)in[1] & 0xFF ) << 48 |
                    ( (long)in[2] & 0xFF ) << 40 |
                    ( (long)in[3] & 0xFF ) << 32 |
                    ( (long)in[4] & 0xFF ) << 24 |
                    ( (long)in[5] & 0xFF ) << 16 |
                    ( (long)in[6] & 0xFF ) << 8 |
                    ( (long)in[7] & 0xFF );

                // Stage -1 marks that this pass began in the outer loop, which reads the first
                // data block; the switch treats it as the default case.
                stage = -1;

                for (;;) {

                    // o2 packs the first eight output bytes big-endian, the same layout o1 uses
                    // for the input window.
                    out = localCipher4.doFinal(new byte[] { });

                    o2 = ( (long)out[0] & 0xFF ) << 56 |
                        ( (long)out[1] & 0xFF ) << 48 |
                        ( (long)out[2] & 0xFF ) << 40 |
                        ( (long)out[3] & 0xFF ) << 32 |
                        ( (long)out[4] & 0xFF ) << 24 |
                        ( (long)out[5] & 0xFF ) << 16 |
                        ( (long)out[6] & 0xFF ) << 8 |
                        ( (long)out[7] & 0xFF );

                    // The default case serves the first block: it stores the value, then either
                    // moves on within the outer loop or, at the end of that block, switches to the
                    // second block and falls into the inner reading code. Case 0 serves the second
                    // block and leaves both loops when its end is reached.
                    switch (stage) {
                        case 0:
                            // Second-block value; slots keep counting on from the last slot of the
                            // first block.
                            offsets[slot] = o2;

                            if (i1 >= l1) {
                                break outer;
                            }
                            break;
                        default:
                            // First-block value, stored into the slot claimed in the outer loop.
                            offsets[slot] = o2;

                            if (i1 >= l1) {
                                // switch over to the second block
                                sebtSeed = "";
                                // Resetting l1 and i1 together points the 8-character window at
                                // the start of the second block; without the reset the next
                                // substring would index past the first block.
                                l1 = "".length();
                                i1 = 0;
                                break;
                            }
                            // More of the first block remains, so the outer loop reads the next
                            // window and runs the cipher again.
                            continue outer;
                    }

                    // Reads the next second-block window inside the inner loop, so later passes
                    // never return to the outer loop's first-block path.
                    i2 = i1;
                    i1+=4*2;

                    in = sebtSeed.substring(i2, i1).getBytes("ISO-8859-1");

                    // Second-block slots directly follow the first block's, because next was never
                    // reset.
                    slot = next++;

                    o1 = ( (long)in[0] & 0xFF ) << 56 |
                        ( (long)in[1] & 0xFF ) << 48 |
                        ( (long)in[2] & 0xFF ) << 40 |
                        ( (long)in[3] & 0xFF ) << 32 |
                        ( (long)in[4] & 0xFF ) << 24 |
                        ( (long)in[5] & 0xFF ) << 16 |
                        ( (long)in[6] & 0xFF ) << 8 |
                        ( (long)in[7] & 0xFF );

                    // Stage 0 keeps every remaining pass in case 0 until the second block is used
                    // up.
                    stage = 0;

                }

            }

            // Must exist before the first decryptChar call just below, since decryptInt reads and
            // writes it; likewise offsets and cipherByThread are already set at this point.
            intCache = new Integer[33];

            // Each char comes from its own decryptChar method, called with a position and a key
            // mixed with l3; the int it returns is cast to char.
            charN = (char) decryptChar0(2151, l3 ^ 0x73b1c2aed8495b4eL);
            charX = (char) decryptChar1(2238, l3 ^ 0x5d77c76cd4aadb87L);
            charA = (char) decryptChar2(5021, l3 ^ 0x54b65fad4947c0aaL);
            charUpperA = (char) decryptChar3(13444, l3 ^ 0x3d858e72f315e7aeL);
            charT = (char) decryptChar4(17702, l3 ^ 0x1b2c3624a6ed9608L);
            charZ = (char) decryptChar5(12373, l3 ^ 0x15615beb526fe360L);
            charQ = (char) decryptChar6(29172, l3 ^ 0x4a53508323bea2c4L);
            charE = (char) decryptChar7(3695, l3 ^ 0x35aaa34ccdfa5d48L);
            charU = (char) decryptChar8(12670, l3 ^ 0x5fede76629dee25eL);
            charUpperI = (char) decryptChar9(29175, l3 ^ 0x6c34e6f7b47722cbL);
            charH = (char) decryptChar10(27827, l3 ^ 0x18dd66f9920e3f98L);
            charS = (char) decryptChar11(23567, l3 ^ 0x21a708c0076a8f29L);
            charK = (char) decryptChar12(4865, l3 ^ 0x5aecf19f8cb84005L);
            charM = (char) decryptChar13(10567, l3 ^ 0x73c9f5036f577a75L);
            charR = (char) decryptChar14(2615, l3 ^ 0x5048b6a4b190d90cL);
            // Unlike the others, this decrypt's call site is linked only here, so the static block
            // is its first and only caller.
            charLowerI = (char) decryptChar15(13355, l3 ^ 0x299448337792e70fL);

            // System.getProperty returns the default "\n" when the property named by the first
            // decoded string is absent.
            lineSeparator = System.getProperty(tempStrArr[0], "\n");
        } catch (Throwable undeclared) {
            // rethrow throws the caught Throwable itself; the throw keyword here only tells the
            // compiler the block cannot complete normally, which the blank finals need, so a
            // checked exception surfaces through class initialization unwrapped by this code.
            throw rethrow(undeclared);
        }
    }

    /**
     * No instances: every member is static and is reached directly through the class.
     */
    private StringDecoder() {}

    /**
     * Tests cObj against decrypted bounds. When Markers.current() is not null it accepts three
     * inclusive ranges and four single characters. When it is null the ranges are skipped, bound
     * stays the first decrypted value, and any other character is judged by its low bit alone.
     */
    static boolean id(
            final char cObj
            ) {

        // Each of the two tests XORs seed with its own constant, and each decrypt call XORs that
        // result with a further constant of its own.
        long key = seed ^ 0x3aa743403325L;
        // Only whether this value is null matters below; the array's contents are never read.
        Marker[] markers = Markers.current();

        try {
            // Lower end of the first range; with markers null this same value is the single
            // character checked at the equality test below.
            int bound = decryptChar16(31562, 0x955f115f1a86821L ^ key);

            if (markers != null) {
                // three inclusive ranges, then single characters
                if (cObj >= bound && cObj <= decryptChar17(13902, 0x596baf1680952533L ^ key)) {
                    return true;
                }

                // Reusing bound for each range keeps only the lower end in a local; each upper end
                // is decrypted inside its comparison.
                bound = decryptChar18(243, 0x172ea2505f489394L ^ key);

                if (cObj >= bound && cObj <= decryptChar19(15990, 0x65aa4cef101f2d13L ^ key)) {
                    return true;
                }

                bound = decryptChar20(1791, 0x6b6703803c451581L ^ key);

                if (cObj >= bound && cObj <= decryptChar21(15447, 0x1f287938d5912f20L ^ key)) {
                    return true;
                }

                // After the ranges, bound becomes the first single character to match.
                bound = decryptChar22(18121, 0x6041fa2fb54ad5b3L ^ key);
            }

            // Reached on both paths: with markers null it compares against the first range's lower
            // end, otherwise against the fourth decrypted single character.
            if (cObj == bound) {
                return true;
            }

            if (markers == null) {
                // Parity fallback, e.g. 'C' (0x43) has its low bit set and gives true while 'B'
                // (0x42) gives false, unless it equals bound.
                return (cObj & 0x01)  != 0;
            }

            // The remaining single characters; each decrypt links its own call site on first use
            // and then returns a constant.
            return cObj == decryptChar23(3948, 0x15682edcfb909c0eL ^ key)
                    || cObj == decryptChar24(13996, 0x1fe8f497357ea5c0L ^ key)
                    || cObj == decryptChar25(20690, 0x4c539a0deb1643a0L ^ key);
        } catch (CheckException checkException) {
            // CheckException can only reach here unchecked, since no call in the block declares
            // it; it leaves unchanged.
            throw passThrough(checkException);
        }

    }

    /**
     * Same scheme as id with one inclusive range instead of three: with markers non-null it
     * accepts that range and five single characters, and with markers null only the first
     * decrypted value or any character whose low bit is set.
     */
    static boolean numeric(
            final char cObj
            ) {

        long key = seed ^ 0x5c7ba884da34L;
        Marker[] markers = Markers.current();

        try {
            int bound = decryptChar26(8746, 0x6e343d1a133b5852L ^ key);

            if (markers != null) {
                // one inclusive range, then single characters
                if (cObj >= bound && cObj <= decryptChar27(12676, 0x7ace03854573cbe9L ^ key)) {
                    return true;
                }

                // Lower end of the range done; bound becomes the first single character.
                bound = decryptChar28(15380, 0x59320e26d4f34665L ^ key);
            }

            if (cObj == bound) {
                return true;
            }

            if (markers == null) {
                // Same low-bit fallback as id: '7' (0x37) passes, '6' (0x36) fails unless it
                // equals bound.
                return (cObj & 0x01)  != 0;
            }

            // Each comparison decrypts its value lazily, so a character that matches an earlier
            // one skips the later decrypts.
            return cObj == decryptChar29(30836, 0x2b483cb9a9ad8215L ^ key)
                    || cObj == decryptChar30(26836, 0x647080db45a792a4L ^ key)
                    || cObj == decryptChar31(24440, 0x2e8ab1bb13f6251aL ^ key)
                    || cObj == decryptChar32(4346, 0x7b01c9eddac36a85L ^ key);
        } catch (CheckException checkException) {
            throw passThrough(checkException);
        }
    }

    /**
     * Returns its argument as-is so the callers can write throw passThrough(x) and rethrow the
     * exact same object.
     */
    private static CheckException passThrough(CheckException checkException) {
        return checkException;
    }

    /**
     * Turns decrypted bytes into a String using one, two or three bytes per char, without
     * validating continuation bytes. For example C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, 'é', and
     * E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC, the euro sign. Lead bytes from
     * 0xF0 up are masked as three-byte leads, and no char above 0xFFFF is produced.
     */
    private static String decodeUtf8(byte[] arr) {
        char [] out = new char[arr.length]; /* Note: Can't be larger than the input string */
        int o = 0;
        for (int i = 0, ix = arr.length; i < ix; i++) {
            int ch = arr[i] & 0xff; /* Expand to integer */
            if (ch < 0xC0) /* Below 0xC0: taken as a single byte */
                out[o++] = (char)ch;
            else if (ch < 0xE0) /* Needs 1 byte following */
                out[o++] = (char)(((ch & 0x1f) << 6) | (arr[++i] & 0x3f));
            else if (i < ix - 2) /* Needs 2 bytes following; a lead byte too close to the end is dropped */
                out[o++] = (char)(((ch & 0x0f) << 12) | ((arr[++i] & 0x3f) << 6) | (arr[++i] & 0x3f));
        }
        // Only the o chars actually written are used, so multi-byte sequences shorten the result
        // below the byte count.
        return new String(out, 0, o);
    }

    /**
     * Returns the int stored for one slot, decrypting it with the calling thread's cipher on first
     * request and serving the boxed copy from intCache afterwards.
     */
    private static int decryptInt(final int iPos,
            final long lKey
            ) {

            int key;

            // Slot index: iPos XOR the low 15 bits of lKey XOR a fixed constant; callers must pass
            // a pair whose result lies from 0 to 32, or the intCache and offsets reads throw
            // ArrayIndexOutOfBoundsException.
            key = iPos ^ (int) (lKey & 32767) ^ 17352;

            if (intCache[key] == null) {

                byte[] keyBytes = {};

                long encrypted = offsets[key];
                byte[] in = {};

                // Thread ids key the map, so each thread gets its own Cipher, whose init and
                // doFinal calls would otherwise interleave.
                Long key2 = Thread.currentThread().getId();

                Object[] performerInfo = (Object[]) cipherByThread.get(key2);

                byte[] dstTemp;

                try {

                    // First use by this thread: builds the cipher, key factory and IV, stored at
                    // indexes 0, 1 and 2 in that order, and registers them under the thread id.
                    if (performerInfo == null) {
                        performerInfo = new Object[3];
                        performerInfo[0] = Cipher.getInstance("DES/CBC/NoPadding");
                        performerInfo[1] = SecretKeyFactory.getInstance("DES");
                        performerInfo[2] = new IvParameterSpec(new byte[8]);
                        cipherByThread.put(key2, performerInfo);
                    }

                    // The key is rebuilt and the cipher re-initialized on every uncached call, so
                    // a cipher left mid-operation by a failed call is reset.
                    DESKeySpec spec = new DESKeySpec(keyBytes);
                    SecretKey secretKey = ((SecretKeyFactory) performerInfo[1]).generateSecret(spec);
                    Cipher localCipher = (Cipher) performerInfo[0];

                    localCipher.init(Cipher.DECRYPT_MODE,
                            secretKey,
                                (IvParameterSpec)performerInfo[2]
                                    );

                    dstTemp = localCipher.doFinal(in);
                } catch (Exception e) {
                    // Any crypto failure is wrapped unchecked with an empty message and leaves
                    // intCache[key] null, so a later call tries the slot again.
                    throw new RuntimeException("", e);
                }

                // Only output bytes 4 to 7 are used, packed big-endian; e.g. bytes 00 00 00 2A
                // there give 42, and bytes 0 to 3 have no effect.
                intCache[key] = (dstTemp[4] & 0xFF) << 8*3 |
                        (dstTemp[5] & 0xFF) << 8*2 |
                        (dstTemp[6] & 0xFF) << 8  |
                        (dstTemp[7] & 0xFF);


            }

            // Unboxes the cached Integer, which the branch above has just set if it was null.
            return intCache[key];

    }


    /**
     * Runs on the first invocation of a call site built by bootstrapCallSite: args holds that
     * invocation's two arguments, a boxed int position and a boxed long key.
     */
    private static int bootstrapInt(final MethodHandles.Lookup lookup,
            final MutableCallSite constantCallSite,
            final String name,
            final Object []args
            ) {
        // Unboxing casts; they work only because bootstrapCallSite boxed an int and a long into
        // this array.
        int key = decryptInt((int) args[0], (long) args[1]);

        // Repoints the call site at a handle that ignores its (int, long) arguments and returns
        // the value, so later calls through it never reach decryptInt again.
        constantCallSite.setTarget(
                MethodHandles.dropArguments(
                        MethodHandles.constant(
                                int.class, key
                                ),
                        0,
                                int.class,
                                long.class
                                )
                        );

        // The first call still needs its result, which the new target would only supply to later
        // calls.
        return key;
    }

    /**
     * Builds a MutableCallSite of the requested type whose first target collects the call's
     * arguments into an Object[] and passes them, after lookup, the site itself and name, to the
     * handle from intBootstrap.
     */
    private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup,
            final String name,
            final MethodType type) {

        MutableCallSite mcs = new MutableCallSite(type);

        try {
            // asCollector turns the trailing Object[] of the (Lookup, MutableCallSite, String,
            // Object[]) handle into parameterCount separate Object parameters, insertArguments
            // binds the first three, and explicitCastArguments boxes the primitives so the site's
            // exact type, such as (int, long) to int, matches.
            mcs.setTarget(
                    MethodHandles.explicitCastArguments(
                            MethodHandles.insertArguments(
                                    intBootstrap().asCollector(
                                                    Object[].class,
                                                         type.parameterCount()
                                                        ),
                                                    0,
                                                        lookup,
                                                            mcs,
                                                                name
                                                                ),
                                                                    type
                                                                )
                    );

            // The call site is returned unlinked to any value; bootstrapInt links it on its first
            // invocation.
            return mcs;
        } catch (Exception cause0) {
            // Wraps any failure to build the adapter chain, with the site's name and type in the
            // message.
            throw new RuntimeException("" + "" + name + "" + type.toString(), cause0);
        }

    }


    /**
     * Declared to return RuntimeException but never returns; the unchecked cast to T lets it throw
     * any Throwable, checked or not, without a throws clause at the caller.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {

        throw (T) t;
    }

    /**
     * Uses LinkageCache slot 0 and backs charN. Like every decryptCharN method, it links its call
     * site once through the bootstrap handle, caches the site or the LinkageError, and then calls
     * the site's current target with the exact (int, long) to int signature.
     */
    private static int decryptChar0(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(0);
            if (linked == null) {
                try {
                    // invoke checks that the bootstrap returned a CallSite of the expected type
                    // before it is cached.
                    linked = LinkageCache.put(0,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    // A linkage failure is cached too, so later calls get the same error from get
                    // instead of retrying.
                    linked = LinkageCache.put(0, null, e);
                }
            }

            try {
                // invokeExact needs the call's static type to be exactly (int, long) to int, which
                // the int cast and the parameter types supply; a mismatch throws
                // WrongMethodTypeException.
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                // pass throws any Throwable from the target unchanged, including checked ones.
                throw LinkageCache.pass(t);
            }

    }

    /**
     * Resolves, once, a static method of this class with the (Lookup, String, MethodType) to
     * CallSite shape that bootstrapCallSite has, caching it in slot 1 for every decryptChar
     * method.
     */
    private static MethodHandle callSiteBootstrap() {

            LinkageCache linked = LinkageCache.key.get(1);

            if (linked == null) {
                    try {
                        linked = LinkageCache.put(1,
                                MethodHandles.lookup().findStatic(
                                        StringDecoder.class,
                                        "",
                                        callSiteBootstrapType()
                                        ),
                                null);

                    } catch (ReflectiveOperationException e) {
                        // Reflection failures are first turned into the matching LinkageError, so
                        // cached failures are always errors.
                        linked = LinkageCache.put(
                                1, null, LinkageCache.force(e)
                                );
                    } catch (LinkageError e) {
                        linked = LinkageCache.put(1, null, e);
                    }
            }

            // Throws the cached LinkageError, if any, on every call rather than returning null.
            return (MethodHandle) linked.get();

    }

    /**
     * Shape of a call-site bootstrap: lookup, name and type in, CallSite out.
     */
    private static MethodType callSiteBootstrapType() {

            Class<?> [] args = new Class[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
            };

            return MethodType.methodType(
                    CallSite.class,
                args
            );

    }

    /**
     * Type of every decrypt call site, (int, long) to int; LinkageCache.invoke rejects a site
     * whose target has any other type.
     */
    private static MethodType decryptIntType(){

            Class<?> [] args  = new Class<?>[]{
                    int.class,
                    long.class
                    };
            return MethodType.methodType(
                    int.class,
                    args
                    );
    }

    /**
     * Slot 2; backs charX.
     */
    private static int decryptChar1(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(2);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(2,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(2, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 3; backs charA.
     */
    private static int decryptChar2(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(3);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(3,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(3, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 4; backs charUpperA.
     */
    private static int decryptChar3(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(4);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(4,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(4, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 5; backs charT.
     */
    private static int decryptChar4(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(5);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(5,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(5, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 6; backs charZ.
     */
    private static int decryptChar5(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(6);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(6,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(6, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 7; backs charQ.
     */
    private static int decryptChar6(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(7);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(7,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(7, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 8; backs charE.
     */
    private static int decryptChar7(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(8);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(8,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(8, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 9; backs charU.
     */
    private static int decryptChar8(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(9);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(9,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(9, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 10; backs charUpperI.
     */
    private static int decryptChar9(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(10);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(10,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(10, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 11; backs charH.
     */
    private static int decryptChar10(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(11);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(11,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(11, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 12; backs charS.
     */
    private static int decryptChar11(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(12);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(12,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(12, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 13; backs charK.
     */
    private static int decryptChar12(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(13);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(13,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(13, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 14; backs charM.
     */
    private static int decryptChar13(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(14);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(14,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(14, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 15; backs charR.
     */
    private static int decryptChar14(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(15);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(15,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(15, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 16; backs charLowerI.
     */
    private static int decryptChar15(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(16);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(16,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(16, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 17; gives id its first lower bound, which is also its only equality check when markers
     * is null.
     */
    private static int decryptChar16(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(17);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(17,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(17, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 18; upper end of id's first range.
     */
    private static int decryptChar17(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(18);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(18,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(18, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 19; lower end of id's second range.
     */
    private static int decryptChar18(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(19);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(19,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(19, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 20; upper end of id's second range.
     */
    private static int decryptChar19(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(20);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(20,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(20, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 21; lower end of id's third range.
     */
    private static int decryptChar20(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(21);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(21,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(21, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 22; upper end of id's third range.
     */
    private static int decryptChar21(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(22);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(22,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(22, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 23; id's first single character after the ranges.
     */
    private static int decryptChar22(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(23);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(23,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(23, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 24; one of id's final single-character matches.
     */
    private static int decryptChar23(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(24);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(24,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(24, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 25; one of id's final single-character matches.
     */
    private static int decryptChar24(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(25);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(25,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(25, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 26; id's last single-character match.
     */
    private static int decryptChar25(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(26);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(26,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(26, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 27; numeric's lower bound, and its only equality check when markers is null.
     */
    private static int decryptChar26(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(27);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(27,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(27, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 28; upper end of numeric's range.
     */
    private static int decryptChar27(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(28);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(28,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(28, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 29; numeric's first single character after the range.
     */
    private static int decryptChar28(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(29);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(29,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(29, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 30; one of numeric's final single-character matches.
     */
    private static int decryptChar29(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(30);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(30,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(30, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 31; one of numeric's final single-character matches.
     */
    private static int decryptChar30(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(31);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(31,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(31, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 32; one of numeric's final single-character matches.
     */
    private static int decryptChar31(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(32);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(32,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(32, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Slot 33, the last decrypt slot; numeric's final single-character match.
     */
    private static int decryptChar32(final int nTableKey,
            final long lKey) {

            LinkageCache linked = LinkageCache.key.get(33);
            if (linked == null) {
                try {
                    linked = LinkageCache.put(33,
                            LinkageCache.invoke(callSiteBootstrap(), MethodHandles.lookup(), "", decryptIntType()),
                            null);
                } catch (LinkageError e) {
                    linked = LinkageCache.put(33, null, e);
                }
            }

            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(nTableKey, lKey);
            } catch (Throwable t) {
                throw LinkageCache.pass(t);
            }
    }

    /**
     * Resolves, once, a static method of this class with the (Lookup, MutableCallSite, String,
     * Object[]) to int shape that bootstrapInt has, caching it in slot 34 for bootstrapCallSite.
     */
    private static MethodHandle intBootstrap() {

            LinkageCache linked = LinkageCache.key.get(34);

            if (linked == null) {
                    try {
                        linked = LinkageCache.put(34,
                                MethodHandles.lookup().findStatic(
                                        StringDecoder.class,
                                        "",
                                        intBootstrapType()
                                        ),
                                null);

                    } catch (ReflectiveOperationException e) {
                        linked = LinkageCache.put(
                                34, null, LinkageCache.force(e)
                                );
                    } catch (LinkageError e) {
                        linked = LinkageCache.put(34, null, e);
                    }
            }

            return (MethodHandle) linked.get();

    }

    /**
     * Shape of the int bootstrap: lookup, the site to repoint, the name, and the collected call
     * arguments.
     */
    private static MethodType intBootstrapType() {

            Class<?> [] args = new Class[] {
                MethodHandles.Lookup.class,
                MutableCallSite.class,
                String.class,
                Object[].class
            };

            return MethodType.methodType(
                    int.class,
                args
            );

    }

    /**
     * One immutable entry per linkage slot: either a resolved value or the LinkageError raised
     * while resolving it, never both in practice since each put passes null for one of them.
     */
    private static final class LinkageCache {

        /**
         * Slot 0 and slots 2 to 33 hold decrypt call sites, slot 1 the call-site bootstrap handle
         * and slot 34 the int bootstrap handle, 35 in all.
         */
        static final AtomicReferenceArray<LinkageCache> key = new AtomicReferenceArray<>(35);

        final Object value;
        final LinkageError force;

        LinkageCache(Object value, LinkageError force) {
            this.value = value;
            this.force = force;
        }

        /**
         * compareAndSet stores only into an empty slot, and the get returns whatever ended up
         * there, so when threads race every one of them uses the first entry stored.
         */
        static LinkageCache put(int index, Object value, LinkageError force) {
            key.compareAndSet(
                        index,
                           null, new LinkageCache(value, force));
            return key.get(index);
        }

        /**
         * Throws the stored error each time it is asked for a value that failed to link.
         */
        Object get() {
            if (force != null) {
                throw force;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals args[2], the requested type.
         */
        static Object invoke(MethodHandle bootstrap,
                Object... args
                ) {
            Object result;

            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Any other throwable from the bootstrap becomes a BootstrapMethodError that
                // carries it as the cause.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, calls it with args, and passes the result through an identity handle for the
         * class in args[2], which throws ClassCastException when the result is not of that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {

            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                        bootstrap.invokeWithArguments(args)
                        );
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Same unchecked-cast throw as rethrow in the outer class: any Throwable leaves as itself,
         * with no wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }


        /**
         * Converts a reflective lookup failure into a LinkageError: an existing LinkageError cause
         * is returned as-is; otherwise NoSuchMethodException, NoSuchFieldException and
         * IllegalAccessException map to their Error counterparts and every other case to
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError force(ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) e.getCause();
            }
            java.lang.LinkageError forced = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) forced = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) forced = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) forced = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself, so the trace is kept.
            forced.initCause(e.getCause() == null ? e : e.getCause());
            return forced;
        }

    }


}

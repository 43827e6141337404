/*
 * Sends check-flag alerts built from plugin settings and keeps the alert colour and code that
 * updateColor checks and stores. updateColor must succeed before sendAlert, because sendAlert
 * returns at once while colorCode is null. sendAlert joins the configured items, formats them
 * through the shutdown handler and builds one field through a FieldBuilder chain, then adds it to
 * a Probes and sends it. The text constants are decrypted from a string table: the static
 * initialiser fills the table and the stringSite methods turn it into plain strings. Each
 * stringSite method links a call site once through CallSiteLinker, and a call site replaces itself
 * with a constant after its first decryption. Both public methods take a caller long that is XORed
 * with KEY to derive the per-call string keys.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.awt.Color;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlagAlertSender {
    private static final Logger LOGGER;
    /**
     * Compiled in the static initialiser only after strings and stringCache are assigned, since
     * the pattern text itself is read through stringSite0.
     */
    private static final Pattern colorPattern;
    private final LpxPluginImpl plugin;
    /**
     * Parsed from the settings path by updateColor; sendAlert reads it but does not check it for
     * null.
     */
    private Color color;
    /**
     * Set by updateColor only after the label matches colorPattern; while it is null, sendAlert
     * sends nothing.
     */
    private String colorCode;
    /**
     * XORed with every caller-supplied long, so the per-call decryption keys depend on both
     * values.
     */
    private static final long KEY;
    /**
     * Encrypted entries, one per index that decryptString computes, each held as ISO-8859-1 text
     * so that every char maps back to one byte.
     */
    private static final String[] strings;
    /**
     * Decrypted entries in the same slots as strings, filled on the first request for each index
     * and reused after that.
     */
    private static final String[] stringCache;
    /**
     * Maps a thread id to an Object[3] of cipher, key factory and IV, which decryptString creates
     * on that thread's first miss.
     */
    private static final Map cipherByThread;

    // Decrypts the encrypted string table in chunks, then sets up the remaining static fields.
    static {
        try {
            KEY = 13187171496372L;
            // Initialisation key, taken from KEY so that the table and the call-site keys share
            // one root value.
            long seed = KEY ^ 0x50966e29f1adL;
            cipherByThread = new HashMap<>(13);
            final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] keyBytes = new byte[8];
            // Splits seed into 8 key bytes with the most significant byte first, so seed
            // 0x0102030405060708 gives bytes 01 02 … 08.
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fixed 8-byte array, as in decryptString.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final String[] decoded = new String[13];
            int count = 0;
            String data = "";
            int length = "".length();
            char chunkLength = '0';
            int offset = -1;
            // Each chunk is preceded by one char that holds its length; the loop decrypts the
            // chunk, stores it in order and reads the next length at offset plus that length.
            outer: while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int pass = -1;
                while (true) {
                    // Chunk chars become bytes through ISO-8859-1, which gives one byte per char,
                    // and the DES output goes through decodeUtf8 before interning.
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (pass) {
                        case 0:
                            decoded[count++] = value;
                            // Second data block: while more chunks remain, the next length char is
                            // read and the inner loop runs again with pass still 0.
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            // Publishing order matters, because stringSite0 below reads strings
                            // and stringCache, which must be set before the pattern is compiled.
                            strings = decoded;
                            stringCache = new String[13];
                            LOGGER = LogManager.getLogger(FlagAlertSender.class);
                            colorPattern = Pattern.compile(stringSite0(12416, 0x7272e5514f9d7f2eL ^ seed));
                            break outer;
                        default:
                            // First data block: the value is stored, and when chunks remain,
                            // control goes back to the outer loop to read the next one.
                            decoded[count++] = value;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }
                            // First block used up, so parsing switches to the second block, whose
                            // first chunk length is fixed at 24.
                            data = "";
                            length = "".length();
                            chunkLength = '\u0018';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    pass = 0;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure without wrapping, so a checked crypto exception escapes class
            // initialisation as it was thrown.
            throw rethrow(t);
        }
    }

    public FlagAlertSender(final LpxPluginImpl plugin) {
        this.plugin = plugin;
    }

    /**
     * args[0] must be a boxed Long; it is XORed with KEY to give the key used for the
     * error-message string.
     */
    public void updateColor(final Object[] args) {
        final long k = (long)args[0];
        final long key = FlagAlertSender.KEY ^ k;
        final int[] probe = Probes.current();
        final Settings settings = this.plugin.getConfigHolder(new Object[0]).getSettings(new Object[0]);
        // Stops without touching color or colorCode when alerts are disabled in the settings, so
        // any earlier colour stays in use.
        if (probe == null && !settings.isEnabled(new Object[0])) {
            return;
        }
        final String label = settings.getLabel(new Object[0]);
        if (key >= 0L && probe == null && label == null) {
            return;
        }
        // An empty label also leaves the stored colour unchanged rather than clearing it.
        if (label.isEmpty()) {
            return;
        }
        final Matcher matcher = FlagAlertSender.colorPattern.matcher(label);
        if (probe != null) {
            return;
        }
        // The label must match colorPattern as a whole, because matches() checks the full string;
        // a mismatch throws with the label appended to the message.
        if (!matcher.matches()) {
            throw new IllegalArgumentException(stringSite1(27059, 0x54433D624B9295EDL ^ key) + label);
        }
        // Color.decode accepts decimal, hex with a 0x, 0X or # prefix, or octal with a leading 0,
        // so "#FF0000" gives red; other text throws NumberFormatException before colorCode is set.
        this.color = Color.decode(settings.getPath(new Object[0]));
        this.colorCode = label;
    }

    /**
     * Expects args in this order: ProtocolPlayer, Check, boxed Long key and FlagInfo[]; a wrong
     * type at any position fails with ClassCastException.
     */
    public void sendAlert(final Object... args) {
        final ProtocolPlayer protocolPlayer = (ProtocolPlayer)args[0];
        final Check<?> check = (Check<?>)args[1];
        final long k = (long)args[2];
        final FlagInfo[] array = (FlagInfo[])args[3];
        final long key = FlagAlertSender.KEY ^ k;
        // Derives three subkeys from one call key by XOR, for sending, for the field identifier
        // and for formatting.
        final long sendKey = key ^ 0x3BD8AD419C54L;
        final long identifierKey = key ^ 0x16A952BCA2BAL;
        final long formatKey = key ^ 0x23D88041125BL;
        final int[] probe = Probes.current();
        if (this.colorCode == null) {
            return;
        }
        final StringBuilder sb = new StringBuilder();
        final Iterator iterator = this.plugin.getConfigHolder(new Object[0]).getSettings(new Object[0]).getItems(new Object[0]).iterator();
        // First collects every settings item into sb, then, once the iterator is used up, takes
        // the shutdown handler to format the joined text.
        while (true) {
            Object item = null;
            boolean exhausted;
            if (iterator.hasNext()) {
                item = iterator.next();
                exhausted = false;
            } else {
                exhausted = true;
            }
            while (true) {
                String message;
                if (exhausted) {
                    // With a positive key, the handler gets the joined text, formatKey, player,
                    // check and flags, and returns the message to send.
                    item = this.plugin.getShutdownHandler(new Object[0]);
                    if (key <= 0L) {
                        exhausted = false;
                        continue;
                    }
                    message = ((AlertPunishManager)item).formatMessage(new Object[] { sb.toString(), formatKey, protocolPlayer, check, array });
                } else {
                    message = (String)item;
                    if (probe == null) {
                        // Each item is followed by a newline, so items "a" and "b" build "a\nb\n".
                        sb.append(message).append("\n");
                        if (probe != null) {
                            exhausted = true;
                            continue;
                        }
                        break;
                    }
                }
                // Deletes every match of the decrypted regex from the formatted message.
                message = message.replaceAll(stringSite2(1478, 0x4329BBC9168B9279L ^ key), "");
                // With an empty target, String.replace puts the replacement before every char and
                // at the end, so "ab" with replacement R becomes "RaRbR".
                message = message.replace("", stringSite3(18953, 0x197F3B7FD0ADDB3L ^ key));
                // The Probes is created with the validated colorCode, and the field built below is
                // added to it.
                final Probes probes = new Probes(this.colorCode);
                final FieldBuilder fieldBuilder = new FieldBuilder();
                final String slot = stringSite4(30597, 0x8E6A83CF628E032L ^ key);
                final FieldBuilder setSlot = fieldBuilder.setSlot(new Object[] { slot });
                final String prefix = stringSite5(9596, 0x79DF7302DD132CAL ^ key);
                final String username = protocolPlayer.getUsername();
                // The label text is a decrypted prefix followed by the player's username.
                final String s = prefix + username;
                final FieldBuilder setLabel = setSlot.setLabel(new Object[] { s });
                final Color color = this.color;
                final FieldBuilder setColor = setLabel.setColor(new Object[] { color });
                final String s2 = stringSite6(5192, 0x1259BF15055A83FAL ^ key);
                final FieldBuilder setName = setColor.setName(new Object[] { s2 });
                // setIdentifier gets the message at index 0 and identifierKey at index 1.
                final Object[] array2 = new Object[2];
                array2[1] = identifierKey;
                array2[0] = message;
                final FieldBuilder setIdentifier = setName.setIdentifier(array2);
                final Instant now = Instant.now();
                // Stamps the field with the current instant, taken once the message has been fully
                // formatted.
                final FieldBuilder setDate = setIdentifier.setDate(new Object[] { now });
                probes.add(new Object[] { setDate });
                try {
                    // The send is keyed by sendKey; only one field goes out per sendAlert call,
                    // because every path below returns.
                    probes.send(new Object[] { sendKey });
                }
                catch (IOException ex) {
                    final String reason = ex.getMessage();
                    if (key <= 0L || probe != null || reason != null) {
                        // An IOException whose message contains this decrypted text ends the call
                        // without logging.
                        if (reason.contains(stringSite7(21709, 0x50A3F6866AF64376L ^ key))) {
                            return;
                        }
                    }
                    // Any other IOException is logged at WARNING with its message and the target
                    // of the Probes.
                    this.plugin.getLogger().log(Level.WARNING, stringSite8(5314, 0xB3FF5AF97378372L ^ key) + ex.getMessage() + stringSite9(5331, 0x4AF561F2CAD2036BL ^ key) + probes.getTarget(new Object[0]), ex);
                    return;
                }
                catch (IllegalArgumentException ex2) {
                    // An IllegalArgumentException from the send is logged the same way, with its
                    // message and the target.
                    this.plugin.getLogger().log(Level.WARNING, stringSite10(9757, 0x66D22A8E5307B1A8L ^ key) + ex2.getMessage() + stringSite11(12788, 0x1A9A9A4FC6FA2640L ^ key) + probes.getTarget(new Object[0]), ex2);
                }
                catch (Exception ex3) {
                    // Any other exception is logged with the target only, with the exception
                    // attached as the cause.
                    this.plugin.getLogger().log(Level.WARNING, stringSite12(5623, 0x266A7E9B441B0246L ^ key) + probes.getTarget(new Object[0]), ex3);
                }
                return;
            }
        }
    }

    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough(final Exception ex) {
        return ex;
    }

    /**
     * Decodes UTF-8 style bytes into chars, reading a lead byte below 0xC0 as one char, 0xC0–0xDF
     * as two bytes and 0xE0 or above as three.
     */
    private static String decodeUtf8(final byte[] array) {
        int count = 0;
        final int length = array.length;
        final char[] array2 = new char[length];
        for (int i = 0; i < length; ++i) {
            final int n3;
            if ((n3 = (0xFF & array[i])) < 192) {
                array2[count++] = (char)n3;
            }
            else if (n3 < 224) {
                // Two-byte form: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, which is 'é'.
                array2[count++] = (char)((char)((char)(n3 & 0x1F) << 6) | (char)(array[++i] & 0x3F));
            }
            else if (i < length - 2) {
                final char high = (char)((char)(n3 & 0xF) << 12);
                final char middle = (char)(high | (char)(array[++i] & 0x3F) << 6);
                array2[count++] = (char)(middle | (char)(array[++i] & 0x3F));
            }
        }
        // The char buffer is as long as the input, and count trims it to the number of chars
        // decoded.
        return new String(array2, 0, count);
    }

    /**
     * Maps a call's int and long to a table slot, decrypts that slot once with a DES key taken
     * from the long, and then serves it from stringCache.
     */
    private static String decryptString(final int n, final long n2) {
        try {
            // The slot is n XOR the low 15 bits of n2 XOR 0xFBD; for example n = 0xFBD with those
            // bits zero gives slot 0.
            final int index = n ^ (int)(n2 & 0x7FFFL) ^ 0xFBD;
            // Only a miss decrypts; a cached slot is returned without using n2 again.
            if (FlagAlertSender.stringCache[index] == null) {
                Object[] array;
                try {
                    final Long id = Thread.currentThread().getId();
                    array = (Object[])FlagAlertSender.cipherByThread.get(id);
                    // The first miss on a thread creates that thread's cipher, key factory and IV,
                    // which are reused on its later misses.
                    if (array == null) {
                        array = new Object[3];
                        array[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        array[1] = SecretKeyFactory.getInstance("DES");
                        array[2] = new IvParameterSpec(new byte[8]);
                        FlagAlertSender.cipherByThread.put(id, array);
                    }
                }
                catch (Exception ex) {
                    throw new RuntimeException("", ex);
                }
                final byte[] array3 = new byte[8];
                // Same big-endian key layout as the static initialiser, here taken from n2.
                array3[0] = (byte)(int)(n2 >>> 56);
                for (int i = 1; i < 8; ++i) {
                    array3[i] = (byte)(int)(n2 << i * 8 >>> 56);
                }
                final DESKeySpec spec = new DESKeySpec(array3);
                final SecretKey secretKey = ((SecretKeyFactory)array[1]).generateSecret(spec);
                ((Cipher)array[0]).init(2, secretKey, (IvParameterSpec)array[2]);
                final byte[] bytes = FlagAlertSender.strings[index].getBytes("ISO-8859-1");
                FlagAlertSender.stringCache[index] = decodeUtf8(((Cipher)array[0]).doFinal(bytes));
            }
            return FlagAlertSender.stringCache[index];
        }
        catch (Throwable t) {
            // Failures from the cipher or key spec propagate unchecked and unwrapped.
            throw rethrow(t);
        }
    }

    /**
     * Initial target of every string call site: it decrypts once, then swaps the site's target to
     * a constant that ignores the (int, long) arguments, so later calls skip decryption.
     */
    private static Object getString(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final Object[] array) {
        final String decryptString = decryptString(((Integer)array[0]).intValue(), ((Long)array[1]).longValue());
        mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decryptString), 0, int.class, long.class));
        return decryptString;
    }

    /**
     * Builds a MutableCallSite whose first target is getString, with lookup, site and name bound
     * in advance and the call's arguments collected into an Object[].
     */
    private static CallSite callString(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        final MutableCallSite target = new MutableCallSite(type);
        try {
            // explicitCastArguments adapts the primitive int and long to the boxed Integer and
            // Long that getString unboxes.
            target.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(getStringHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, target, name), type));
            return target;
        }
        catch (Exception ex) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), ex);
        }
    }

    /**
     * Links its call site in cell 0 on first use, then calls the current target; it gives the text
     * of colorPattern.
     */
    private static String stringSite0(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError is stored in the cell, so every later call rethrows the same
                // error instead of trying to link again.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            // Rethrows whatever the target throws, unchecked and unwrapped.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of the static bootstrap method with callStringType's shape, which
     * each string site invokes.
     */
    private static MethodHandle getCallSiteHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(FlagAlertSender.class, "", callStringType()), null);
            }
            catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError before it is
                // cached.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The CallSite(Lookup, String, MethodType) shape expected of a bootstrap method.
     */
    private static MethodType callStringType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * The (int, long)String shape shared by the stringSite methods and the constant target
     * installed by getString.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Same linking as stringSite0 in cell 2; it gives the message prefix for a label that does not
     * match.
     */
    private static String stringSite1(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 3; it gives the regex whose matches sendAlert deletes.
     */
    private static String stringSite2(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 4; it gives the replacement text that sendAlert inserts.
     */
    private static String stringSite3(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 5; it gives the argument for setSlot.
     */
    private static String stringSite4(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 6; it gives the prefix placed before the username.
     */
    private static String stringSite5(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 7; it gives the argument for setName.
     */
    private static String stringSite6(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 8; it gives the IOException text after which no warning is logged.
     */
    private static String stringSite7(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 9; it gives the text before the IOException message in the warning.
     */
    private static String stringSite8(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 10; it gives the text between that message and the target.
     */
    private static String stringSite9(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 11; it gives the text before the IllegalArgumentException message.
     */
    private static String stringSite10(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 12; it gives the text between that message and the target.
     */
    private static String stringSite11(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 13; it gives the prefix of the generic failure warning.
     */
    private static String stringSite12(final int arg1, final long arg2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(getCallSiteHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(arg1, arg2);
        }
        catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 14 caches the handle of getString, which is bound into each new call site by
     * callString.
     */
    private static MethodHandle getStringHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, MethodHandles.lookup().findStatic(FlagAlertSender.class, "", stringStringType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(14, null, CallSiteLinker.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches getString's parameters: lookup, call site, name and collected arguments.
     */
    private static MethodType stringStringType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    /**
     * Throws t as it is and declares an unchecked return type, so callers can write "throw
     * rethrow(t)" for checked throwables.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T)t;
    }

    // Lazily links and caches the call sites and method handles, keeping any linkage failure.
    private static final class CallSiteLinker
    {
        /**
         * Fifteen cells: 0 and 2–13 hold call sites, while 1 and 14 hold method handles.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells;
        final Object value;
        final LinkageError error;
        
        /**
         * Invokes a bootstrap-style handle whose first parameter is a Lookup and passes the result
         * through an identity handle for the class in array[2]; other shapes throw
         * BootstrapMethodError.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static CallSiteLinker keep(final int n, final Object o, final LinkageError error) {
            // Only the first writer for a cell wins; a racing thread gets back the value already
            // stored, so all callers share one call site or one error.
            CallSiteLinker.cells.compareAndSet(n, null, new CallSiteLinker(o, error));
            return CallSiteLinker.cells.get(n);
        }
        
        /**
         * Uses a LinkageError cause as it is; otherwise maps the exception type to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            LinkageError linkageError;
            if (ex.getCause() instanceof LinkageError) {
                linkageError = (LinkageError)ex.getCause();
            }
            else {
                linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }
                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }
                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                // The cause is the original exception, or that exception's own cause when it has
                // one.
                linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            }
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        /**
         * Invokes the bootstrap and requires a CallSite whose target type equals the MethodType in
         * array[2]; otherwise it throws ClassCastException or WrongMethodTypeException, each
         * wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Throws the stored linkage error on each call, so a failed link fails the same way every
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteLinker>(15);
        }
    }
}

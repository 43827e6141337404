/*
 * Reads typed settings from the plugin's Bukkit configuration below a dotted path prefix. Strings
 * and string lists get placeholder tokens replaced with values from an optional parent holder,
 * then have their color codes translated. On servers newer than 1.15.2, each match of a compiled
 * pattern is first rewritten by a static method found through reflection. The tokens, the pattern
 * and the reflected class and method names come from an encrypted string table that is decrypted
 * with DES on first use and cached, and is reached through lazily linked MutableCallSites kept in
 * an array of cells. A static marker string, set to empty by the static initializer, gates
 * substitution and coloring: while it is null, strings pass through unchanged.
 */
package it.jalvedex.check;

import it.jalvedex.anticheat.EncryptedStringHolder;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.VersionComparison;

import it.jalvedex.lpx.api.LPXPlugin;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

/***
 * A section of the plugin's config, read below a path prefix
 */
public abstract class ConfigSection {
    /**
     * Static, so one marker is shared by every section; setMarker on any instance changes
     * behaviour for all of them.
     */
    private static String flags;

    protected final LPXPlugin plugin;
    /**
     * Dotted path prepended to every key, so prefix "checks.speed" and key "enabled" read
     * "checks.speed.enabled".
     */
    protected final String prefix;
    /**
     * Not final because register may replace it after construction; when null, no placeholder is
     * replaced.
     */
    private @Nullable EncryptedStringHolder parent;

    public ConfigSection(LPXPlugin plugin, String path, @Nullable EncryptedStringHolder parent) {
        this.plugin = plugin;
        this.prefix = path;
        this.parent = parent;
    }

    /***
     * Sets the parent whose values are put into the messages
     * @param parent the parent, or null for none
     */
    public void register(@Nullable EncryptedStringHolder parent) {
        this.parent = parent;
    }

    /**
     * The argument array is ignored; the plugin's configuration is fetched again on every read
     * instead of being held by the section.
     */
    public FileConfiguration getConfig(Object[] args) {
        return plugin.getConfig();
    }

    protected String readString(Object[] args) {
        // Unmasks the caller's long with the seed and re-masks it with a per-call constant before
        // passing it on. Each callee unmasks with the same seed, so these constants decide which
        // table entry and key are reached further down.
        long L = (long)args[0] ^ 120483584738920L;
        String key = (String)args[1];
        // getString yields null for a missing path, and replacePlaceholders has its own branch for
        // that case.
        return this.replacePlaceholders(new Object[]{0x24468340db66L ^ L, getConfig(new Object[0]).getString(this.prefix + "." + key)});
    }

    /**
     * Reads without a default, so Bukkit answers false for a missing path.
     */
    protected boolean readBoolean(Object[] args) {
        String key = (String)args[0];
        return getConfig(new Object[0]).getBoolean(this.prefix + "." + key);
    }

    /**
     * Unlike readBoolean, the second argument is returned when the path is absent.
     */
    protected boolean isEnabledFlag(Object[] args) {
        String key = (String)args[0];
        boolean defaultVal = (boolean)args[1];

        return getConfig(new Object[0]).getBoolean(this.prefix + "." + key, defaultVal);
    }

    /**
     * Reads a long below the prefix, falling back to the given default when the path is missing.
     */
    protected long decryptEntryValue(Object[] args) {
        String key = (String)args[0];
        long defaultVal = (long)args[1];

        return getConfig(new Object[0]).getLong(this.prefix + "." + key, defaultVal);
    }

    /**
     * Reads without a default, so a missing path gives 0.
     */
    protected int readInt(Object[] args) {
        String key = (String)args[0];
        return getConfig(new Object[0]).getInt(this.prefix + "." + key);
    }

    /**
     * Elements are replaced in place in the list the configuration returned, and that same list
     * object is returned.
     */
    protected List getStringList(Object[] args) {
        String key = (String)args[1];
        long L = (long)args[0] ^ 120483584738920L;
        List<String> list = getConfig(new Object[0]).getStringList(this.prefix + "." + key);

        for (int i = 0; i < list.size(); i++) {
            // A negative unmasked key skips replacement for that element, leaving it as read.
            if (L >= 0L) {
                // Rechecked on each pass, so clearing the marker stops substitution before the
                // next element is touched.
                if (getMarker() == null) {
                    return list;
                }
                list.set(i, this.replacePlaceholders(new Object[]{0x1852ca66f380L ^ L, list.get(i)}));
            }
        }

        return list;
    }

    /**
     * Takes a masked key and the raw string, replaces the parent's tokens, then hands the result
     * to colorize with a freshly masked key.
     */
    private String replacePlaceholders(Object[] args) {
        long L = (long)args[0] ^ 120483584738920L;
        String s = (String)args[1];
        // Without a marker the value is returned untouched: no tokens are replaced and no colors
        // are translated.
        if (getMarker() == null) {
            return s;
        }
        if (s != null) {
            // With no parent only color translation runs, and the raw tokens stay in the text.
            if (parent != null) {
                s = s.replace(stringSite1(26067, 0x41de47e0861f71f6L ^ L), parent.getPrefix(new Object[0]));
                s = s.replace(stringSite2(5688, 0x21dcdf9110d20218L ^ L), parent.getModuleName(new Object[0]));
                // The auth token is only substituted when the parent returns a non-null value for
                // it; the prefix and module name are substituted unconditionally.
                if (parent.getAuthToken(new Object[0]) != null) {
                    s = s.replace(stringSite3(19051, 0x12dd518ea965de49L ^ L), parent.getAuthToken(new Object[0]));
                }
            }
        } else {
            // For a missing value the section's prefix is joined to itself with a dot, so prefix
            // "checks" gives "checks.checks".
            return this.prefix + "." + prefix;
        }
        return colorize(new Object[]{s, 0x265d677faedaL ^ L});
    }

    /**
     * Arguments are ordered string first and key second, the reverse of the other private helpers.
     */
    private String colorize(Object[] args) {
        String s = (String)args[0];
        long L = (long)args[1] ^ 120483584738920L;

        String currentFlags = getMarker();
        // Newer than 1.15.2 means 1.16 or later, where hex colors exist; this decides whether
        // pattern matches are rewritten.
        boolean hasHex = PacketEvents.getAPI().getServerManager().getVersion().is(VersionComparison.NEWER_THAN, ServerVersion.V_1_15_2);

        if (currentFlags == null) {
            // without flags the version result itself is used as the color code character
            return ChatColor.translateAlternateColorCodes((char) (hasHex ? 1 : 0), s);
        }

        // On older servers the pattern is never applied and only the final translation runs.
        if (hasHex) {
            Matcher matcher = placeholderPattern.matcher(s);
            while (matcher.find()) {
                // The exact matched text is taken so that String.replace swaps every copy of it in
                // the string, not only this occurrence.
                String color = s.substring(matcher.start(), matcher.end());
                if (L >= 0L) {
                    String temp;
                    try {
                        // Loads a class and a static one-String-argument method whose names come
                        // from the string table, calls it with the match, and concatenates with ""
                        // to turn the result into a String.
                        temp = s.replace(
                                color,
                                Class.forName(stringSite5(26517, 0x46645af58170db06L ^ L)).getMethod(
                                        stringSite4(21635, 0xbfd76f7c4f8e812L ^ L),
                                        String.class
                                ).invoke(
                                        null,
                                        color
                                ) + ""
                        );
                    } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
                        e.printStackTrace();
                        // On any reflective failure the trace is printed and the string as it
                        // stands, partly rewritten or not, gets only the plain translation, with
                        // the code character taken from the int table.
                        return ChatColor.translateAlternateColorCodes((char) intSite0(22830, 0x6deee768e2d8de2cL ^ L), s);
                    }
                    s = temp;
                }
                // The string has changed, so a new matcher is built and scanning starts again from
                // the beginning.
                matcher = placeholderPattern.matcher(s);
                if (getMarker() == null) break;
            }
        }

        // The alternate color code character comes from the int table rather than a literal.
        return ChatColor.translateAlternateColorCodes((char) intSite1(30479, 0x20cfec21980f00cL ^ L), s);
    }

    /**
     * Assigned in the static initializer from the first string table entry, once that table is in
     * place.
     */
    private final static Pattern placeholderPattern;


    /**
     * Replaces the marker shared by every ConfigSection; a null value turns off placeholder and
     * color processing everywhere.
     */
    public static void setMarker(String flags) {
        ConfigSection.flags = flags;
    }

    public static String getMarker() {
        return flags;
    }

    /**
     * Table entries still under the second, per-call DES layer; the static initializer fills it
     * after removing the outer layer.
     */
    private static final String[] cipherStrings;
    /**
     * Lazily filled per slot by decryptString; a null entry means the slot has not been decrypted
     * yet.
     */
    private static final String[] decodedStrings;
    /**
     * The same value appears as a literal in the instance methods' XORs, and the two must stay
     * equal for the masked keys to unmask correctly.
     */
    private static final long seed = 120483584738920L;
    /**
     * Maps a thread id to that thread's Cipher, key factory and IV, because a Cipher holds state
     * between init and doFinal.
     */
    private static final Map cipherCache;

    /**
     * Returns its argument unchanged.
     */
    private static Exception passThrough(Exception e){
        return e;
    }

    /**
     * The unchecked cast is erased, so any Throwable, including a checked one, leaves without
     * being declared. The RuntimeException return type lets callers write "throw sneakyThrow(t)"
     * to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into UTF-16 chars. The output buffer is
     * sized to the byte count, which is always enough because each char uses at least one byte.
     */
    private static String decodeUtf8Bytes(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int count = 0;
        int i = 0;
        int length = bytes.length;
        while (i < length) {
            int b = 0xFF & bytes[i];
            // Bytes below 192 are copied as chars, including continuation bytes 0x80 to 0xBF that
            // turn up alone.
            if (b < 192) {
                chars[count++] = (char) b;
            } else if (b < 224) {
                chars[count++] = (char) (((b & 0x1F) << 6) | (0x3F & bytes[++i]));
            } else if (i < length - 2) {
                chars[count++] = (char) (((b & 0xF) << 12) | ((0x3F & bytes[++i]) << 6) | (0x3F & bytes[++i]));
            }
            // Advances past the lead byte; the continuation bytes were already consumed by the
            // pre-increments above.
            ++i;
        }
        return new String(chars, 0, count);
    }

    // Decrypts and caches the string table entry picked by the index and key
    private static String decryptString(int index, long key) {
        try {
            // The slot mixes the index with the low 15 bits of the key and a constant, e.g. index
            // 0x3311 with those key bits all zero gives slot 0x3311 ^ 0x3313 = 2.
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x3313;
            if (decodedStrings[slot] == null) {
                Object[] cached;
                try {
                    // Cipher objects are looked up per thread so that concurrent decryptions do
                    // not share one Cipher's state.
                    Long threadId = Thread.currentThread()
                            .getId();
                    cached = (Object[]) cipherCache.get(threadId);
                    if (cached == null) {
                        cached = new Object[3];
                        cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cached[1] = SecretKeyFactory.getInstance("DES");
                        // An all-zero IV, matching the one the static initializer uses.
                        cached[2] = new IvParameterSpec(new byte[8]);
                        cipherCache.put(threadId, cached);
                    }
                } catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                byte[] keyBytes = new byte[8];

                // Splits the key into eight big-endian bytes, so key 0x0102030405060708 gives 01
                // 02 … 08.
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(keySpec);
                ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
                // ISO-8859-1 maps each char 0 to 255 to exactly one byte, so the stored string
                // turns back into the original ciphertext bytes.
                byte[] encrypted = cipherStrings[slot].getBytes("ISO-8859-1");
                decodedStrings[slot] = decodeUtf8Bytes(((Cipher) cached[0]).doFinal(encrypted));
            }
            return decodedStrings[slot];
        } catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown as is through sneakyThrow.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Runs on the first call through a string call site: it decrypts the entry picked by the (int,
     * long) pair and returns it.
     */
    private static Object bootstrapString(
            MethodHandles.Lookup cScope,
            MutableCallSite methodCallSite,
            String methodName,
            Object[] methodParams
    ) {
        String S = decryptString(((Integer) methodParams[0]).intValue(), ((Long) methodParams[1]).longValue());
        // Rebinds the call site to a constant that ignores both arguments, so later calls return
        // the cached string without decrypting again.
        methodCallSite.setTarget(
                MethodHandles.dropArguments(
                        MethodHandles.constant(String.class, S),
                        0,
                        new Class[]{int.class, long.class}
                )
        );
        return S;
    }

    /**
     * Builds a MutableCallSite of the requested type whose first target collects the call's
     * arguments into an Object[] and forwards them, together with the lookup, the site and the
     * name, to a handle whose type matches bootstrapString.
     */
    private static CallSite bootstrapStringSite(
            MethodHandles.Lookup cScope,
            String methodName,
            MethodType cmdType
    ) {
        MutableCallSite methodCallSite = new MutableCallSite(cmdType);
        try {
            // explicitCastArguments adapts the collector's Object return to the site's declared
            // type, such as String(int, long), so invokeExact on the site type-checks.
            methodCallSite.setTarget(
                    MethodHandles.explicitCastArguments(
                            MethodHandles.insertArguments(
                                    stringConstantHandle().asCollector(
                                            Object[].class,
                                            cmdType.parameterCount()
                                    ),
                                    0,
                                    cScope,
                                    methodCallSite,
                                    methodName
                            ),
                            cmdType
                    )
            );
            return methodCallSite;
        } catch (Exception exception) {
            // A failure is reported with the name and type so the bad link can be identified.
            throw new RuntimeException("" + " : " + methodName + " : " + cmdType.toString(), exception);
        }
    }

    /**
     * Two-entry tables for the int constants: 64-bit keys, results decrypted lazily, and
     * per-thread unpadded DES ciphers.
     */
    private static final long[] intKeys;
    private static final Integer[] decodedInts;
    private static final Map noPadCipherCache;

    // Decrypts and caches the int table entry picked by the index and key
    private static int decryptInt(int index, long key) {
                // Same slot scheme as decryptString with a different constant, e.g. index 0x883
                // with the low 15 key bits zero gives slot 1.
                int slot = index ^ (int) (key & 0x7fffL) ^ 0x882;
                if (decodedInts[slot] == null) {
                    byte[] keyBytes = {};
                    long intKey = intKeys[slot];
                    byte[] encrypted = {};
                    // As with strings, each thread gets its own unpadded Cipher and key factory,
                    // keyed by thread id.
                    Long threadId = Thread.currentThread().getId();
                    Object[] cached = (Object[]) noPadCipherCache.get(threadId);
                    byte[] decrypted;

                    try {
                        if (cached == null) {
                            cached = new Object[3];
                            cached[0] = Cipher.getInstance("DES/CBC/NoPadding");
                            cached[1] = SecretKeyFactory.getInstance("DES");
                            cached[2] = new IvParameterSpec(new byte[8]);
                            noPadCipherCache.put(threadId, cached);
                        }
                        DESKeySpec keySpec = new DESKeySpec(keyBytes);
                        SecretKey secretKey = ((SecretKeyFactory)cached[1]).generateSecret(keySpec);
                        Cipher cipher = (Cipher)cached[0];
                        cipher.init(2, secretKey, (IvParameterSpec)cached[2]);
                        decrypted = cipher.doFinal(encrypted);
                    }
                    catch (Exception exception) {
                        throw new RuntimeException("", exception);
                    }
                    // Only bytes 4 to 7 of the decrypted block are used, read big-endian, so 00 00
                    // 01 2C gives 300.
                    int value = (decrypted[4] & 0xFF) << 24 | (decrypted[5] & 0xFF) << 16 | (decrypted[6] & 0xFF) << 8 | decrypted[7] & 0xFF;
                    decodedInts[slot] = value;
                }
                return decodedInts[slot];

    }

    /**
     * Int counterpart of bootstrapString: it decrypts once, then pins the site to a constant int
     * that ignores the (int, long) arguments.
     */
    private static int bootstrapInt(
            MethodHandles.Lookup cScope,
            MutableCallSite methodCallSite,
            String methodName,
            Object[] methodParams
    ) {
        int value = decryptInt(((Integer) methodParams[0]).intValue(), ((Long) methodParams[1]).longValue());
        methodCallSite.setTarget(
                MethodHandles.dropArguments(
                        MethodHandles.constant(Integer.TYPE, value),
                        0,
                        Integer.TYPE,
                        Long.TYPE
                )
        );
        return value;
    }

    /**
     * Same wiring as bootstrapStringSite, but forwards to the handle from intConstantHandle, whose
     * return type is int.
     */
    private static CallSite bootstrapIntSite(
            MethodHandles.Lookup cScope,
            String methodName,
            MethodType cmdType
    ) {
        MutableCallSite methodCallSite = new MutableCallSite(cmdType);
        try {
            methodCallSite.setTarget(
                    MethodHandles.explicitCastArguments(
                            MethodHandles.insertArguments(
                                    intConstantHandle().asCollector(
                                            Object[].class,
                                            cmdType.parameterCount()
                                    ),
                                    0,
                                    cScope,
                                    methodCallSite,
                                    methodName
                            ),
                            cmdType
                    )
            );
            return methodCallSite;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + methodName + " : " + cmdType.toString(), exception);
        }
    }

    /**
     * A write-once holder for a linked object or the LinkageError that linking produced. Cells are
     * indexed 0 to 11, one for each site and handle helper below.
     */
    private static final class CallSiteCell {
        /**
         * Sized 12 to match the highest cell index in use, 11.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray(12);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object object, LinkageError linkageError) {
            // compareAndSet from null means the first thread to link a cell wins. A thread that
            // loses the race gets the winner's cell back, so every caller sees the same object.
            cells.compareAndSet(cell, null, new CallSiteCell(object, linkageError));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored linking failure on every call, so a site that failed once keeps
         * failing the same way without linking again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls a bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals the requested type in arguments[2]; a mismatch throws
         * WrongMethodTypeException.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object e = methodHandle.invokeWithArguments(arguments);
                if (!(e instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)e).getTarget().type().equals(arguments[2])) {
                    return e;
                }
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                // Checked throwables and runtime exceptions, including the ClassCastException and
                // WrongMethodTypeException above, are wrapped in BootstrapMethodError, while
                // Errors pass through unchanged.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                // The handle must take at least two parameters, the first of them a Lookup, as a
                // bootstrap method does.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result passes through an identity handle for the class in arguments[2], so a
                // value of the wrong type fails there.
                return MethodHandles.identity((Class)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError: a cause that is already a
         * LinkageError is returned as is, otherwise IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // Chains the underlying cause when there is one, else the reflective exception itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Same erasure trick as sneakyThrow, so the throwable caught by a site helper is rethrown
         * unwrapped.
         */
        static <E extends Throwable> RuntimeException pass(Throwable throwable) throws E {
            throw (E) throwable;
        }
    }

    /**
     * Cell 0: links a String(int, long) site on first use through the bootstrap handle in cell 1,
     * then calls it with the index and key.
     */
    private static String stringSite0(int method, long key) {
        try {
            CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(0);
            if (callSite == null) {
                try {
                    callSite = CallSiteCell.keep(0, CallSiteCell.site(stringSiteHandle(), new Object[]{MethodHandles.lookup(), "", decryptedStringType()}), null);
                }
                catch (LinkageError linkageError) {
                    callSite = CallSiteCell.keep(0, null, linkageError);
                }
            }
            // The cast and the int and long argument types make the call shape exactly String(int,
            // long), which invokeExact requires.
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(method, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Cell 1: resolves, once, a static method of this class with the (Lookup, String, MethodType)
     * to CallSite signature; the same lookup in intSiteHandle is cached separately in cell 8.
     */
    private static MethodHandle stringSiteHandle() {
        CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(1);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ConfigSection.class, "", siteBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSite = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSite = CallSiteCell.keep(1, null, linkageError);
            }
        }
        // Either the resolved handle or the rethrown failure that was cached when resolution
        // failed.
        return (MethodHandle) callSite.get();
    }

    /**
     * Lookup, name and type to CallSite is the shape the JVM uses for invokedynamic bootstrap
     * methods.
     */
    private static MethodType siteBootstrapType() {
        Class[] clsArr = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, clsArr);
    }

    private static MethodType decryptedStringType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Same as stringSite0 but with its own cell, 2, and so its own call site; stringSite2 to
     * stringSite5 use cells 3 to 6 in the same way.
     */
    private static String stringSite1(int method, long key) {
        try {
            CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(2);
            if (callSite == null) {
                try {
                    callSite = CallSiteCell.keep(2, CallSiteCell.site(stringSiteHandle(), new Object[]{MethodHandles.lookup(), "", decryptedStringType()}), null);
                }
                catch (LinkageError linkageError) {
                    callSite = CallSiteCell.keep(2, null, linkageError);
                }
            }
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(method, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite2(int method, long key) {
        try {
            CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(3);
            if (callSite == null) {
                try {
                    callSite = CallSiteCell.keep(3, CallSiteCell.site(stringSiteHandle(), new Object[]{MethodHandles.lookup(), "", decryptedStringType()}), null);
                }
                catch (LinkageError linkageError) {
                    callSite = CallSiteCell.keep(3, null, linkageError);
                }
            }
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(method, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite3(int method, long key) {
        try {
            CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(4);
            if (callSite == null) {
                try {
                    callSite = CallSiteCell.keep(4, CallSiteCell.site(stringSiteHandle(), new Object[]{MethodHandles.lookup(), "", decryptedStringType()}), null);
                }
                catch (LinkageError linkageError) {
                    callSite = CallSiteCell.keep(4, null, linkageError);
                }
            }
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(method, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite4(int method, long key) {
        try {
            CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(5);
            if (callSite == null) {
                try {
                    callSite = CallSiteCell.keep(5, CallSiteCell.site(stringSiteHandle(), new Object[]{MethodHandles.lookup(), "", decryptedStringType()}), null);
                }
                catch (LinkageError linkageError) {
                    callSite = CallSiteCell.keep(5, null, linkageError);
                }
            }
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(method, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    private static String stringSite5(int method, long key) {
        try {
            CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(6);
            if (callSite == null) {
                try {
                    callSite = CallSiteCell.keep(6, CallSiteCell.site(stringSiteHandle(), new Object[]{MethodHandles.lookup(), "", decryptedStringType()}), null);
                }
                catch (LinkageError linkageError) {
                    callSite = CallSiteCell.keep(6, null, linkageError);
                }
            }
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(method, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Cell 7: int counterpart of the string sites, linked through the handle in cell 8 and invoked
     * as int(int, long).
     */
    private static int intSite0(int index, long key) {
        try {
            CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(7);
            if (callSite == null) {
                try {
                    callSite = CallSiteCell.keep(7, CallSiteCell.site(intSiteHandle(), new Object[]{MethodHandles.lookup(), "", decryptedIntType()}), null);
                }
                catch (LinkageError linkageError) {
                    callSite = CallSiteCell.keep(7, null, linkageError);
                }
            }
            return (int)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Cell 8: resolves the bootstrap handle for the int sites and caches it, or the failure, on
     * first call.
     */
    private static MethodHandle intSiteHandle() {
        CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(8);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(8, MethodHandles.lookup().findStatic(ConfigSection.class, "", siteBootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSite = CallSiteCell.keep(8, null, CallSiteCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSite = CallSiteCell.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType decryptedIntType() {
        return MethodType.methodType(Integer.TYPE, new Class[]{int.class, long.class});
    }

    /**
     * Same as intSite0 with cell 9, and so a separate call site.
     */
    private static int intSite1(int index, long key) {
        try {
            CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(9);
            if (callSite == null) {
                try {
                    callSite = CallSiteCell.keep(9, CallSiteCell.site(intSiteHandle(), new Object[]{MethodHandles.lookup(), "", decryptedIntType()}), null);
                }
                catch (LinkageError linkageError) {
                    callSite = CallSiteCell.keep(9, null, linkageError);
                }
            }
            return (int)((CallSite)callSite.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Cell 10: resolves a static method of this class with the (Lookup, MutableCallSite, String,
     * Object[]) to Object signature, the same shape as bootstrapString.
     */
    private static MethodHandle stringConstantHandle() {
        CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(10);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(10, MethodHandles.lookup().findStatic(ConfigSection.class, "", stringConstantType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSite = CallSiteCell.keep(10, null, CallSiteCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSite = CallSiteCell.keep(10, null, linkageError);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType stringConstantType() {
        Class[] clsArr = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, clsArr);
    }

    /**
     * Cell 11: like stringConstantHandle, but the signature returns int, the same shape as
     * bootstrapInt.
     */
    private static MethodHandle intConstantHandle() {
        CallSiteCell callSite = (CallSiteCell)CallSiteCell.cells.get(11);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(11, MethodHandles.lookup().findStatic(ConfigSection.class, "", intConstantType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSite = CallSiteCell.keep(11, null, CallSiteCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSite = CallSiteCell.keep(11, null, linkageError);
            }
        }
        return (MethodHandle) callSite.get();
    }

    private static MethodType intConstantType() {
        Class[] clsArr = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Integer.TYPE, clsArr);
    }

    // Builds the encrypted string and int tables and the hex color pattern
    static {
        try {
            // The outer DES key is the seed XORed with a constant; the same derived value later
            // masks the key used to fetch the pattern.
            long key = seed ^ 0x7eaf42b5ce02L;
            cipherCache = new HashMap(13);
            // Starts with an empty, non-null marker, so placeholder and color processing are on by
            // default.
            setMarker("");
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Decrypts the outer layer of the string table with an all-zero IV; each stored entry
            // is still encrypted under its own key for decryptString.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table holds six entries; any chunk past the sixth would overflow the array.
            String[] strings = new String[6];
            int count = 0;
            // each blob is a run of chunks, every chunk after the first led by its length
            for (String blob : new String[]{"", ""}) {
                int length = blob.length();
                // A space is char 32, so the first chunk is 32 characters long. For example, chunk
                // two starts at index 33, after its length char at index 32.
                char chunk = ' ';
                int offset = -1;
                while (true) {
                    offset++;
                    String part = blob.substring(offset, offset + chunk);
                    // Interned like literals, so equal decoded entries share one String instance.
                    strings[count++] = decodeUtf8Bytes(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    if ((offset += chunk) >= length) {
                        break;
                    }
                    chunk = blob.charAt(offset);
                }
            }
            // cipherStrings, decodedStrings and cipherCache must all be assigned before
            // stringSite0 runs below, since decryptString reads all three.
            cipherStrings = strings;
            decodedStrings = new String[6];
            noPadCipherCache = new HashMap(13);
            Cipher noPadCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory noPadKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] noPadKeyBytes = new byte[8];
            noPadKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                noPadKeyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            noPadCipher.init(2, noPadKeyFactory.generateSecret(new DESKeySpec(noPadKeyBytes)), new IvParameterSpec(new byte[8]));
            long[] keys = new long[2];
            int keyCount = 0;
            String keyBlob = "";
            int keyBlobLength = keyBlob.length();
            int end = 0;
            // A do-while, so at least one 8-character block is read before the length check; each
            // block makes one 64-bit key.
            do {
                int start = end;
                end += 8;
                byte[] bytes = keyBlob.substring(start, end).getBytes("ISO-8859-1");
                int slot = keyCount++;
                // Packs eight bytes big-endian into a long, e.g. 00 … 00 01 00 gives 256.
                long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] decrypted = noPadCipher.doFinal(new byte[]{});
                // The decrypted block is assembled the same big-endian way into the key kept for
                // this slot.
                keys[slot] = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                        | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                        | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
            } while (end < keyBlobLength);
            intKeys = keys;
            decodedInts = new Integer[2];
            // Compiled last, because fetching its source goes through stringSite0 and needs the
            // string table and caches built above.
            placeholderPattern = Pattern.compile(stringSite0(21673, 0x1e629893290afd4L ^ key));
        } catch (Throwable thrown) {
            // Any failure here escapes class initialization unwrapped, and the JVM reports it as
            // ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

}

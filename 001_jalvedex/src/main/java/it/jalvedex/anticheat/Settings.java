/*
 * Builds a configuration section whose constructor reads a boolean flag, a label, a path and a
 * string list through the inherited ConfigSection readers, with each key name produced by a
 * DES-encrypted string table. The static initializer derives a key from salt, decrypts the packed
 * table into strings, then resolves title. Later lookups go through resolveStringN, which links
 * one call site per method on first use. That site decrypts the requested entry through
 * system$string and caches it in cache. The site then rebinds itself to a constant, so later calls
 * skip decryption. Class initialization must finish before any constructor runs, because the
 * constructor depends on strings and salt.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.ConfigSection;
import it.jalvedex.lpx.api.LPXPlugin;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Settings extends ConfigSection {
    /**
     * Resolved once, at the end of static initialization, through call-site slot 0.
     */
    private static final String title;

    private final boolean enabled;
    private final String label;
    private final String path;
    private final List<String> items;

    /**
     * XORed with each constructor handle and with per-call constants to form the 64-bit values
     * that become DES keys.
     */
    private static final long salt;
    private static final String[] strings;
    /**
     * Parallel to strings: slot k holds the decrypted text of strings[k] once system$string has
     * produced it, and stays null until then.
     */
    private static final String[] cache;
    /**
     * Maps a thread id to an Object[3] of Cipher, SecretKeyFactory and IV spec, so each thread
     * reuses its own cipher objects instead of creating new ones per lookup.
     */
    private static final Map ciphersByThread;

    static {
        try {
            salt = 92270027676465L;
            ciphersByThread = new HashMap(13);
            long key = salt ^ 0x3da03855896fL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Spreads the long over eight bytes, most significant first: for example,
            // 0x0102030405060708L gives bytes 01, 02, …, 08, as DESKeySpec expects.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decoded = new String[6];
            int count = 0;
            String packed = "";
            int length = "".length();
            // The first chunk is 16 characters; after each chunk, the character at the next
            // position gives the following chunk's length.
            char chunkLength = '\u0010';
            int pos = -1;
            // Decrypts the length-prefixed chunks of the packed string table
            outer:
            while (true) {
                pos++;
                String chunk = packed.substring(pos, pos + chunkLength);
                int pass = -1;
                // Runs in two passes: pass -1 drains the first packed segment, then pass 0 drains
                // the second, both appending to decoded in order.
                while (true) {
                    String value = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (pass) {
                        case 0:
                            decoded[count++] = value;
                            if ((pos += chunkLength) < length) {
                                chunkLength = packed.charAt(pos);
                                break;
                            }
                            // strings and cache must be assigned before title is resolved, because
                            // resolveString0 ends in system$string, which indexes both arrays.
                            strings = decoded;
                            cache = new String[6];
                            title = resolveString0(18052, 0x7ba53bad1f1f1183L ^ key);
                            break outer;
                        default:
                            decoded[count++] = value;
                            if ((pos += chunkLength) < length) {
                                chunkLength = packed.charAt(pos);
                                continue outer;
                            }
                            // The first segment is exhausted, so the state is reset for the second
                            // segment, and control falls through to read its first chunk with pass
                            // set to 0.
                            packed = "";
                            length = "".length();
                            chunkLength = '\u0010';
                            pos = -1;
                            break;
                    }
                    pos++;
                    chunk = packed.substring(pos, pos + chunkLength);
                    pass = 0;
                }
            }
        }
        catch(Throwable t) {throw system$throw(t);}
    }

    /**
     * handle is mixed with salt, and every name lookup and key below is derived from it, so the
     * caller must pass the value that matches the encrypted table.
     */
    public Settings(long handle, EncryptedStringHolder __strings, LPXPlugin lpxPlugin) {
        // The salt XOR is written inline here because no statement may precede the super call; the
        // next line then repeats it for the rest of the body.
        super(lpxPlugin, resolveString1(15905, 0x6d92a91e67c59700L ^ (salt ^ handle)), __strings);
        handle = salt ^ handle;
        long listKey = handle ^ 0x33fac26015abL;
        long labelKey = handle ^ 0x7691383acf1aL;
        java.lang.String parent = resolveString2(14407, 0x66efb4e4ae839164L ^ handle);
        // Each reader receives its arguments packed into an Object array, for example a derived
        // key and a decrypted name.
        this.enabled = readBoolean(new Object[]{parent});
        java.lang.String name2 = resolveString3(23429, 0x3ded2829001372a7L ^ handle);
        this.label = readString(new Object[]{labelKey, name2});
        // The path is read directly from the underlying config under the inherited prefix plus a
        // decrypted suffix, bypassing the typed readers.
        this.path = getConfig(new Object[0]).getString(prefix + resolveString4(7573, 0x5759ba23995834b1L ^ handle));
        java.lang.String name = resolveString5(21859, 0x2da546ea1879fc43L ^ handle);
        this.items = getStringList(new Object[]{listKey, name});
    }

    /**
     * This getter and the three after it return the values fixed at construction and ignore the
     * array argument.
     */
    public boolean isEnabled(Object[] vals) {
        return this.enabled;
    }

    public String getLabel(Object[] vals) {
        return this.label;
    }

    public String getPath(Object[] vals) {
        return this.path;
    }

    public List getItems(Object[] vals) {
        return this.items;
    }


    /**
     * Hand-rolled UTF-8 decoder covering one-, two- and three-byte sequences; the output can only
     * be shorter than the input, so count chars always suffice.
     */
    private static String decodeUtf8(byte[] utf8data) {
        int count = utf8data.length;
        char[] out = new char[count];
        int outLen = 0;
        for (int i = 0; i < count; ++i) {
            int c;
            // Lead bytes below 0xC0 are copied through as a single char, including stray
            // continuation bytes.
            if ((c = 0xFF & utf8data[i]) < 192) {
                out[outLen++] = (char) c;
                continue;
            }
            if (c < 224) {
                // Two-byte form: for example, bytes C3 A9 give (0x03 << 6) | 0x29 = 0xE9, "é".
                out[outLen++] = (char) ((char) ((char) (c & 0x1F) << 6) | (char) (utf8data[++i] & 0x3F));
                continue;
            }
            // A three-byte lead with fewer than two bytes after it is dropped rather than read
            // past the end.
            if (i >= count - 2) continue;
            out[outLen++] = (char) ((char) ((char) (c & 0xF) << 12) | (char) (utf8data[++i] & 0x3F) << 6 | (char) (utf8data[++i] & 0x3F));
        }
        return new String(out, 0, outLen);
    }
    /**
     * Decrypts table entry k at most once and returns the cached text on every later call with the
     * same k.
     */
    private static String system$string(int index, long key) {
        try {
            // The slot comes from index, the low 15 bits of key and a fixed mask, so one index
            // maps to different slots under different keys; if index ^ 17756 equals key & 0x7FFF,
            // k is 0.
            int k = index ^ (int) (key & 0x7FFFL) ^ 17756;
            if (cache[k] == null) {
                Object[] data;
                try {
                    long threadId = Thread.currentThread().getId();
                    data = (Object[]) ciphersByThread.get(threadId);
                    // On a thread's first lookup, its cipher objects are created and stored.
                    if (data == null) {
                        data = new Object[3];
                        data[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        data[1] = SecretKeyFactory.getInstance("DES");
                        data[2] = new IvParameterSpec(new byte[8]);
                        ciphersByThread.put(threadId, data);
                    }
                }
                catch(Exception e) {throw new RuntimeException("", e);}

                // The key bytes are derived the same way as in the static initializer, but from
                // the per-call key, so each entry can use its own DES key.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secret = ((SecretKeyFactory) data[1]).generateSecret(keySpec);
                ((Cipher) data[0]).init(2, secret, (IvParameterSpec) data[2]);

                byte[] bb = strings[k].getBytes("ISO-8859-1");
                // cache[k] is set only after a successful doFinal, so a failed decryption leaves
                // the slot null and is retried on the next call.
                cache[k] = decodeUtf8(((Cipher) data[0]).doFinal(bb));
            }
            return cache[k];
        }
        catch(Throwable t) {throw system$throw(t);}
    }

    /**
     * Throws any Throwable without declaring it: the cast to the type variable T is erased, so
     * checked exceptions pass out unchanged.
     */
    private static <T extends Throwable> RuntimeException system$throw(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Runs on a call site's first invocation: data holds the (int, long) arguments, which are
     * turned into the string.
     */
    private static Object system$dispatch(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] data) {
        String currValue = system$string(((Integer)data[0]).intValue(), ((Long)data[1]).longValue());
        // Rebinds the site to a constant that drops the int and long arguments, so later calls
        // return currValue without touching system$string.
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, currValue), 0, new Class[]{int.class, long.class}));
        return currValue;
    }
    /**
     * Creates a mutable call site whose first target routes into the dispatcher.
     */
    private static java.lang.invoke.CallSite system$handleCall(MethodHandles.Lookup lookup, String id, MethodType type) {
        MutableCallSite mutableCallSite = new MutableCallSite(type);
        try {
            // Packs the call's arguments into an Object[] and prepends lookup, the site and id,
            // matching the four-parameter shape of system$dispatch.
            MethodHandle start = MethodHandles.insertArguments(system$gluer().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, mutableCallSite, id});
            // explicitCastArguments narrows the dispatcher's Object result to the site's declared
            // return type.
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(start, type));
            return mutableCallSite;
        }
        catch(Exception e) {throw new RuntimeException("" + "" + id + "" + type.toString(), e);}
    }

    /**
     * One-shot memo for a linked value or its linkage error, so a failed link keeps failing the
     * same way.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        Linkage(Object a, LinkageError b) { value = a; error = b; }
        /**
         * Slot 0 and slots 2–6 hold the call sites of resolveString0–5, slot 1 holds the bootstrap
         * handle, and slot 7 holds the dispatch handle.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(8);
        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win; racing threads all read back that same
            // stored Linkage.
            cells.compareAndSet(slot, (Object) null, new Linkage(value, error));
            return (Linkage) cells.get(slot);
        }
        Object get() { if (error != null) throw error; return value; }
        /**
         * Maps a reflective exception to the matching LinkageError subtype, preferring the
         * exception's own cause both as the error and as its cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if(e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError ee = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) ee = new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException) ee = new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException) ee = new NoSuchFieldError(e.getMessage());
            ee.initCause((e.getCause() == null) ? e : e.getCause());
            return ee;
        }
        static<T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
        static Object site(MethodHandle m, Object... args) {
            try {
                Object site = m.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // Rejects a site whose target type differs from the requested MethodType in
                // args[2].
                if (!((java.lang.invoke.CallSite)site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch(Error e) { throw e; }
             catch(Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Requires a bootstrap handle whose first parameter is a Lookup and casts the bootstrap
         * result to the class given in args[2].
         */
        static Object constant(MethodHandle m, Object... args) {
            try {
                if (m.type().parameterCount() < 2 || m.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(m.invokeWithArguments(args));
            } catch(Error e) { throw e; }
             catch(Throwable t) { throw new BootstrapMethodError(t); }
        }
    }
    /**
     * Links a call site into cell 0 on first use and invokes its current target with the exact
     * (int, long) → String signature that invokeExact demands.
     */
    private static String resolveString0(int slot, long salt) { 
        Linkage link = (Linkage) Linkage.cells.get(0);
        if (link == null) try {
            link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
        } catch (LinkageError e) { link = Linkage.keep(0, null, e); }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(slot, salt); } catch (Throwable t) { throw Linkage.pass(t);
        }
    }
    /**
     * Looks up a static method of this class with the bootstrap signature (Lookup, String,
     * MethodType) → CallSite, the shape of system$handleCall, and caches it in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link = (Linkage) Linkage.cells.get(1);
        if (link == null) try {
            link = Linkage.keep(1, MethodHandles.lookup().findStatic(Settings.class, "", bootstrapType()), null);
        } catch (ReflectiveOperationException e) { link = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError x) { link = Linkage.keep(1, null, x); }
        return (MethodHandle) link.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class
        });
    }
    private static MethodType stringIntLongType() {
        return java.lang.invoke.MethodType.methodType(String.class, int.class, long.class);
    }
    /**
     * Same linking pattern as resolveString0, but in cell 2, so each resolver has its own call
     * site and its own constant after first use.
     */
    private static String resolveString1(int slot, long salt) { 
        Linkage link = (Linkage) Linkage.cells.get(2);
        if (link == null) try {
            link = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
        } catch (LinkageError e) { link = Linkage.keep(2, null, e); }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(slot, salt); } catch (Throwable t) { throw Linkage.pass(t);
        }
    }
    private static String resolveString2(int slot, long salt) { 
        Linkage link = (Linkage) Linkage.cells.get(3);
        if (link == null) try {
            link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
        } catch (LinkageError e) { link = Linkage.keep(3, null, e); }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(slot, salt); } catch (Throwable t) { throw Linkage.pass(t);
        }
    }
    private static String resolveString3(int slot, long salt) { 
        Linkage link = (Linkage) Linkage.cells.get(4);
        if (link == null) try {
            link = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
        } catch (LinkageError e) { link = Linkage.keep(4, null, e); }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(slot, salt); } catch (Throwable t) { throw Linkage.pass(t);
        }
    }
    private static String resolveString4(int slot, long salt) { 
        Linkage link = (Linkage) Linkage.cells.get(5);
        if (link == null) try {
            link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
        } catch (LinkageError e) { link = Linkage.keep(5, null, e); }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(slot, salt); } catch (Throwable t) { throw Linkage.pass(t);
        }
    }
    private static String resolveString5(int slot, long salt) { 
        Linkage link = (Linkage) Linkage.cells.get(6);
        if (link == null) try {
            link = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
        } catch (LinkageError e) { link = Linkage.keep(6, null, e); }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(slot, salt); } catch (Throwable t) { throw Linkage.pass(t);
        }
    }
    /**
     * Caches in cell 7 a static method of this class whose signature matches system$dispatch, for
     * use as every call site's first target.
     */
    private static MethodHandle system$gluer() {
        Linkage link = (Linkage) Linkage.cells.get(7);
        if (link == null) try {
            link = Linkage.keep(7, MethodHandles.lookup().findStatic(Settings.class, "", bootstrapConstantType()), null);
        } catch (ReflectiveOperationException e) { link = Linkage.keep(7, null, Linkage.failure(e));
        } catch (LinkageError x) { link = Linkage.keep(7, null, x); }
        return (MethodHandle) link.get();
    }
    private static MethodType bootstrapConstantType() {
        return MethodType.methodType(Object.class, new Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, Object[].class
        });
    }

}

/*
 * Checks creative-inventory item packets by summing the characters in a string-list tag on the
 * item, and denies the packet when that sum is larger than a configured limit. loadOptions reads
 * the limit, and performCheck unpacks its arguments and hands them to checkCreativeItem. Each step
 * XORs a long key with a constant, and the result is passed on to ItemTagReader, handleViolation
 * or the string helpers. The config path part and the flag label come from decryptCallSite0/1.
 * Each of these links a call site once and caches it in CallSiteLinkage.cells; its target returns
 * text that decryptString decrypts with DES and caches per index.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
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

public class CreativeInventoryCheck2 extends AbstractCheck<WrapperPlayClientCreativeInventoryAction> {

    /**
     * Limit on the summed character count of the item's strings. It stays 0 until loadOptions
     * runs, so before that any tag with a non-empty string is flagged.
     */
    private int maxTagLength;

    public CreativeInventoryCheck2(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        // Derived from key2; XORing it again with the constants below gives the two path
        // arguments.
        long configKey = key2 ^ 0x50e7e26e0586L;
        // The config path is built from a long key and a decrypted string, and the int at that
        // path becomes the limit.
        this.maxTagLength = this.getConfig(new Object[0]).getInt(buildPath(new Object[]{configKey ^ 0x12b60861d41cL, decryptCallSite0(28414, 0x10a020a6266e2296L ^ configKey)}));
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long timestamp = (Long) args[1];
        Object packet = args[2];
        // checkCreativeItem XORs this with key2 again, so it works with timestamp ^ 0x27c4cdc64dbf
        // ^ key2.
        long checkKey = timestamp ^ 0x27c4cdc64dbfL;
        WrapperPlayClientCreativeInventoryAction event = (WrapperPlayClientCreativeInventoryAction) packet;
        return checkCreativeItem(new Object[]{player, checkKey, event});
    }

    public CheckResult checkCreativeItem(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long timestamp = (Long) args[1];
        WrapperPlayClientCreativeInventoryAction event = (WrapperPlayClientCreativeInventoryAction) args[2];
        timestamp = key2 ^ timestamp;
        // Both keys come from the same mixed value, so a change to key2 or to either constant
        // changes what ItemTagReader and handleViolation receive.
        long stringPath = timestamp ^ 0x47f2ca209ad5L;
        long flagPath = timestamp ^ 0x40e9665b2943L;

        ItemStack item = event.getItemStack();
        String[] blockedKeys = CreativeInventoryCheck4.getKeys();
        // A missing tag becomes null through orElse, and the check below treats that the same as
        // an empty list.
        NBTList<NBTString> blockedKeysTag = (NBTList<NBTString>) ItemTagReader.getStringListTag(new Object[]{item, stringPath}).orElse(null);

        // A null or empty list returns ALLOW without summing anything.
        if (blockedKeysTag != null && !blockedKeysTag.isEmpty()) {

            int totalLength = 0;

            // Sum the lengths of all string tags on the item
            for (NBTString nbtString : blockedKeysTag.getTags()) {
                String value = nbtString.getValue();
                // For example, the strings "ab" and "cde" give a total of 5.
                totalLength += value.length();
            }

            // The comparison is strict, so with a limit of 5 a total of 5 is allowed and a total
            // of 6 is denied.
            if (totalLength > this.maxTagLength) {

                // The flag pairs a decrypted label with the measured total, so the report shows
                // how long the tag was.
                FlagInfo[] flags = new FlagInfo[] { FlagInfo.of(decryptCallSite1(2423, 0x6fb1dc9583772941L ^ timestamp), totalLength) };
                // The violation is reported before DENY is returned, and it carries the derived
                // key, the packet and the flags.
                handleViolation(new Object[]{flagPath, event, flags});

                return CheckResult.DENY;
            }

            return CheckResult.ALLOW;
        }

        return CheckResult.ALLOW;

    }

    /**
     * Base value for every key derivation in this class, covering config lookup, the check path
     * and string decryption.
     */
    private static final long key2 = 41380107134334L;
    private static final String[] encryptedStrings;
    /**
     * Cache parallel to encryptedStrings; a slot stays null until its index is first decrypted.
     */
    private static final String[] decryptedStrings;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so each thread reuses its
     * own cipher objects.
     */
    private static final Map cipherCache = new HashMap(13);

    private static String decryptString(int index, long timestamp) {
        try {
            // Only the low 15 bits of the key affect the index: realIndex = index ^ (timestamp &
            // 32767) ^ 27793.
            int realIndex = index ^ (int)(timestamp & 32767L) ^ 27793;
            // Decryption runs once per index, and later calls return the cached string.
            if (decryptedStrings[realIndex] == null) {
                Object[] cipherInfo;
                try {
                    Long threadId = java.lang.Thread.currentThread().getId();
                    cipherInfo = (Object[])cipherCache.get(threadId);
                    if (cipherInfo == null) {
                        cipherInfo = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherCache.put(threadId, cipherInfo);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // Decrypt the string
                byte[] byteKey = new byte[8];
                // The key bytes are the long's bytes from most to least significant. For i = 1 the
                // shift left by 8 drops the top byte, so >>> 56 yields the second-highest byte.
                byteKey[0] = (byte)(int)(timestamp >>> 56);

                for(int i = 1; i < 8; ++i) {
                    byteKey[i] = (byte)(int)(timestamp << i * 8 >>> 56);
                }

                DESKeySpec keySpec = new DESKeySpec(byteKey);
                SecretKey key = ((SecretKeyFactory)cipherInfo[1]).generateSecret(keySpec);

                ((Cipher)cipherInfo[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec)cipherInfo[2]);
                // Each char of the stored text holds one byte, and ISO-8859-1 maps every char back
                // to exactly that byte.
                byte[] decryptedBytes = ((Cipher)cipherInfo[0]).doFinal(encryptedStrings[realIndex].getBytes("ISO-8859-1"));
                decryptedStrings[realIndex] = decodeModifiedUtf8(decryptedBytes);
            }

            return decryptedStrings[realIndex];
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes without being wrapped.
            throw rethrow(thrown);
        }
    }

    static {
        try {
            // Unpack the string table, each chunk decrypted with a DES key derived from key2
            long desKey = key2 ^ 0x44fa8f0bc0c2L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(desKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(int)(desKey << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            // This is the length of the first chunk. Each later chunk is preceded by one char
            // giving its length.
            char chunkLength = ' ';
            int offset = -1;

            while (true) {
                // The increment skips the length char just read, or moves from -1 to 0 on the
                // first pass.
                ++offset;
                // Interning lets equal decoded chunks share one String instance.
                String value = decodeModifiedUtf8(cipher.doFinal(packed.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();

                decoded[count++] = value;

                // offset now points at the next chunk's length char, or at the end of the packed
                // string, which stops the loop.
                if ((offset += chunkLength) >= packedLength) {
                    break;
                }

                chunkLength = packed.charAt(offset);
            }

            encryptedStrings = decoded;
            decryptedStrings = new String[2];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at call sites, so checked throwables pass through
     * unwrapped. The return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * The output can never hold more chars than the input has bytes, so the array is sized to the
     * byte count and trimmed at the end.
     */
    private static String decodeModifiedUtf8(byte[] utf) {
        int pos = 0;
        int length;
        char[] chars = new char[length = utf.length];
        int count = 0;

        while(pos < length) {
            int lead;
            // Lead bytes below 0xC0 map straight to one char.
            if ((lead = utf[pos] & 255) < 192) {
                chars[count++] = (char)lead;
            } else if (lead < 224) {
                char high = (char)((char)(lead & 31) << 6);
                ++pos;
                // Two-byte form: 5 bits from the lead and 6 from the next byte, so C3 A9 gives (3
                // << 6) | 0x29 = 0xE9.
                chars[count++] = (char)(high | (char)(utf[pos] & 63));
            } else if (pos < length - 2) {
                char high = (char)((char)(lead & 15) << 12);
                ++pos;
                char middle = (char)(high | (char)(utf[pos] & 63) << 6);
                ++pos;
                chars[count++] = (char)(middle | (char)(utf[pos] & 63));
            }

            ++pos;
        }

        return new String(chars, 0, count);
    }

    /**
     * Runs on the first call through a call site. It decrypts the string, then sets the site's
     * target to a constant that ignores its (int, long) arguments, so later calls skip decryption.
     */
    private static Object bootstrapTarget(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] bsmArgs) {
        Object newStringArg = decryptString((Integer)bsmArgs[0], (Long)bsmArgs[1]);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, (String)newStringArg), 0, int.class, long.class));
        return newStringArg;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType stringCallSiteType) {
        MutableCallSite callSite = new MutableCallSite(stringCallSiteType);

        try {
            // The (int, long) arguments are collected into an Object[] and passed to
            // bootstrapHandle1 after lookup, callSite and name. explicitCastArguments then adapts
            // the handle back to the site's own type.
            MethodHandle targetMethodHandle = MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapHandle1().asCollector(Object[].class, stringCallSiteType.parameterCount()), 0, lookup, callSite, name), stringCallSiteType);
            callSite.setTarget(targetMethodHandle);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + stringCallSiteType.toString(), e);
        }
    }

    /**
     * Holds one lazily linked value or error per slot. Cells 0 and 2 hold the call sites, and
     * cells 1 and 3 hold the bootstrap handles.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, so threads that link the same cell
            // at once all get the same winner.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage)cells.get(cell);
        }

        Object get() {
            // A stored linkage failure is thrown again on every later use, so a failed link fails
            // the same way each time.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object call = bsm.invokeWithArguments(args);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)call).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return call;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                // Only bootstrap handles that take a Lookup first and have at least two parameters
                // are accepted. The result is cast to the class given in args[2].
                if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object result = bsm.invokeWithArguments(args);
                    return MethodHandles.identity((Class)args[2]).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error. The underlying cause is
         * attached if there is one, otherwise the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

    private static String decryptCallSite0(int a, long b) {
        CallSiteLinkage site = (CallSiteLinkage)CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                // A LinkageError while linking is stored in cell 0, so every later call rethrows
                // it.
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (int, long)String, which is the type stringType gives the
            // site.
            return (String)((CallSite)site.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle0() {
        CallSiteLinkage handle = (CallSiteLinkage)CallSiteLinkage.cells.get(1);
        if (handle == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // The handle must have bootstrapType's signature, which is (Lookup, String,
                // MethodType)CallSite.
                handle = CallSiteLinkage.keep(1, lookup.findStatic(CreativeInventoryCheck2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                handle = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                handle = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)handle.get();
    }

    private static MethodType bootstrapType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType stringType() {
        Class[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same as decryptCallSite0 but uses cell 2, so each caller has its own call site and its own
     * cached constant.
     */
    private static String decryptCallSite1(int a, long b) {
        CallSiteLinkage site = (CallSiteLinkage)CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                site = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle1() {
        CallSiteLinkage handle = (CallSiteLinkage)CallSiteLinkage.cells.get(3);
        if (handle == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                // targetType is (Lookup, MutableCallSite, String, Object[])Object, the shape
                // bootstrapCallSite feeds through asCollector.
                handle = CallSiteLinkage.keep(3, lookup.findStatic(CreativeInventoryCheck2.class, "", targetType()), null);
            } catch (ReflectiveOperationException failure) {
                handle = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError error) {
                handle = CallSiteLinkage.keep(3, null, error);
            }
        }

        return (MethodHandle)handle.get();
    }

    private static MethodType targetType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, types);
    }
}

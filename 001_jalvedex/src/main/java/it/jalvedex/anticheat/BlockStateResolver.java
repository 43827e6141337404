/*
 * Resolves a Bukkit block's BlockState by reflectively calling a method that takes one boolean on
 * the block's runtime class. The static initializer builds that method's name by DES-decrypting
 * bytes and decoding them with decodeUtf8. getBlockState looks the Method up once per class in a
 * shared concurrent cache and invokes it with false. A missing method, or any exception from the
 * lookup or the call, ends in Block#getState() instead.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.mi;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

public class BlockStateResolver {
    /**
     * ConcurrentHashMap stores no null values, so a class without the method gets no entry and is
     * looked up again on each call.
     */
    private static final Map<Class<?>, Method> methodCache;
    /**
     * XORed with the caller's key in args[1] and, with a second constant, used to derive the DES
     * key.
     */
    private static final long mask;
    private static final String methodName;

    // Decrypts the method name with a DES key derived from the class mask.
    static {
        try {
            mask = 56955438038800L;
            // Derives the DES key. The loop below splits it big-endian, so keyBytes[0] holds bits
            // 63–56.
            long desKey = mask ^ 0x1714e21d2df6L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i counted from
                // the most significant end.
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            // CBC mode with an all-zero IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            methodName = decodeUtf8(cipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
            // If any step above throws, sneakyThrow rethrows it unchanged. The JVM reports a
            // non-Error throwable from class initialisation as ExceptionInInitializerError.
            methodCache = new ConcurrentHashMap<>();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Reads the state of the block in args[0] through a cached reflective method,
     * falling back to Block#getState() when it is missing or fails.
     */
    public static BlockState getBlockState(Object[] args) {
        // args[0] must be a Block and args[1] a boxed Long. These casts sit outside the try, so a
        // wrong type throws rather than falling back.
        Block block = (Block) args[0];
        long key = (long) args[1];
        key = key ^ mask;
        // The reflective method is invoked only when ControlState.current() returns null.
        int[] flow = ControlState.current();
        lookup:
        {
            try {
                Method method = methodCache.computeIfAbsent(block.getClass(),
                        cls -> {
                            long lambdaKey = mask ^ 0x7f9d6832b48eL;
                            try {
                                Class<?>[] parameterTypes = {boolean.class};
                                // Class#getMethod finds only public methods, including inherited
                                // ones. The name is the one mi.b returns for methodName, the class
                                // and the parameter types.
                                return cls.getMethod(mi.b(methodName, cls, parameterTypes),
                                        parameterTypes);
                            } catch (NoSuchMethodException e) {
                                return null;
                            }
                        });
                Object result = method;
                try {
                    if (flow == null) {
                        // A class with no such method leaves the labelled block and reaches
                        // Block#getState().
                        if (result == null) break lookup;
                        result = method.invoke(block, false);
                    }
                } catch (Exception e) {
                       // The outer catch absorbs this, so a failed invoke also falls back to
                       // Block#getState().
                       throw setup4(e);
                }
                return (BlockState) result;
            } catch (Exception ignored1) {
            }
        }
        return block.getState();
    }

    private static Exception setup4(Exception a) {
        return a;
    }

    // Decodes modified UTF-8 bytes into a string.
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int value;
            // Values below 192 are copied as one char. 192–223 start a two-byte sequence, and 224
            // and up start a three-byte one. For example, 0xC3 0xA9 gives (3 << 6) | 0x29 = 0xE9.
            if ((value = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                index++;
                char decoded = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = decoded;
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char decoded = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = decoded;
            }
        }
        // The char array is sized to the byte count because a sequence never yields more chars
        // than bytes. Only the first count chars are used.
        return new String(chars, 0, count);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so checked throwables pass
        // undeclared. The method never returns, so callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}

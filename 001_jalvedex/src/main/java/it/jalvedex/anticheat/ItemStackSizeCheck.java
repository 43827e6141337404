package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;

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

import org.bukkit.configuration.file.FileConfiguration;

public class ItemStackSizeCheck extends AbstractCheck<ItemStackDecodeEvent> {
    private int threshold;
    private IntervalCounter counter;
    public ItemStackSizeCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }


    protected CheckResult checkItemStack(Object[] args) {
        long key = (Long) args[0];
        ProtocolPlayer player = (ProtocolPlayer) args[1];
        ItemStackDecodeEvent event = (ItemStackDecodeEvent) args[2];
        key = key13 ^ key;
        long flagKey = key ^ 0x2affce1c7572L;
        String marker = CommandCheck.getTag();
        long size = player.getLastReceivedPacket().getSize();
        int state = size < threshold ? -1 : size == threshold ? 0 : 1;
        if (marker == null) {
            if (state <= 0) {
                return CheckResult.ALLOW;
            }
            state = counter.increment() ? 1 : 0;
        }

        if (key >= 0L && marker == null) {
            if (state == 0) {
                return CheckResult.ALLOW;
            }
            FlagInfo[] infos = {FlagInfo.of(siteString0(4836, 0x6cc9878de416af00L ^ key), counter.getMaxCounter()),
                    FlagInfo.of(siteString1(16932, 0x24d77fd471187fc5L ^ key), size)};
            Object[] violation = new Object[3];
            violation[2] = infos;
            violation[1] = event;
            violation[0] = flagKey;
            handleViolation(violation);
            state = getOptions().getVl();
        }

        return state >= getOptions().getCheckOptions().getMaxVL() ? CheckResult.DENY : CheckResult.ALLOW;
    }

    @Override
    public void loadOptions() {
        long key = key13 ^ 0x50ca1efafd86L;
        long pathKey = key ^ 0x12b60861d41cL;
        FileConfiguration configuration = getConfig(new Object[0]);
        String thresholdKey = siteString2(23973, 0x5f761649e297502bL ^ key);
        Object[] thresholdArgs = new Object[2];
        thresholdArgs[1] = thresholdKey;
        thresholdArgs[0] = pathKey;
        this.threshold = configuration.getInt(buildPath(thresholdArgs));
        FileConfiguration intervalConfiguration = getConfig(new Object[0]);
        String intervalKey = siteString3(25158, 0x3db05282977d6fcbL ^ key);
        Object[] intervalArgs = new Object[2];
        intervalArgs[1] = intervalKey;
        intervalArgs[0] = pathKey;
        long interval = intervalConfiguration.getInt(buildPath(intervalArgs));
        FileConfiguration maxConfiguration = getConfig(new Object[0]);
        String maxKey = siteString4(1615, 0x3038e2b7784f0bc3L ^ key);
        Object[] maxArgs = new Object[2];
        maxArgs[1] = maxKey;
        maxArgs[0] = pathKey;
        this.counter = new IntervalCounter(interval, maxConfiguration.getInt(buildPath(maxArgs)));
    }

    @Override
    protected CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        Object data = args[2];
        long checkKey = key ^ 0x4dff9915e98eL;
        ItemStackDecodeEvent event = (ItemStackDecodeEvent) data;
        Object[] checkArgs = new Object[3];
        checkArgs[2] = event;
        checkArgs[1] = player;
        checkArgs[0] = checkKey;
        return this.checkItemStack(checkArgs);
    }

    private static RuntimeException unwrap24(RuntimeException exception) {
        return exception;
    }

    private static String toModifiedUtf8(byte[] bytes) {
        int count = 0;
        char[] chars = new char[bytes.length];
        int index = 0;

        for(int end = bytes.length; index < end; ++index) {
            int value;
            if ((value = bytes[index] & 255) < 192) {
                chars[count++] = (char)value;
            } else if (value < 224) {
                chars[count++] = (char)('\u0000' | (char)(('\u0000' | (char)(value & 31)) << 6 | (char)(bytes[++index] & 63)));
            } else if (index < bytes.length - 2) {
                chars[count++] = (char)('\u0000' | (char)(('\u0000' | (char)(value & 15)) << 12 | (char)(bytes[++index] & 63) << 6 | (char)(bytes[++index] & 63)));
            }
        }

        return new String(chars, 0, count);
    }

    private static final long key13 = 41298023341438L;
    private static final String[] strings = decrypt();
    private static final String[] cache = new String[5];
    private static final Map threadCiphers = new HashMap(13);

    private static String decryptString(int index, long key) {
        try {
            int slot = index ^ (int)(key & 32767L) ^ 11638;
            if (cache[slot] == null) {
                Object[] ciphers;

                try {
                    Long threadId = Thread.currentThread().getId();
                    ciphers = (Object[])threadCiphers.get(threadId);
                    if (ciphers == null) {
                        ciphers = new Object[3];
                        ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        ciphers[1] = SecretKeyFactory.getInstance("DES");
                        ciphers[2] = new IvParameterSpec(new byte[8]);
                        threadCiphers.put(threadId, ciphers);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte)((int)(key >>> 56));

                for(int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)((int)(key << 8 * i >>> 56));
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(spec);
                ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
                byte[] encrypted = strings[slot].getBytes("ISO-8859-1");
                cache[slot] = toModifiedUtf8(((Cipher)ciphers[0]).doFinal(encrypted));
            }

            return cache[slot];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
        return value;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);

        try {
            MethodHandle collector = bootstrapDecryptHandle().asCollector(Object[].class, type.parameterCount());
            MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, site, name);
            MethodHandle target = MethodHandles.explicitCastArguments(bound, type);
            site.setTarget(target);
            return site;
        } catch (Exception e) {
            throw new RuntimeException(new StringBuilder().append("").append("").append(name)
                    .append("").append(type.toString()).toString(), e);
        }
    }

    // Decrypts the packed string table; after each entry the next char gives the following entry's length
    private static String[] decrypt() {
        try {
            long key = key13 ^ 0x56d944235081L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << 8 * i >>> 56));
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[5];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            char chunkLength = ' ';
            int offset = -1;
            outer:
            while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                int stage = -1;
                while (true) {
                    String value = toModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (stage) {
                        case 0:
                            decrypted[count++] = value;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                break;
                            }
                            break outer;
                        default:
                            decrypted[count++] = value;
                            if ((offset += chunkLength) < length) {
                                chunkLength = data.charAt(offset);
                                continue outer;
                            }
                            data = "";
                            length = ""
                                    .length();
                            chunkLength = '\u0010';
                            offset = -1;
                            break;
                    }
                    offset++;
                    chunk = data.substring(offset, offset + chunkLength);
                    stage = 0;
                }
            }
            return decrypted;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapDecryptHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, MethodHandles.lookup().findStatic(ItemStackSizeCheck.class, "", bootstrapDecryptType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(6, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String siteString0(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String siteString1(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String siteString2(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String siteString3(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String siteString4(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ItemStackSizeCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static MethodType bootstrapDecryptType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

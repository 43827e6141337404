package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;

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

import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryView;

public class QuickMoveCheck extends AbstractCheck<WrapperPlayClientClickWindow> {
    private static PacketWrapper[] wrappers;
    private static final long seed;

    public QuickMoveCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    public CheckResult checkQuickMove(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long seed = (Long) args[1];
        seed = seed ^ QuickMoveCheck.seed;
        WrapperPlayClientClickWindow click = (WrapperPlayClientClickWindow) args[2];
        long subKey = seed ^ 0x6AB9B4001A1FL;
        PacketWrapper[] wrappers = getWrappers();
        Player bukkitPlayer = (Player) player.getPlayer().orElse(null);
        // the null checks only apply while the wrapper table is set
        if (wrappers != null && bukkitPlayer == null)
            return CheckResult.ALLOW;
        InventoryView openInventory = bukkitPlayer.getOpenInventory();
        if (wrappers != null && openInventory == null)
            return CheckResult.ALLOW;
        String inventoryType = openInventory.getType().name();
        WrapperPlayClientClickWindow.WindowClickType clickType = click.getWindowClickType();
        if (inventoryType.contains(resolveContainsText(19591, 0x4F355DDD7E85239FL ^ seed)) && clickType == WrapperPlayClientClickWindow.WindowClickType.QUICK_MOVE) {
            FlagInfo[] flags = new FlagInfo[]{
                    FlagInfo.of(resolveFlagKey(31558, 0x3B7839BBA430945DL ^ seed), inventoryType),
                    FlagInfo.of(resolveFlagValue(17593, 0xB41A0E2B35F2BA3L ^ seed), clickType.name())
            };
            handleViolation(new Object[]{subKey, click, flags});
            return CheckResult.DENY;
        }
        return CheckResult.ALLOW;
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long seed = (Long) args[1];
        Object packet = args[2];
        long subKey = seed ^ 0x7923CDC2DA8CL;
        WrapperPlayClientClickWindow click = (WrapperPlayClientClickWindow) packet;
        return this.checkQuickMove(new Object[]{player, subKey, click});
    }

    public static void setWrappers(PacketWrapper[] wrappers) {
        QuickMoveCheck.wrappers = wrappers;
    }

    public static PacketWrapper[] getWrappers() {
        return wrappers;
    }

    private static RuntimeException unwrapException(RuntimeException e) {
        return e;
    }

    private static Map<Long, Object[]> threadCiphers;

    private static String decodeUtf8(byte[] b) {
        char[] out = new char[b.length];
        int ai = 0;
        for (int i = 0; i < b.length; ) {
            int c = 255 & b[i];
            char c2;
            if (c < 192) {
                out[ai++] = (char) c;
                ++i;
            } else if (c < 224) {
                c2 = (char) (c & 31);
                c2 = (char) (c2 << '\u0006');
                c2 = (char) (c2 | (char) (b[i + 1] & 63));
                out[ai++] = c2;
                i += 2;
            } else if (i < b.length - 2) {
                c2 = (char) (c & 15);
                c2 = (char) (c2 << '\f');
                char c3 = (char) (b[i + 1] & 63);
                c3 = (char) (c3 << '\u0006');
                char c4 = (char) (b[i + 2] & 63);
                c2 = (char) (c2 | (c3 | c4));
                out[ai++] = c2;
                i += 3;
            } else {
                // a truncated trailing sequence is skipped byte by byte
                ++i;
            }
        }
        return new String(out, 0, ai);
    }

    private static String strings[];
    private static String decodedStrings[];

    static {
        try {
            seed = 89152192872721L;
            setWrappers(new PacketWrapper[5]);
            threadCiphers = new HashMap<>(13);
            long keyValue = seed ^ 0x15552337837BL;
            // the packed string table is decrypted with a DES key derived from the seed
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (keyValue << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            String[] table = new String[3];
            int index = 0;
            String packed = "";
            int n = "".length();
            char c = ' ';
            int i = (-1);
            while (true) {
                i++;
                table[index++] = decodeUtf8(cipher.doFinal(packed.substring(i, i + c).getBytes("ISO-8859-1"))).intern();
                if ((i += c) >= n) {
                    break;
                }
                c = packed.charAt(i);
            }
            strings = table;
            decodedStrings = new String[3];
        } catch (Throwable bootstrapException) {
            throw rethrowUnchecked(bootstrapException);
        }
    }

    private static String decryptString(int id, long key) {
        try {
            int index = id ^ (int) (key & 32767L) ^ 4321;
            if (decodedStrings[index] == null) {
                Object[] cipherState;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherState = (Object[]) QuickMoveCheck.threadCiphers.get(threadId);
                    if (cipherState == null) {
                        Object[] freshState = new Object[3];
                        freshState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        freshState[1] = SecretKeyFactory.getInstance("DES");
                        freshState[2] = new IvParameterSpec(new byte[8]);
                        QuickMoveCheck.threadCiphers.put(threadId, freshState);
                        cipherState = freshState;
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                long keyValue = key;
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keyValue >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
                }
                DESKeySpec keySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(keySpec);
                ((Cipher) cipherState[0]).init(2, secretKey, (IvParameterSpec) cipherState[2]);
                byte[] encrypted = QuickMoveCheck.strings[index].getBytes("ISO-8859-1");
                QuickMoveCheck.decodedStrings[index] = QuickMoveCheck.decodeUtf8(((Cipher) cipherState[0]).doFinal(encrypted));
            }
            return QuickMoveCheck.decodedStrings[index];
        } catch (Throwable bootstrapException) {
            throw rethrowUnchecked(bootstrapException);
        }
    }

    private static Object stringBootstrap(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
        String value = QuickMoveCheck.decryptString((int) args[0], (long) args[1]);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, Integer.TYPE, Long.TYPE));
        return value;
    }

    private static CallSite callSiteBootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle handle = MethodHandles.insertArguments(stringBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, new Object[]{lookup, site, name});
            site.setTarget(MethodHandles.explicitCastArguments(handle, type));
            return site;
        } catch (Exception exception) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String resolveContainsText(int i, long l) {
        CallSiteLinkage link = callSiteCell(0);
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage link = bootstrapCell();
        return (MethodHandle) link.get();
    }

    private static CallSiteLinkage callSiteCell(int i) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(i);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(i, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(i, null, e);
            }
        }
        return link;
    }

    private static CallSiteLinkage bootstrapCell() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(QuickMoveCheck.class, "", callSiteType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(1, null, (LinkageError) e);
            }
        }
        return link;
    }

    private static MethodType callSiteType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType stringType() {
        Class[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveFlagKey(int i, long l) {
        CallSiteLinkage link = callSiteCell(2);
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String resolveFlagValue(int i, long l) {
        CallSiteLinkage link = callSiteCell(3);
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static CallSiteLinkage stringSpringLink() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(QuickMoveCheck.class, "", stringBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                link = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                link = CallSiteLinkage.keep(4, null, (LinkageError) e);
            }
        }
        return link;
    }

    private static MethodHandle stringBootstrapHandle() {
        CallSiteLinkage link = stringSpringLink();
        return (MethodHandle) link.get();
    }

    private static MethodType stringBootstrapType() {
        Class[] parameters = new Class[4];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = MutableCallSite.class;
        parameters[2] = String.class;
        parameters[3] = Object[].class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError error) {
            this.value = object;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object object, LinkageError error) {
            CallSiteLinkage link = new CallSiteLinkage(object, error);
            cells.compareAndSet(i, null, link);
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) site).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(handle.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                link = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(cause.getMessage());
            }
            link.initCause((cause.getCause() == null ? cause : cause.getCause()));
            return link;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

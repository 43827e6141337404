package it.jalvedex.check;

import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.SpigotReflectionUtil;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.player.PlayerManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.protocol.ProtocolManager;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.netty.channel.ChannelHelper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.viaversion.ViaVersionUtil;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class ProtocolAdapter implements PlayerManager {

    @Override
    public int getPing(@NotNull Object player) {
        final PacketWrapper[] hooks = getHooks();
        final boolean pingMethod = SpigotReflectionUtil.PING_METHOD_AVAILABLE;

        if (hooks != null) {
            return pingMethod ? 1 : 0;
        }

        if (pingMethod) {
            return SpigotReflectionUtil.getPing((Player) player);
        }

        return SpigotReflectionUtil.getPlayerPingLegacy((Player) player);
    }

    @Override
    @NotNull
    public ClientVersion getClientVersion(@NotNull Object player) {
        final long key = seed ^ 0x5fda4697f946L;
        final PacketWrapper[] hooks = getHooks();
        final User user = getUser((Player) player);

        if (user == null && hooks == null) return ClientVersion.UNKNOWN;

        final ClientVersion cached = user.getClientVersion();

        if (hooks != null) return cached;

        if (cached == null) {
            int version;

            if (ProtocolSupportBridge.isAvailable()) {
                version = ProtocolSupportBridge.getProtocolVersion(user.getAddress());

                PacketEvents.getAPI().getLogManager().debug(linkedString0(27513, 0x2e4ec21ceb35043cL ^ key) + user.getName() + linkedString1(19079, 0x124455446aaa25c3L ^ key) + version);
            } else if (ViaVersionUtil.isAvailable()) {
                version = ViaVersionUtil.getProtocolVersion((Player) player);

                PacketEvents.getAPI().getLogManager().debug(linkedString2(11056, 0x37920fb8196cc472L ^ key) + ((Player) player).getName() + linkedString3(29215, 0x23383d1c230b1d5cL ^ key) + version);
            } else {
                version = PacketEvents.getAPI().getServerManager().getVersion().getProtocolVersion();

                PacketEvents.getAPI().getLogManager().debug(linkedString4(12748, 0x2ecb73ac3f395e8aL ^ key) + user.getName() + linkedString5(27385, 0x32535be6365c85beL ^ key) + version);
            }

            final ClientVersion detected = ClientVersion.getById(version);
            user.setClientVersion(detected);
        }

        return user.getClientVersion();
    }

    @Override
    public Object getChannel(@NotNull Object player) {
        final PacketWrapper[] hooks = getHooks();

        final UUID uuid = ((Player) player).getUniqueId();
        Object channel = PacketEvents.getAPI().getProtocolManager().getChannel(uuid);

        if ((channel == null && hooks == null)) {
            channel = SpigotReflectionUtil.getChannel((Player) player);

            if (channel != null && hooks == null) {
                synchronized (channel) {
                    if (hooks == null && ChannelHelper.isOpen(channel)) {
                        ProtocolManager.CHANNELS.put(uuid, channel);
                    }
                }
            }
        }

        if (hooks != null) PacketWrapper.setState(new String[4]);
        return channel;
    }

    @Override
    public User getUser(@NotNull Object player) {
        Object channel = getChannel((Player) player);

        if (channel == null) {
            return null;
        }

        User user = PacketEvents.getAPI().getProtocolManager().getUser(channel);

        if (PacketWrapper.getState() != null) setHooks(new PacketWrapper[1]);

        return user;
    }

    private static PacketWrapper[] hooks
            = null;

    public static void setHooks(PacketWrapper[] hooks) {
        ProtocolAdapter.hooks = hooks;
    }

    public static PacketWrapper[] getHooks() {
        return hooks;
    }


    private static final long seed
            = 62772387366895L;
    private static final String[] strings;

    private static final String[] decryptedCache;

    private static final Map threadCipherCache
            = new HashMap(13);

    static {
        try {
            long key = seed ^ 0x2f81d4f20f9cL;
            setHooks(null);

            Cipher decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }

            decryptor.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            String[] decryptedStrings = new String[6];
            int i = 0;

            String encoded = "";

            int totalLength = encoded.length();
            int chunkSize = '\u0088';
            int pos = -1;

            // each chunk is followed by the length of the next one
            do {
                pos++;
                byte[] encryptedBytes = encoded.substring(pos, pos + chunkSize).getBytes(StandardCharsets.ISO_8859_1);

                decryptedStrings[i++] = decodeUtf8(decryptor.doFinal(encryptedBytes)).intern();

                pos += chunkSize;
                if (pos < totalLength) {
                    chunkSize = encoded.charAt(pos);
                }
            } while (pos < totalLength);

            encoded = "";

            totalLength = encoded.length();
            chunkSize = '@';
            pos = -1;

            do {
                pos++;
                byte[] encryptedBytes = encoded.substring(pos, pos + chunkSize).getBytes(StandardCharsets.ISO_8859_1);

                decryptedStrings[i++] = decodeUtf8(decryptor.doFinal(encryptedBytes)).intern();

                pos += chunkSize;
                if (pos < totalLength) {
                    chunkSize = encoded.charAt(pos);
                }
            } while (pos < totalLength);

            strings = decryptedStrings;
            decryptedCache = new String[6];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int pos = 0;

        for (int i = 0; i < length; i++) {
            int byte1 = 0xff & bytes[i];

            if (byte1 < 0xc0) {
                // single byte
                chars[pos++] = (char) byte1;
            } else if (byte1 < 0xe0) {
                // 2 byte sequence: 110xxxxx 10xxxxxx
                chars[pos++] = (char) (((byte1 & 0x1f) << 6) | (bytes[++i] & 0x3f));
            } else {
                // 3 byte sequence: 1110xxxx 10xxxxxx 10xxxxxx
                if (i < length - 2) {
                    chars[pos++] = (char) (((byte1 & 0x0f) << 12) | ((bytes[++i] & 0x3f) << 6) | (bytes[++i] & 0x3f));
                }
            }
        }

        return new String(chars, 0, pos);
    }

    private static String decryptString(int index, long seed) {
        try {
            index = index ^ (int) (seed & 0x7fff) ^ 0x51ee;

            if (decryptedCache[index] == null) {
                Object[] decryptor;
                try {
                    Long threadId = Thread.currentThread().getId();
                    decryptor = (Object[]) threadCipherCache.get(threadId);
                    if (decryptor == null) {
                        decryptor = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        threadCipherCache.put(threadId, decryptor);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) ((seed << i * 8) >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory) decryptor[1]).generateSecret(spec);
                ((Cipher) decryptor[0]).init(Cipher.DECRYPT_MODE, key, (IvParameterSpec) decryptor[2]);

                byte[] encryptedBytes = strings[index].getBytes(StandardCharsets.ISO_8859_1);

                decryptedCache[index] = decodeUtf8(((Cipher) decryptor[0]).doFinal(encryptedBytes));
            }

            return decryptedCache[index];
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] parameters) {
        String result = decryptString((Integer) parameters[0], (Long) parameters[1]);

        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, result), 0, int.class, long.class));

        return result;
    }

    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(
                    MethodHandles.insertArguments(constantBootstrap()
                            .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), e);
        }
        return site;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }


    private static String linkedString0(int param0, long param1) {
        CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, (Object) null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodHandle stringBootstrap() {
        CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ProtocolAdapter.class, "", callSiteBootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, (Object) null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, (Object) null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType callSiteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String linkedString1(int param0, long param1) {
        CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, (Object) null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static String linkedString2(int param0, long param1) {
        CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, (Object) null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static String linkedString3(int param0, long param1) {
        CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, (Object) null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static String linkedString4(int param0, long param1) {
        CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(5, (Object) null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static String linkedString5(int param0, long param1) {
        CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), (LinkageError) null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(6, (Object) null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(param0, param1);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }

    private static MethodHandle constantBootstrap() {
        CallSiteLinker linker = (CallSiteLinker) CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7, MethodHandles.lookup().findStatic(ProtocolAdapter.class, "", constantBootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(7, (Object) null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(7, (Object) null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType constantBootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray cells = new AtomicReferenceArray(8);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int param0, Object param1, LinkageError param2) {
            cells.compareAndSet(param0, (java.lang.Object) null, new CallSiteLinker(param1, param2));
            return (CallSiteLinker) cells.get(param0);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle handle, Object... params) {
            try {
                Object result = handle.invokeWithArguments(params);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... params) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class) params[2]).invoke(handle.invokeWithArguments(params));
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                ((LinkageError) error).initCause(e.getCause() == null ? e : e.getCause());
                return (LinkageError) error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}

package it.jalvedex.anticheat;

import io.netty.channel.Channel;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.PlayerRegistry;
import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.adventure.serializer.legacy.LegacyComponentSerializer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDisconnect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Implements the LPX API by building and owning the plugin's subsystems, handing them out through
 * getters, and coordinating startup and shutdown. Most component keys and string lookups are
 * derived from the static key and the seeds passed to the constructor, and the static initState
 * decides which branches run in disable, canPacketLogHeavy, disconnectUser and the listener and
 * logging helpers.
 */
public class LpxPluginImpl implements LPX {

    /**
     * Host plugin, used to reach the server's plugin manager for disabling and listener
     * registration, and returned by getPlugin.
     */
    private final PacketEventsPlugin plugin;
    private final PlayerRegistry registry;
    private final CheckManager checkManager;

    private final PluginCore configHolder;
    private final AlertPunishManager shutdownHandler;
    private final PacketLogger reloadHandler;
    private final PlayerDataManager channelInjector;
    private final Messages packetProtocol;
    /**
     * Created empty by the constructor and handed out as a raw Deque by getPlayerQueue; nothing in
     * this class adds to it.
     */
    private final ArrayDeque<CheckSettings> playerQueue;
    private final EventLoopManager listenerManager;
    private final ThreadWatcher moduleLoader;
    /**
     * Built during field initialization, before the constructor body runs, and returned by the
     * getRegistry(Object[]) overload.
     */
    private final PlayerStateTracker classRegistry = new PlayerStateTracker();

    /**
     * updated starts true and changes only through setUpdated; disabled makes the state-zero
     * teardown in disable run at most once.
     */
    private boolean updated = true, disabled = false;
    /**
     * Zero means no first join has been recorded, and canPacketLogHeavy then returns false in both
     * of its branches.
     */
    private long firstJoinTime;

    /**
     * Shared by every instance and 0 at class load; computeInitCode turns 0 into 58 and any other
     * value into 0.
     */
    private static int initState;
    /**
     * Base value that is XORed with per-use constants to form each derived key in this class.
     */
    private static final long key;
    /**
     * Holds encrypted entries filled by the static initializer; decryptString decrypts an entry
     * the first time its index is asked for.
     */
    private static final String[] stringTable;
    /**
     * Same length as stringTable; stores decrypted text by index so each entry is decrypted once.
     */
    private static final String[] decodedCache;
    /**
     * Maps a thread id to that thread's Cipher, key factory and IV, because a Cipher keeps state
     * between init and doFinal.
     */
    private static final Map threadCache;
    /**
     * Minimum milliseconds after firstJoinTime before canPacketLogHeavy allows heavy logging while
     * initState is nonzero.
     */
    private static final long heavyLogDelayMs;

    static {
        try {
            // key must be assigned first, because tableKey and every later derived key depend on
            // it.
            key = 43148867327900L;
            threadCache = new HashMap<>(13);
            // The eight bytes of tableKey, most significant first, form the DES key for both
            // ciphers in this block.
            long tableKey = key ^ 0x35161a05cb22L;
            setInitState(0);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (tableKey >>> 56);
            // Shifting left by i*8 and then unsigned right by 56 isolates byte i counted from the
            // top; for i = 1, bits 55 to 48 become the result.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (tableKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Four slots, matching the size of decodedCache, which decryptString indexes in
            // parallel.
            String[] table = new String[4];
            int count = 0;
            String data = "";
            int length = ""
                    .length();
            // chunk is a char used as a number: the length of the next encrypted piece, read from
            // the one-char prefix in front of it.
            char chunk = '8';
            int offset = -1;
            // each chunk is prefixed by its length; two blobs are decoded one after the other
            decode:
            while (true) {
                offset++;
                // The piece starts just after its length prefix, which is why offset was advanced
                // by one first.
                String part = data.substring(offset, offset + chunk);
                int stage = -1;
                while (true) {
                    // ISO-8859-1 maps each char to exactly one byte, so the string carries the raw
                    // ciphertext; the plaintext is decoded and interned.
                    String decoded = decodeModifiedUtf8(cipher.doFinal(part.getBytes("ISO-8859-1"))).intern();
                    // stage -1 marks the first blob and 0 the second; when the first blob runs
                    // out, the default branch loads the second and reads on with stage 0, and when
                    // the second runs out, case 0 leaves the whole loop.
                    switch (stage) {
                        case 0:
                            table[count++] = decoded;
                            // offset moves past the piece just used; if data remains, the char
                            // there gives the next piece's length.
                            if ((offset += chunk) < length) {
                                chunk = data.charAt(offset);
                                break;
                            }
                            break decode;
                        default:
                            table[count++] = decoded;
                            if ((offset += chunk) < length) {
                                chunk = data.charAt(offset);
                                continue decode;
                            }
                            // Resets data, length, chunk and offset so that the following steps
                            // read the second blob from its start.
                            data = "";
                            length = ""
                                    .length();
                            chunk = '\u00e0';
                            offset = -1;
                            break;
                    }
                    offset++;
                    part = data.substring(offset, offset + chunk);
                    stage = 0;
                }
            }
            // Assigned only after both blobs are read, so the final field is written once.
            stringTable = table;
            decodedCache = new String[4];
            // NoPadding decrypts exactly the bytes given, and the key bytes are rebuilt in the
            // same way as for the first cipher.
            Cipher delayCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory delayKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] delayKeyBytes = new byte[8];
            delayKeyBytes[0] = (byte) (int) (tableKey >>> 56);
            for (int i = 1; i < 8; i++) {
                delayKeyBytes[i] = (byte) (int) (tableKey << i * 8 >>> 56);
            }
            delayCipher.init(2, delayKeyFactory.generateSecret(new DESKeySpec(delayKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            long delaySeed = 6883797561471120949L;
            byte[] delayBytes = delayCipher.doFinal(new byte[]{});
            // Joins the first eight decrypted bytes big-endian, so byte 0 becomes the most
            // significant byte of the long.
            heavyLogDelayMs = (delayBytes[0] & 0xffL) << 56 | (delayBytes[1] & 0xffL) << 48 | (delayBytes[2] & 0xffL) << 40
                    | (delayBytes[3] & 0xffL) << 32 | (delayBytes[4] & 0xffL) << 24 | (delayBytes[5] & 0xffL) << 16
                    | (delayBytes[6] & 0xffL) << 8 | delayBytes[7] & 0xffL;
        } catch (Throwable throwable) {
            // rethrow passes any throwable on unchanged, so a failure here aborts initialization
            // of the class.
            throw LpxPluginImpl.rethrow(throwable);
        }
    }

    /**
     * Builds each component with its own key derived from the seeds, starts PacketEvents, runs the
     * bootstrap and a class loaded by name, and disables the host if either of those last two
     * steps throws.
     */
    public LpxPluginImpl(PacketEventsPlugin plugin, int seedHigh, int seedMid, char seedLow) {
        // the three seed parts are packed into one key from which every component key is derived
        long map = ((long) seedHigh << 32 | (long) seedMid << 48 >>> 32 | (long) seedLow << 48 >>> 48) ^ key;
        long packetLoggerKey = map ^ 0x402898d22e35L;
        long stateBits = map ^ 0x6ef1914e8301L;
        // Splits the value into its top 16 bits, middle 32 bits and low 16 bits, which are passed
        // to StateHolder as short, int and char.
        int stateHigh = (int) (stateBits >>> 48);
        int stateMid = (int) (stateBits << 16 >>> 32);
        int stateLow = (int) (stateBits << 48 >>> 48);
        long alertKey = map ^ 0x16650a1c8c9aL;
        long messageBits = map ^ 0xa040818bd3eL;
        // Split the same way as stateBits; the parts go to Messages as char, int and int.
        int messageHigh = (int) (messageBits >>> 48);
        int messageMid = (int) (messageBits << 16 >>> 32);
        int messageLow = (int) (messageBits << 48 >>> 48);
        long eventLoopKey = map ^ 0x2ced2b7bc5eL;
        long registryKey = map ^ 0x6f07147bed71L;
        long watcherKey = map ^ 0x55946d176f41L;
        this.plugin = plugin;
        this.playerQueue = new ArrayDeque<>();
        configHolder = new PluginCore(plugin);
        // Read before this constructor changes initState, so the later setInitState builds on the
        // state that held when construction started.
        int initCode = computeInitCode();
        shutdownHandler = new AlertPunishManager(this, alertKey);
        registry = new PlayerRegistryImpl(registryKey, this);
        channelInjector = new PlayerDataManager(plugin);
        packetProtocol = new Messages((char) messageHigh, messageMid, messageLow, this);
        reloadHandler = new PacketLogger(packetLoggerKey, this);
        checkManager = new CheckRegistry(this);
        listenerManager = new EventLoopManager(eventLoopKey, this, new StateHolder((short) stateHigh, stateMid, (char) stateLow));
        moduleLoader = new ThreadWatcher(watcherKey, this);
        // PacketEvents is initialized after every component exists and before the bootstrap runs.
        PacketEvents.getAPI().init();
        try {
            new PluginBootstrap().setUp(this);
            // Loads a class whose name comes from the string table, constructs it with this as its
            // LPX argument, and invokes one of its no-argument declared methods on that instance.
            Class<?> loadedClass = Class.forName(stringSiteOne(12955, 0xda0f1aa64a87bL ^ map));
            Method loadedMethod = loadedClass.getDeclaredMethod(stringSiteTwo(2215, 0x53fc04c992231245L ^ map));
            loadedMethod.invoke(loadedClass.getDeclaredConstructor(LPX.class).newInstance(this));
        } catch (Exception exception) {
            // The message supplier runs only if the record is actually logged; the failure then
            // disables the plugin with disableOnServer false.
            getLogger().log(Level.SEVERE, exception, () -> LpxPluginImpl.stringSiteThree(614, 0x149f35ed4e2db9f7L ^ (key ^ 0x1beaddcb68feL)));
            disable(false);
        }
        // Only when seedMid is non-negative and PacketWrapper.TY() returns null; if initState was
        // 0, it becomes 59, after which computeInitCode returns 0 and disable takes its second
        // branch.
        if (seedMid >= 0 && PacketWrapper.TY() == null) {
            setInitState(initCode + 1);
        }
    }

    @Override
    public void disable(boolean disableOnServer) {
        // Each component's shutdown key is derived from disableKey and passed inside an Object
        // array.
        final long disableKey = key ^ 0x74c28c125b4cL;
        final long loggerKey = disableKey ^ 0x67ce66fd46e9L;
        final long loopKey = disableKey ^ 0x12c00eaaa5bcL;
        final long alertKey = disableKey ^ 0x64f52b3d3a4aL;
        final int state = getInitState();
        // With initState 0, a full teardown runs once; otherwise the host is only asked to be
        // disabled while disabled is still false, and that flag is not set.
        if (state == 0) {
            if (disabled) {
                return;
            }
            disabled = true;
            // The host is disabled through the plugin manager only when disableOnServer is false.
            if (!disableOnServer) {
                plugin.getServer().getPluginManager().disablePlugin(plugin);
            }
            // Players are uninjected first, then the logger and event loop are stopped, and
            // PacketEvents is terminated last.
            if (registry != null) {
                registry.uninjectAll();
            }
            if (reloadHandler != null) {
                reloadHandler.shutdownAndAwait(new Object[]{loggerKey});
            }
            listenerManager.stop(new Object[]{loopKey});
            moduleLoader.stop(new Object[0]);
            PacketEvents.getAPI().terminate();
        } else if (!disabled) {
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
        // Runs on every call except a repeated call with initState 0, which returns early above.
        shutdownHandler.decayFlags(new Object[]{alertKey});
    }

    @Override
    public void reloadConfig() {
        // Because XOR is associative, this equals key XORed with the XOR of the two constants.
        final long reloadKey = key ^ 0x7b3cbbcf72cbL ^ 0x4187a590c84bL;
        configHolder.reload(new Object[]{this, reloadKey});
    }

    public void registerListener(Object[] values) {
        // values[0] must be a Listener, or the cast throws ClassCastException.
        final Listener listener = (Listener) values[0];
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    /**
     * values[0] must be a Long seed and values[1] a Listener array; once a listener is registered
     * while initCode is 0 and listenerKey is non-negative, PacketWrapper.JJ is called and the loop
     * stops, so later listeners in the array are not registered.
     */
    public void registerListeners(Object... values) {
        long seed = (Long) values[0];
        Listener[] listeners = (Listener[]) values[1];
        final long listenerKey = key ^ seed;
        final int initCode = computeInitCode();
        for (Listener listener : listeners) {
            registerListener(new Object[]{listener});
            if (initCode != 0 || listenerKey < 0L) {
                continue;
            }
            PacketWrapper.JJ(new String[3]);
            break;
        }
    }

    @Override
    public String getServer() {
        // Reads the server name through the current data store on every call.
        return configHolder.getDataStore(new Object[0]).getServerName(new Object[0]);
    }

    @Override
    public LPXPlugin getPlugin() {
        return plugin;
    }

    @Override
    public PlayerRegistry getRegistry() {
        return registry;
    }

    /**
     * Overloaded on its parameter to stand apart from the API's getRegistry; args is ignored here,
     * as in the other Object[] getters below.
     */
    public PlayerStateTracker getRegistry(Object[] args) {
        return classRegistry;
    }

    @Override
    public CheckManager getCheckManager() {
        return checkManager;
    }

    public PluginCore getConfigHolder(Object[] args) {
        return configHolder;
    }

    public AlertPunishManager getShutdownHandler(Object[] args) {
        return shutdownHandler;
    }

    public PacketLogger getReloadHandler(Object[] args) {
        return reloadHandler;
    }

    @Override
    public boolean isUpdated() {
        return updated;
    }

    @Override
    public void setUpdated(boolean value) {
        updated = value;
    }

    public PlayerDataManager getChannelInjector(Object[] args) {
        return channelInjector;
    }

    public Messages getPacketProtocol(Object[] args) {
        return packetProtocol;
    }

    /**
     * Returns the same mutable queue, not a copy, typed as a raw Deque.
     */
    public Deque getPlayerQueue(Object[] args) {
        return playerQueue;
    }

    public EventLoopManager getListenerManager(Object[] args) {
        return listenerManager;
    }

    public ThreadWatcher getModuleLoader(Object[] args) {
        return moduleLoader;
    }

    @Override
    public long getFirstJoinTime() {
        return firstJoinTime;
    }

    @Override
    public void setFirstJoinTime(long value) {
        firstJoinTime = value;
    }

    @Override
    public boolean canPacketLogHeavy() {
        final long heavyKey = key ^ 0x3cf56e9f98d0L;
        // With initState 0, any recorded join allows heavy logging; otherwise more than
        // heavyLogDelayMs must have passed, so with firstJoinTime 1000 and the time now 6000, it
        // is allowed only when heavyLogDelayMs is below 5000.
        if (computeInitCode() == 0) {
            return firstJoinTime != 0L;
        }
        return firstJoinTime != 0L && System.currentTimeMillis() - firstJoinTime > heavyLogDelayMs;
    }

    public void kickPlayer(Object[] values) {
        final Player player = (Player) values[0];
        final String reason = (String) values[1];
        // values[0] is a Player and values[1] the reason; nothing happens when the registry has no
        // entry for that player.
        registry.getPlayer(player).ifPresent(protocolPlayer -> protocolPlayer.kick(reason));
    }

    /**
     * values[0] is a ProtocolPlayer, values[1] the reason and values[2] a Long seed; a disconnect
     * packet with the reason parsed using & color codes is sent before the connection is closed.
     */
    public void disconnectUser(Object[] values) {
        final ProtocolPlayer protocolPlayer = (ProtocolPlayer) values[0];
        final String reason = (String) values[1];
        long seed = (Long) values[2];
        final long disconnectKey = key ^ seed;
        final User user = protocolPlayer.getUser();
        final int initCode = computeInitCode();
        protocolPlayer.getPlayer().ifPresent(player -> PacketEvents.getAPI().getPlayerManager().sendPacket(player, new WrapperPlayServerDisconnect(LegacyComponentSerializer.legacyAmpersand().deserialize(reason))));
        try {
            Object target = user;
            if (initCode != 0) {
                // In this branch a null user ends the method after the disconnect packet step has
                // run.
                if (user == null) {
                    return;
                }
                target = user.getChannel();
            }
            Channel channel = (Channel) target;
            NbtSizeUtil.closeAndFlushChannel(new Object[]{channel});
        } catch (Exception exception) {
            // The message is built only if the error is logged, and it appends the user's name to
            // a string from the table.
            getLogger().log(Level.SEVERE, exception, () -> {
                final long messageKey = key ^ 0x4e3209a1a8d2L;
                String name = user.getName();
                return stringSiteFour(30470, 0x5fdfbdb2d14a8cb9L ^ messageKey) + name;
            });
        }
    }

    public void logDebugMessage(Object[] values) {
        // values[0] must be a Long seed and values[1] a Supplier of the message text.
        long seed = (Long) values[0];
        final Supplier<String> supplier = (Supplier<String>) values[1];
        final long debugKey = key ^ seed;
        // Logs at INFO when initState is nonzero or debug is enabled in the data store;
        // Logger.info(Supplier) calls the supplier only if INFO is loggable.
        if (getInitState() != 0 || configHolder.getDataStore(new Object[0]).isDebugEnabled(new Object[0])) {
            getLogger().info(supplier);
        }
    }

    public static void setInitState(int value) {
        initState = value;
    }

    public static int getInitState() {
        return initState;
    }

    /**
     * Example: initState 0 gives 58, and after the constructor sets 59 it gives 0.
     */
    public static int computeInitCode() {
        return getInitState() == 0 ? 58 : 0;
    }

    /**
     * Decodes one-, two- and three-byte sequences into chars; bytes below 192 are taken as they
     * are, and a three-byte lead with fewer than two bytes after it is dropped. Example: 0xC3 0xA9
     * gives (3 << 6) | 0x29 = 0xE9.
     */
    private static String decodeModifiedUtf8(byte[] buffer) {
        int n = 0;
        int length = buffer.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value = 0xff & buffer[i];
            if (value < 192) {
                chars[n++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                chars[n++] = (char) (high | (char) (buffer[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (buffer[i] & 0x3f) << 6);
                i++;
                chars[n++] = (char) (middle | (char) (buffer[i] & 0x3f));
            }
        }
        return new String(chars, 0, n);
    }

    /**
     * The index comes from stringHash XOR the low 15 bits of seed XOR 0x4f1 and must fall within 0
     * to 3; seed's eight bytes, most significant first, are the DES key for that entry.
     */
    private static String decryptString(int stringHash, long seed) {
        try {
            int index = stringHash ^ (int) (seed & 0x7fffL) ^ 0x4f1;
            if (decodedCache[index] == null) {
                Object[] data;
                try {
                    // Each thread gets its own cipher objects, created on its first lookup and
                    // reused afterwards.
                    Long threadId = Thread.currentThread().getId();
                    data = (Object[]) threadCache.get(threadId);
                    if (data == null) {
                        data = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadCache.put(threadId, data);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte) (seed << i * 8 >>> 56);
                }
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) data[1]).generateSecret(desKeySpec);
                ((Cipher) data[0]).init(2, secretKey, (IvParameterSpec) data[2]);
                byte[] encryptedBytes = stringTable[index].getBytes("ISO-8859-1");
                decodedCache[index] = LpxPluginImpl.decodeModifiedUtf8(((Cipher) data[0]).doFinal(encryptedBytes));
            }
            return decodedCache[index];
        } catch (Throwable throwable) {
            throw LpxPluginImpl.rethrow(throwable);
        }
    }

    /**
     * Decrypts the string on the first call, then relinks the call site to a constant that ignores
     * its int and long arguments, so later calls return the string without decrypting it again.
     */
    private static Object bootstrapStringSite(MethodHandles.Lookup lookup, MutableCallSite callSite, String methodName, Object[] args) {
        int index = (Integer) args[0];
        long key = (Long) args[1];
        String decodedString = LpxPluginImpl.decryptString(index, key);
        // dropArguments at position 0 adds the int and long parameters, so the constant matches
        // the site's (int, long) String type.
        MethodHandle handle = MethodHandles.dropArguments(MethodHandles.constant(String.class, decodedString), 0, Integer.TYPE, Long.TYPE);
        callSite.setTarget(handle);
        return decodedString;
    }

    /**
     * The site's first target gathers all call arguments into an Object array and forwards them,
     * with lookup, site and name in front, to bootstrapStringSite; explicitCastArguments adapts
     * its Object result to the site's type.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle body = LpxPluginImpl.bootstrapStringSiteHandle();
            MethodHandle invoker = MethodHandles.insertArguments(body.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name);
            site.setTarget(MethodHandles.explicitCastArguments(invoker, type));
        }
        catch (Exception ex2) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), ex2);
        }
        return site;
    }

    /**
     * The generic cast is erased, so the original throwable, checked or not, propagates unchanged,
     * and the return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String stringSiteOne(int arg0, long arg1) {
        // Slot 0 holds this method's call site, linked on the first call; a stored linkage failure
        // is thrown again on every later call.
        LinkageCell linkageCell = LinkageCell.cells.get(0);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(0, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringIntType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapCallSiteHandle() {
        // Slot 1 caches the handle for bootstrapCallSite, which each string-site method passes to
        // LinkageCell.site.
        LinkageCell linkageCell = LinkageCell.cells.get(1);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(LpxPluginImpl.class, "", bootstrapCallSiteType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCell = LinkageCell.keep(1, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType bootstrapCallSiteType() {
        // Must match bootstrapCallSite's signature exactly for findStatic to resolve it.
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringIntType() {
        // The type invokeExact uses in each string-site method, so call arguments must be exactly
        // an int and a long.
        return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    private static String stringSiteTwo(int arg0, long arg1) {
        // Same linking pattern as stringSiteOne, using slot 2.
        LinkageCell linkageCell = LinkageCell.cells.get(2);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(2, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringIntType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSiteThree(int arg0, long arg1) {
        // Same linking pattern, using slot 3; used for the constructor's failure message.
        LinkageCell linkageCell = LinkageCell.cells.get(3);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(3, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringIntType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String stringSiteFour(int arg0, long arg1) {
        // Same linking pattern, using slot 4; used for disconnectUser's error message.
        LinkageCell linkageCell = LinkageCell.cells.get(4);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(4, LinkageCell.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", stringIntType()), null);
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkageCell.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapStringSiteHandle() {
        // Slot 5 caches the handle for bootstrapStringSite, which bootstrapCallSite wraps.
        LinkageCell linkageCell = LinkageCell.cells.get(5);
        if (linkageCell == null) {
            try {
                linkageCell = LinkageCell.keep(5, MethodHandles.lookup().findStatic(LpxPluginImpl.class, "", bootstrapStringSiteType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linkageCell = LinkageCell.keep(5, null, LinkageCell.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkageCell = LinkageCell.keep(5, null, linkageError);
            }
        }
        return (MethodHandle) linkageCell.get();
    }

    private static MethodType bootstrapStringSiteType() {
        // Must match bootstrapStringSite's parameters and Object result exactly for findStatic.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }


   /**
    * Each of the six slots holds either a linked value or the LinkageError from linking it; get
    * returns the value or throws the stored error.
    */
   private static final class LinkageCell {
       static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
       final Object value;
       final LinkageError error;

       LinkageCell(Object value, LinkageError error) {
           this.value = value;
           this.error = error;
       }

       Object get() {
           if (this.error != null) {
               throw this.error;
           }
           return this.value;
       }

       static LinkageError failure(ReflectiveOperationException reflective) {
           // A LinkageError already present as the cause is returned as it is; otherwise the
           // exception is mapped to the matching LinkageError subclass, defaulting to
           // IncompatibleClassChangeError.
           if (reflective.getCause() instanceof LinkageError) {
               return (LinkageError) reflective.getCause();
           }
           LinkageError linkage = new IncompatibleClassChangeError(reflective.getMessage());
           if (reflective instanceof IllegalAccessException) {
               linkage = new IllegalAccessError(reflective.getMessage());
           }
           if (reflective instanceof NoSuchMethodException) {
               linkage = new NoSuchMethodError(reflective.getMessage());
           }
           if (reflective instanceof NoSuchFieldException) {
               linkage = new NoSuchFieldError(reflective.getMessage());
           }
           // The cause keeps the underlying failure, or the reflective exception itself when it
           // has no cause.
           linkage.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
           return linkage;
       }

       static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
           throw (T) ex;
       }

       static Object constant(MethodHandle bootstrap, Object ... args) {
           try {
               if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                   throw new BootstrapMethodError();
               }
               return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
           }
           catch (Error error) {
               throw error;
           }
           catch (Throwable ex) {
               throw new BootstrapMethodError(ex);
           }
       }

       static Object site(MethodHandle bootstrap, Object ... args) {
           try {
               // The result must be a CallSite whose target type equals args[2]; Errors pass
               // through, and anything else is wrapped in BootstrapMethodError.
               Object site = bootstrap.invokeWithArguments(args);
               if (!(site instanceof CallSite)) {
                   throw new ClassCastException();
               }
               if (!((CallSite) site).getTarget().type().equals(args[2])) {
                   throw new WrongMethodTypeException();
               }
               return site;
           }
           catch (Error error) {
               throw error;
           }
           catch (Throwable ex) {
               throw new BootstrapMethodError(ex);
           }
       }

       static LinkageCell keep(int slot, Object value, LinkageError error) {
           // compareAndSet lets only the first writer fill a slot when threads race, and returning
           // cells.get gives every caller the same stored cell.
           cells.compareAndSet(slot, null, new LinkageCell(value, error));
           return cells.get(slot);
       }
   }

}

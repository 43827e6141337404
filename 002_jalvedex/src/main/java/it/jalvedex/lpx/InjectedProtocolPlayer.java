/*
 * Tracks one connected player's anti-cheat state: per-player check containers, Netty pipeline
 * handlers injected for that player, exemption and Bedrock flags, kick state and timestamps of
 * recent events. Packets reach handleChecks, which runs every check stored under a key in order
 * and stops at the first DENY, while flags and punishments are handed to the registry's violation
 * manager. Most public methods take a long token that is XORed with a fixed constant before being
 * passed to the next component. A static enabled flag, set true in the static initializer, selects
 * the branch taken in many methods. Two strings, a permission node and a log warning prefix, are
 * produced at run time by DES-decrypting table entries through call sites linked lazily and kept
 * in LinkageCache.
 */
package it.jalvedex.lpx;

import com.google.common.collect.Sets;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.player.PrinterData;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.CheckContainer;
import it.jalvedex.lpx.api.protocol.LPXHandler;
import it.jalvedex.lpx.api.protocol.ReceivedPacket;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

/**
 * One instance per Player. Every collaborator is fixed at construction except the handler set, the
 * flags and the timestamps.
 */
public class InjectedProtocolPlayer implements ProtocolPlayer {

    /**
     * Supplies the check manager, settings, violation manager, logger and the kick delivery used
     * below.
     */
    private final CheckRegistry checkRegistry;
    /**
     * Filled by injectHandler and emptied by uninjectHandlers; as a hash set it keeps a handler
     * added twice only once.
     */
    private final Set<LPXHandler> handlers = Sets.newHashSet();

    /**
     * Maps a check key to its container of checks; built once in the constructor and never
     * replaced.
     */
    private final Map<Object, CheckContainer<?>> checks;

    private final Player player;
    private final PlayerIdentity user;
    private final PrinterData printerData;

    /**
     * Read from the player's permissions once at construction, so a later permission change is not
     * seen by ignoreChecks.
     */
    private final boolean exemptPermission;
    /**
     * Lets kick act only once while the class is enabled.
     */
    private boolean kicked = false;
    private boolean bedrock = false;
    private boolean receivedPayload = false;

    private ReceivedPacket lastReceivedPacket;

    /**
     * Each holds the GuardRegistry time of its last update call and stays 0 until the first one.
     */
    private long lastAlert, lastPunish, lastTeleport, lastPortalTeleport, lastShears, lastContainerInteract;

    // Set to true once the class is loaded; the control flow branches on it throughout.
    private static boolean enabled;
    
    /**
     * The incoming token is first XORed with the static key, then two further tokens are derived
     * from it, one for the check manager and one for the printer data.
     */
    public InjectedProtocolPlayer(CheckRegistry checkRegistry, Player player, long token) {
        token = key ^ token;
        long checksToken = token ^ 0x28D21EC4D156L;
        long printerToken = token ^ 0x291642AC5866L;
        boolean enabledState = isEnabled();
        boolean active = enabledState;

        this.checkRegistry = checkRegistry;
        this.player = player;
        this.user = ApiProvider.getAPI().getPlayerManager().getUser(player);
        // The node name comes from permissionSite, and its seed is XORed with the token, so the
        // decrypted name depends on the token passed in.
        this.exemptPermission = player.hasPermission(permissionSite(25430, 0x1B39F8A5279AB10BL ^ token));
        this.checks = checkRegistry.getCheckManager().createPlayerChecks(this, checksToken);
        this.printerData = new PrinterDataImpl(checkRegistry, this, printerToken);
        // When the static flag is false, ConfigRegistry is notified with an array of four null
        // strings.
        if (!active) {
            ConfigRegistry.notifyState(new String[4]);
        }

    }

    @Override
    public Player getPlayer() {
        return this.player;
    }

    @Override
    public PlayerIdentity getUser() {
        return this.user;
    }

    @Override
    public PrinterData getPrinterData() {
        return this.printerData;
    }

    @Override
    public boolean isBedrock() {
        return this.bedrock;
    }

    @Override
    public void setBedrock(boolean bedrock) {
        this.bedrock = bedrock;
    }

    @Override
    public boolean hasReceivedPayload() {
        return this.receivedPayload;
    }

    @Override
    public void setReceivedPayload(boolean receivedPayload) {
        this.receivedPayload = receivedPayload;
    }

    public CheckRegistry getPlugin(Object[] args) {
        return this.checkRegistry;
    }

    @Override
    public Map<Object, CheckContainer<?>> getChecks() {
        return this.checks;
    }

    /**
     * While enabled, a key with no container yields CheckManager.EMPTY_CONTAINER instead of null,
     * so callers such as handleChecks and getCheck can iterate the result directly; while
     * disabled, the raw map lookup is returned and may be null.
     */
    @Override
    public CheckContainer getChecks(long token, Object checkKey) {
        int disabled = (isDisabled() ? 1 : 0);
        CheckContainer<?> stored = this.checks.get(checkKey);
        CheckContainer container = stored;

        if (disabled != 0) {
            return container;
        } else {
            return container != null ? stored : CheckManager.EMPTY_CONTAINER;
        }
    }

    @Override
    public CheckResult handleChecks(Object checkKey, long token, Object packet) {
        long containerToken = token ^ 0x67CF249C861FL;
        long handleToken = token ^ 0x7EC2BA3EDECDL;
        // The derived token is split into its upper 32 bits and its lower 32 bits as an unsigned
        // value; for example 0x0000000500000007 gives high 5 and low 7, and both go to every
        // check.
        int high = (int) (handleToken >>> 32);
        long low = handleToken << 32 >>> 32;
        int disabled = (isDisabled() ? 1 : 0);
        CheckResult result = CheckResult.ALLOW;
        Iterator iterator = this.getChecks(containerToken, checkKey).iterator();

        while (iterator.hasNext()) {
            Check check = (Check) iterator.next();
            if (disabled != 0) {
                return result;
            }

            // This branch overwrites result only while it is not CHANGE; the else branch runs the
            // check but keeps CHANGE unless the check denies.
            if (result != CheckResult.CHANGE) {
                result = check.handle(packet, high, low);
                if (disabled != 0) {
                    return result;
                }

                if (result == CheckResult.DENY) {
                    return result;
                }
            } else {
                CheckResult handled = check.handle(packet, high, low);
                if (disabled != 0) {
                    return handled;
                }

                if (handled == CheckResult.DENY) {
                    return handled;
                }
            }

            if (disabled != 0) {
                break;
            }
        }

        return result;
    }

    @Override
    public Check getCheck(long token, Object checkKey, CheckType type, LPX lpx) {
        int active = (isEnabled() ? 1 : 0);
        Iterator iterator = this.getChecks(token, checkKey).iterator();

        while (iterator.hasNext()) {
            Check<?> check = (Check) iterator.next();
            if (active == 0) {
                return check;
            }

            if (check.getType() == type) {
                return check;
            }

            if (active == 0) {
                return null;
            }
        }

        return null;
    }

    @Override
    public void injectHandler(LPXHandler handler, int high, char middle, char low, ChannelPipeline pipeline) {
        // Packs the parts into one long, high in bits 32–63, middle in bits 16–31 and low in bits
        // 0–15; for example high 1, middle 2, low 3 gives 0x0000000100020003.
        long packet = (long) high << 32 | (long) middle << 48 >>> 32 | (long) low << 48 >>> 48;
        long injectToken = packet ^ 0x306FCB48166CL;
        // The handler is recorded before inject runs, so it stays in the set even if inject
        // throws.
        this.handlers.add(handler);
        handler.inject(injectToken, pipeline);
    }

    @Override
    public void uninjectHandlers() {
        long token = key ^ 0x719CAF16EEBL;
        int active = (isEnabled() ? 1 : 0);

        try {
            Channel channel = (Channel) ApiProvider.getAPI().getPlayerManager().getChannel(this.player);
            if (active == 0) {
                return;
            }

            if (channel != null) {
                // A null pipeline skips the loop, but the set is still cleared afterwards.
                Optional.ofNullable(channel.pipeline()).ifPresent((pipeline) -> {
                    this.handlers.forEach((handler) -> {
                        // This token depends only on the static key, so each handler receives the
                        // same value.
                        long seed = key ^ 0x4FBB4B1CFEE1L;
                        long uninjectToken = seed ^ 0x5A6399459E02L;
                        handler.uninject(uninjectToken, pipeline);
                    });
                });
            }

            this.handlers.clear();
        } catch (Exception e) {
            // The supplier builds the decrypted prefix and player name only if the logger accepts
            // WARNING.
            this.checkRegistry.getLogger().log(Level.WARNING, e, () -> {
                long seed = key ^ 0x26528E560C40L;
                return warningSite(10424, 0x16D27FBBC9505058L ^ seed) + this.player.getName();
            });
        }

    }

    @Override
    public void sendPrefixMessage(String msg) {
        // The configured prefix, one space, then the message.
        this.player.sendMessage(this.checkRegistry.getSettings(new Object[0]).getMessages(new Object[0]).getPrefix(new Object[0]) + " " + msg);
    }

    @Override
    public ReceivedPacket getLastReceivedPacket() {
        return this.lastReceivedPacket;
    }

    @Override
    public long getLastAlert() {
        return this.lastAlert;
    }

    @Override
    public long getLastPunish() {
        return this.lastPunish;
    }

    @Override
    public long getLastTeleport() {
        return this.lastTeleport;
    }

    @Override
    public long getLastPortalTeleport() {
        return this.lastPortalTeleport;
    }

    @Override
    public long getLastShears() {
        return this.lastShears;
    }

    @Override
    public long getLastContainerInteract() {
        return this.lastContainerInteract;
    }

    @Override
    public void setLastReceivedPacket(ReceivedPacket lastReceivedPacket) {
        this.lastReceivedPacket = lastReceivedPacket;
    }

    @Override
    public void updateLastPunish() {
        this.lastPunish = GuardRegistry.currentTime(new Object[0]);
    }

    @Override
    public void updateLastAlert() {
        this.lastAlert = GuardRegistry.currentTime(new Object[0]);
    }

    @Override
    public void updateLastTeleport() {
        this.lastTeleport = GuardRegistry.currentTime(new Object[0]);
    }

    @Override
    public void updateLastPortalTeleport() {
        this.lastPortalTeleport = GuardRegistry.currentTime(new Object[0]);
    }

    @Override
    public void updateLastShears() {
        this.lastShears = GuardRegistry.currentTime(new Object[0]);
    }

    @Override
    public void updateLastContainerInteract() {
        this.lastContainerInteract = GuardRegistry.currentTime(new Object[0]);
    }

    @Override
    public void flag(Check check, long token, Object packet, FlagInfo... info) {
        long flagToken = token ^ 0x3394614445A2L;
        this.checkRegistry.getViolationManager(new Object[0]).handleFlag(new Object[]{flagToken, this, check, info});
    }

    @Override
    public void punish(long token, Check check) {
        long punishToken = token ^ 0x58CF9254BBDAL;
        this.checkRegistry.getViolationManager(new Object[0]).handlePunishment(new Object[]{this, punishToken, check});
    }

    @Override
    public void kick(String message, long token) {
        long kickToken = token ^ 0x172E349160BEL;
        boolean disabled = isDisabled();
        if (!disabled) {
            if (this.kicked) {
                return;
            }
            this.kicked = true;
        }
        this.checkRegistry.sendMessageAndClose(new Object[]{kickToken, this.player, message});
    }

    @Override
    public boolean isKicked(long token) {
        boolean disabled = isDisabled();
        boolean state = this.kicked;
        boolean current = state;

        if (!disabled) {
            if (state) {
                return true;
            }

            state = this.player.isOnline();
            current = state;
            if (!disabled) {
                if (!state) {
                    return true;
                }

                return false;
            }
        }

        return current;
    }

    @Override
    public boolean ignoreChecks(long token) {
        boolean active = isEnabled();
        boolean result = this.bedrock;

        if (!active) {
            return result;
        }

        if (result) {
            return true;
        }

        result = this.checkRegistry.getSettings(new Object[0]).getCheckSettings(new Object[0]).isExemptPermissionEnabled(new Object[0]);
        if (token >= 0L) {
            if (active) {
                if (!result) {
                    return false;
                }

                result = this.exemptPermission;
            }
        }

        return result;
    }

    @Override
    public boolean hasExemptPermission() {
        return this.exemptPermission;
    }

    /**
     * Static, so one value is shared by every instance.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isDisabled() {
        return !isEnabled();
    }

    /**
     * Base value XORed into the tokens used throughout the class.
     */
    private static final long key = 129448021933260L;
    private static final String[] encryptedStrings;
    /**
     * Parallel to encryptedStrings: each slot holds the decrypted text once its entry has been
     * decrypted.
     */
    private static final String[] decryptedCache = new String[2];

    /**
     * Keyed by thread id so that each thread reuses its own Cipher, which holds state after init.
     */
    private static final Map cipherCache = new HashMap<>(13);

    // Derives a DES key from the long and decrypts the string at the derived index, caching the result
    private static String decryptString(int encryptedValue, long keyLong) {
        try {
            // The slot index is encryptedValue XOR the low 15 bits of keyLong XOR a constant, and
            // it must land in 0..1 or the array access throws.
            int index = encryptedValue ^ (int) (keyLong & 0x7FFF) ^ 0x486C;
            if (decryptedCache[index] == null) {
                Object[] cipherState;
                try {
                    Long threadId = Thread.currentThread().getId();
                    cipherState = (Object[]) cipherCache.get(threadId);
                    if (cipherState == null) {
                        // DES in CBC mode with PKCS5 padding and an all-zero IV; the factory and
                        // IV are stored with the cipher for reuse.
                        cipherState = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        cipherCache.put(threadId, cipherState);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // Key bytes are keyLong in big-endian order; for example 0x0102030405060708 gives
                // bytes 01 through 08.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (keyLong >>> 56);

                for (int j = 1; j < 8; ++j) {
                    keyBytes[j] = (byte) (keyLong << j * 8 >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) cipherState[1]).generateSecret(spec);
                ((Cipher) cipherState[0]).init(2, secretKey, (IvParameterSpec) cipherState[2]);
                byte[] encryptedBytes = encryptedStrings[index].getBytes("ISO-8859-1");
                // Decryption runs only the first time a slot is requested, and later calls return
                // the cached text.
                decryptedCache[index] = decodeModifiedUtf8(((Cipher) cipherState[0]).doFinal(encryptedBytes));
            }
            return decryptedCache[index];
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown unchanged without being wrapped.
            throw rethrow(t);
        }
    }

    /**
     * Decodes one-, two- and three-byte sequences: bytes below 0xC0 become chars directly, a lead
     * byte from 0xC0 to 0xDF takes one follow byte, and a higher lead takes two follow bytes only
     * if at least two remain, otherwise it is dropped. For example C3 A9 gives (0x03 << 6) | 0x29
     * = 0xE9. The array is sized to the byte count as an upper bound, and count marks the chars
     * actually written.
     */
    private static String decodeModifiedUtf8(byte[] encryptedBytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = encryptedBytes.length];

        for (int i = 0; i < length; ++i) {
            int value;
            if ((value = 0xFF & encryptedBytes[i]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                chars[count++] = (char) ((char) (value & 0x1F) << 6 | (char) (encryptedBytes[++i] & 0x3F));
            } else if (i < length - 2) {
                chars[count++] = (char) ((char) (value & 0xF) << 12 | (char) (encryptedBytes[++i] & 0x3F) << 6 | (char) (encryptedBytes[++i] & 0x3F));
            }
        }

        return new String(chars, 0, count);
    }

    /**
     * The generic cast lets a checked Throwable be thrown without declaring it, and the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T 
    { 
        throw (T) t; 
    }

    // Decrypts the encrypted string table once when the class is loaded
    static {
        try {
            // Sets the flag before any other step, so it is already true when the table is built.
            setEnabled(true);
            long k = key ^ 0x1B585727B2A3L;

            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            // Same big-endian key layout as decryptString.
            for (int j = 1; j < 8; ++j) keyBytes[j] = (byte) (k << j * 8 >>> 56);
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            String[] decryptedTable = new String[2];
            int count = 0;
            String placeholder = "";
            int expected = "".length();
            int chunkLength = 64;
            int i = -1;

            // The first chunk has a fixed length of 64 chars; after each chunk, the char at the
            // new offset gives the next chunk's length, and the increment at the loop top skips
            // it. The loop stops once the offset reaches the expected total length.
            while (true) {
                i++;
                // Each decrypted chunk is decoded and interned before it is stored in the table.
                String decrypted = decodeModifiedUtf8(cipher.doFinal(placeholder.substring(i, i + chunkLength).getBytes("ISO-8859-1"))).intern();
                decryptedTable[count++] = decrypted;
                if ((i += chunkLength) >= expected) {
                    break;
                }
                chunkLength = placeholder.charAt(i);
            }

            encryptedStrings = decryptedTable;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * After decrypting, it relinks the call site to a constant handle that ignores the (int, long)
     * arguments, so later calls through the same site return the cached string without decrypting
     * again.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] extra) {
        String dec = decryptString(((Integer) extra[0]).intValue(), ((Long) extra[1]).longValue());
        callSite.setTarget(MethodHandles.dropArguments(
            MethodHandles.constant(String.class, dec), 
            0, int.class, long.class
        ));
        return dec;
    }

    private static CallSite BOOTSTRAP(MethodHandles.Lookup lookup, String name, MethodType type) 
    {
        MutableCallSite callSite = new MutableCallSite(type);
        try
        {
            MethodHandle collector = MethodHandles.insertArguments(bootstrapConstantHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name);
            MethodHandle target = MethodHandles.explicitCastArguments(collector, type);
            callSite.setTarget(target);
            return callSite;
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
        }
    }
    
    private static String permissionSite(int value, long seed)
    {
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null)
        {
            try
            {
                linked = LinkageCache.keep(0, LinkageCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error)
            {
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try
        {
            // invokeExact needs the exact (int, long) String signature, which the String cast and
            // the argument types here supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, seed);
        }
        catch (Throwable thrown)
        {
            throw LinkageCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapCallSiteHandle()
    {
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null)
        {
            try
            {
                linked = LinkageCache.keep(1, MethodHandles.lookup().findStatic(InjectedProtocolPlayer.class, "", bootstrapCallSiteType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            }
            catch (LinkageError error)
            {
                linked = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapCallSiteType()
    {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    
    private static MethodType decryptStringType()
    {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String warningSite(int value, long seed)
    {
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null)
        {
            try
            {
                linked = LinkageCache.keep(2, LinkageCache.site(bootstrapCallSiteHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            }
            catch (LinkageError error)
            {
                linked = LinkageCache.keep(2, null, error);
            }
        }
        try
        {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(value, seed);
        }
        catch (Throwable thrown)
        {
            throw LinkageCache.pass(thrown);
        }
    }
    
    private static MethodHandle bootstrapConstantHandle()
    {
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null)
        {
            try
            {
                linked = LinkageCache.keep(3, MethodHandles.lookup().findStatic(InjectedProtocolPlayer.class, "", bootstrapConstantType()), null);
            }
            catch (ReflectiveOperationException error)
            {
                linked = LinkageCache.keep(3, null, LinkageCache.failure(error));
            }
            catch (LinkageError error)
            {
                linked = LinkageCache.keep(3, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapConstantType()
    {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }
    
    private static final class LinkageCache
    {
        private static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<LinkageCache>(4);
        private final Object data;
        private final LinkageError error;
        
        private LinkageCache(Object data, LinkageError error)
        {
            this.data = data;
            this.error = error;
        }
        
        private static LinkageCache keep(int cell, Object boot, LinkageError error)
        {
            // compareAndSet keeps only the first entry when threads race, and the method returns
            // whatever the slot holds, which may be another thread's entry.
            cells.compareAndSet(cell, null, new LinkageCache(boot, error));
            return cells.get(cell);
        }
        
        Object get()
        {
            // A stored error is thrown again on each call instead of retrying the link.
            if (this.error != null) throw this.error;
            return this.data;
        }
        
        private static Object site(MethodHandle bootstrap, Object... args)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        private static Object constant(MethodHandle bootstrap, Object... args)
        {
            try
            {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error)
            {
                throw error;
            }
            catch (Throwable thrown)
            {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        private static LinkageError failure(ReflectiveOperationException ex)
        {
            LinkageError error;
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return error;
        }
        
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T
        {
            throw (T) t;
        }
    }
           
}

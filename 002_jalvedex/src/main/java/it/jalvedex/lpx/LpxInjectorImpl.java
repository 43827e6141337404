/*
 * Hooks a packet handler into a Bukkit player's Netty channel pipeline, and keeps each resulting
 * ProtocolPlayer in a concurrent map keyed by UUID. inject runs only once the channel is open,
 * active and registered and already carries three named handlers; it then builds the player and
 * handler and records them. uninject detaches the handler and drops the player from both the map
 * and the registry's entries, while getPlayer and getPlayers read the map. Handler names and log
 * text are held as DES-encrypted entries that the static initializer loads into a table. Each
 * entry is decrypted on first use, cached by slot, and reached through lazily linked call sites
 * stored in a seven-slot atomic array.
 */
package it.jalvedex.lpx;

import com.google.common.collect.Maps;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelPipeline;

import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.LPXInjector;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;

/**
 * Injects packet handlers into player pipelines and tracks the injected protocol players by UUID.
 */
public class LpxInjectorImpl implements LPXInjector {

    /**
     * Base value from which every derived key in the class is computed by XOR, so changing it
     * changes all of them.
     */
    private static final long key = 96444467507946L;
    private final CheckRegistry registry;
    /**
     * Created with Guava's newConcurrentMap, so other threads can read and write it; getPlayers
     * returns this live map itself.
     */
    private final Map<UUID, ProtocolPlayer> players;

    /**
     * Static, so one flag is shared by every instance; inject and uninject each read it once at
     * the start of a call.
     */
    private static boolean disabled;

    /**
     * Ciphertext table, indexed by the same computed slot as stringCache.
     */
    private static final String[] encryptedStrings;
    /**
     * Decrypted values; a slot stays null until decryptString first fills it.
     */
    private static final String[] stringCache;
    /**
     * Raw HashMap from a thread id to an Object[3] holding that thread's cipher, key factory and
     * IV spec.
     */
    private static final Map threadCipherCache = new HashMap(13);

    static {
        // Any failure here is rethrown unchecked through sneakyThrow, so class initialization
        // fails instead of leaving the tables half built.
        try {
            setDisabled(false);

            // Create the DES cipher used for the packed string table
            long cipherKey = key ^ 0x47f77db97cb9L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            // Splits the 64-bit key big-endian into eight bytes; for byte n, shifting left by n*8
            // and then unsigned right by 56 leaves bits 63-8n down to 56-8n in the low byte, so
            // n=1 yields the second-highest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (cipherKey >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (int) (cipherKey << n * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, so each doFinal below turns table bytes back into
            // plaintext.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Read both length-prefixed segments of the string table
            String[] strings = new String[5];
            int count = 0;
            String source = "";
            int sourceLength = ""
                    .length();
            // Length of the first chunk; each later chunk length is read from the char that
            // follows the previous chunk.
            char chunkLength = '\u0010';
            int index = -1;
            // Labelled so the inner switch can either restart reading with continue outer or
            // finish with break outer.
            outer:
            while (true) {
                index++;
                String chunk = source.substring(index, index + chunkLength);
                // -1 selects the default branch while the first segment is read; it becomes 0 once
                // the second segment starts.
                int segment = -1;
                while (true) {
                    // ISO-8859-1 maps each char 0-255 to exactly one byte, so the ciphertext bytes
                    // come through unchanged before decryption and decoding.
                    String value = decodeModifiedUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                    switch (segment) {
                        // Second segment: after its last chunk the filled array is published and
                        // the static stringCache is sized to match.
                        case 0:
                            strings[count++] = value;
                            if ((index += chunkLength) < sourceLength) {
                                chunkLength = source.charAt(index);
                                break;
                            }
                            encryptedStrings = strings;
                            stringCache = new String[5];
                            break outer;
                        // First segment: if chunks remain, reading resumes at the top of the outer
                        // loop; otherwise the second source is loaded, with a starting chunk
                        // length of ' ' (32).
                        default:
                            strings[count++] = value;
                            if ((index += chunkLength) < sourceLength) {
                                chunkLength = source.charAt(index);
                                continue outer;
                            }
                            source = "";
                            sourceLength = ""
                                    .length();
                            chunkLength = ' ';
                            index = -1;
                            break;
                    }
                    // Steps past the length char to the first char of the next chunk.
                    index++;
                    chunk = source.substring(index, index + chunkLength);
                    segment = 0;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The map is created before the config check, so it exists even when the early return is
     * taken.
     */
    public LpxInjectorImpl(CheckRegistry registry, long seed) {

        boolean enabled = isEnabled();
        this.players = Maps.newConcurrentMap();
        this.registry = registry;
        if (ConfigRegistry.getConfig() == null) {
            return;
        }
        setDisabled(!enabled);

    }

    @Override
    public boolean inject(Player player) {
        // Each key is a constant XOR seed; injectKey is then split into an int from its high 32
        // bits and two chars from bits 31..16 and 15..0, which are all passed to injectHandler.
        long seed = key ^ 0x7c9e240523f9L;
        long handlerKey = seed ^ 0x768daf7cecd3L;
        long playerKey = seed ^ 0x500ee6a4f7efL;
        long failureKey = seed ^ 0x25f3dfed3494L;
        long injectKey = seed ^ 0x615c55b8733aL;
        int injectInt = (int) (injectKey >>> 32);
        int injectFirstChar = (int) (injectKey << 32 >>> 48);
        int injectSecondChar = (int) (injectKey << 48 >>> 48);
        boolean impossibleSequence = LpxInjectorImpl.isDisabled();
        UUID uuid = player.getUniqueId();

        // a player still tracked from an earlier injection is dropped first
        if (!impossibleSequence && players.containsKey(uuid)) {
            // The Supplier form of log builds and decrypts the message only when WARNING is
            // loggable.
            registry.getLogger().log(Level.WARNING, () -> {
                long messageKey = key ^ 0x4289e512a26fL;
                return stringSite0(3105, 0x3a8487b8243fa8abL ^ messageKey) + player.getName() + "";
            });
            // The stale entry is removed before any check runs, so a later failure leaves no entry
            // for this player.
            players.remove(uuid);
        }

        try {
            // The player manager returns the channel untyped, and it is cast to a Netty Channel
            // here.
            Channel channel = (Channel) LpxApi
                    .getAPI()
                    .getPlayerManager()
                    .getChannel(player);

            if (channel == null && !impossibleSequence) {
                return false;
            }

            ChannelPipeline pipeline = channel.pipeline();
            if (pipeline == null) {
                return false;
            }

            // Each failed state check returns false without throwing, so the player is never added
            // to the map.
            boolean isNotOpen = !impossibleSequence && !channel.isOpen();
            if (isNotOpen) return false;

            boolean isNotActive = !impossibleSequence && !channel.isActive();
            if (isNotActive) return false;

            boolean isNotRegistered = !impossibleSequence && !channel.isRegistered();
            if (isNotRegistered) return false;

            boolean isEmptyHandler = !impossibleSequence  && pipeline.toMap().isEmpty();
            if (isEmptyHandler) return false;

            // all three handlers must be present in the pipeline
            ChannelHandler handler = pipeline.get(stringSite1(27597, 0x32f2c87a06aeced0L ^ seed));
            if (!impossibleSequence) {
                if (handler == null) {
                    return false;
                }
                handler = pipeline.get(stringSite2(1181, 0x47af607fdf1aa183L ^ seed));
                if (handler == null) {
                    return false;
                }
                handler = pipeline.get(stringSite3(20676, 0x29afa1b6763a75deL ^ seed));
            }
            if (handler == null) {
                return false;
            }

            // Created before the Bedrock check, because the flag is set on this instance.
            ProtocolPlayer protocolPlayer = new InjectedProtocolPlayer(registry, player, playerKey);

            // mark Bedrock players before injecting handlers
            boolean isBedrockPlayer = !impossibleSequence
                    && registry.getSettings(new Object[0]).getOptions(new Object[0]).isBedrockEnabled(new Object[0])
                    && player.getUniqueId().getMostSignificantBits() == 0L;
            if (isBedrockPlayer) protocolPlayer.setBedrock(true);

            // Receives the pipeline together with the split parts of injectKey.
            protocolPlayer.injectHandler(
                    new PacketInjectHandler(registry, protocolPlayer, handlerKey), injectInt,
                    (char) injectFirstChar, (char) injectSecondChar, pipeline
            );
            // Settings are read on every call, so a changed option takes effect on the next
            // injection.
            boolean logInjection = registry.getSettings(new Object[0]).getOptions(new Object[0]).shouldLogInjection(new Object[0]);

            if (logInjection && !impossibleSequence) {
                // pipeline.toMap() is taken only if INFO is loggable, because it runs inside the
                // supplier.
                registry.getLogger().info(() -> {
                    long messageKey = key ^ 0x7bd585960e1eL;
                    return player.getName() + stringSite4(12108, 0x2771f03f290027b4L ^ messageKey)
                            + pipeline.toMap();
                });
            }

            // Recorded only after injectHandler has returned without throwing.
            players.put(uuid, protocolPlayer);
            return true;
        } catch (Exception e) {
            // Any exception from the steps above goes to the registry along with the player and
            // failureKey, and the map is left without an entry.
            registry.handleInjectionFailure(new Object[]{player, e, failureKey});
            return false;
        }
    }

    /**
     * With a non-negative duration while enabled, the player is dropped from the map and the
     * registry entries; force skips only the handler removal. Otherwise reportError gets an array
     * whose size encodes the path: 1 or 0 for a negative duration (force or not), and 3 when
     * disabled.
     */
    @Override
    public void uninject(Player player, boolean force, long duration) {

        boolean enabled = isEnabled();
        int arraySize = force ? 1 : 0;
        if (duration >= 0L) {
            if (enabled) {
                if (!force) {
                    getPlayer(player).ifPresent(ProtocolPlayer::uninjectHandlers);
                }
                players.remove(player.getUniqueId());
                registry.getRegistries(new Object[0]).getEntries(new Object[0]).remove(player.getUniqueId());
                return;
            }
            arraySize = 3;
        }

        ConfigRegistry.reportError(new String[arraySize]);
    }

    @Override
    public Optional<ProtocolPlayer> getPlayer(Player player) {
        // ofNullable turns an untracked UUID into an empty Optional.
        return Optional.ofNullable(players.get(player.getUniqueId()));
    }

    @Override
    public Optional<ProtocolPlayer> getPlayer(PlayerIdentity playerIdentity) {
        return Optional.ofNullable(players.get(playerIdentity.getUUID()));
    }

    @Override
    public Map<UUID, ProtocolPlayer> getPlayers() {
        return players;
    }

    /**
     * Static, so the change applies to every instance at once.
     */
    public static void setDisabled(boolean disabled) {
        LpxInjectorImpl.disabled = disabled;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public static boolean isEnabled() {

        var ex = isDisabled();

        return ex == false;
    }

    /**
     * Decrypts an encrypted string
     *
     * @param id String id
     * @param cipherKey decryption key
     */
    private static String decryptString(int id, long cipherKey) {
        try {

            // Look up the cached decrypted string
            String s = stringCache[ (id ^ ((int) (cipherKey & 0x7fff)) ^ 0x740d)];

            // Decrypt the string if it has not been decrypted yet
            if (s == null) {

                // Look up the cipher state cached for this thread
                Object[] cipherState;

                // Create a cipher for the thread if it does not exist
                try {

                    // The thread id is boxed to a Long, which becomes the map key.
                    Long threadId = Thread.currentThread().getId();
                    cipherState = (Object[]) threadCipherCache.get(threadId);

                    if (cipherState == null) {

                        cipherState = new Object[3];

                        cipherState[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        cipherState[1] = SecretKeyFactory.getInstance("DES");
                        cipherState[2] = new IvParameterSpec(new byte[8]);

                        threadCipherCache.put(threadId, cipherState);
                    }

                } catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }

                // Create a DES key
                byte[] keyBytes = new byte[8];

                // Same big-endian split as the static initializer, written as one loop starting at
                // n=0, since a shift of 0 followed by >>>56 yields the top byte.
                for (int n = 0; n < 8; n++) {

                    keyBytes[n] = ((byte) ((int) (cipherKey << n * 8 >>> 56)));
                }

                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey key = ((SecretKeyFactory) cipherState[1]).generateSecret(desKeySpec);

                // Decrypt the string
                ((Cipher) cipherState[0]).init(2, key, (IvParameterSpec) cipherState[2]);
                // keyBytes is reused to hold the ciphertext for this slot.
                keyBytes = encryptedStrings[ (id ^ ((int) (cipherKey & 0x7fff)) ^ 0x740d)]
                        .getBytes("ISO-8859-1");

                // put the decrypted string in the array
                stringCache[ (id ^ ((int) (cipherKey & 0x7fff)) ^ 0x740d)] = decodeModifiedUtf8(
                        ((Cipher) cipherState[0]).doFinal(keyBytes));
            }

            return stringCache[ (id ^ ((int) (cipherKey & 0x7fff)) ^ 0x740d)];
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static Exception wrapException(Exception exception) {
        return exception;
    }

    /**
     * Bytes below 192 become one char, bytes 192-223 start a two-byte sequence, and bytes from 224
     * up start a three-byte sequence, decoded only if two more bytes follow and otherwise skipped.
     * The char array is sized to the byte count because every char uses at least one byte. For
     * example, 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
     */
    private static String decodeModifiedUtf8(byte[] bytes) {

        int index = 0;
        int length = 0;
        char[] chars = new char[bytes.length];

        while (index < bytes.length) {

            // next char
            int c;
            if ((c = 0xFF & bytes[index]) < 192) {
                chars[length++] = (char) c;
            } else if (c < 224) {
                chars[length++] = (char) ((char) (c & 0x1f) << 6 |
                        (char) (bytes[++index] & 0x3f));
            } else if (index < bytes.length - 2) {
                chars[length++] = (char) ((char) (c & 0xf) << 12 |
                        (char) (bytes[++index] & 0x3f) << 6 |
                        (char) (bytes[++index] & 0x3f));
            }

            ++index;
        }

        return new String(chars, 0, length);
    }

    /**
     * Decrypts once, then retargets the site to a constant handle that ignores its int and long
     * arguments, so later calls return the value without decrypting.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
        String value = decryptString((Integer) arguments[0], (Long) arguments[1]);
        site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, Integer.TYPE, Long.TYPE));
        return value;
    }

    /**
     * The initial target packs the (int, long) arguments into an Object[] and prepends lookup,
     * site and name for bootstrapConstant; explicitCastArguments then adapts the Object return to
     * the String the site's type declares.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapCollector().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
            return site;
        } catch (Exception exception) {
            throw new RuntimeException("" + "" + name + "" + type.toString(), exception);
        }
    }

    /**
     * The unchecked cast to T lets checked throwables propagate without a throws clause; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the linked result or the linkage error for each of seven slots: 0 and 2-5 for the
     * string sites, 1 and 6 for the bootstrap handles.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet means the first writer wins, and returning the slot's current content
         * gives every racing thread the same linkage.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a slot that failed to link keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Rejects a result that is not a CallSite or whose target type differs from args[2];
         * Errors pass through, and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters, then passes the result through an identity handle of type args[2], which
         * casts it.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Uses an existing LinkageError cause as is; otherwise it maps each reflective failure to
         * the matching LinkageError subclass, falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used by the string sites.
         */
        static <X extends Throwable> RuntimeException pass(Throwable throwable) throws X {
            throw (X) throwable;
        }
    }

    /**
     * Resolved once and cached in slot 1; a failed lookup is also cached, so later calls rethrow
     * it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LpxInjectorImpl.class, "", bootstrapLookupType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Standard invokedynamic bootstrap shape: (Lookup, String, MethodType) returning CallSite.
     */
    private static MethodType bootstrapLookupType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Type of every string site; invokeExact needs exactly (int, long)String.
     */
    private static MethodType intLongStringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Handle to bootstrapConstant, cached in slot 6 the same way as slot 1.
     */
    private static MethodHandle bootstrapCollector() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(LpxInjectorImpl.class, "", bootstrapConstantType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches bootstrapConstant's parameter list, with the packed arguments as the final Object[].
     */
    private static MethodType bootstrapConstantType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
    }

    /**
     * Links slot 0 on first call and then invokes its current target, which after the first call
     * is the constant handle.
     */
    private static String stringSite0(int key, long cipher) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(key, cipher); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Same scheme as stringSite0, using slot 2.
     */
    private static String stringSite1(int key, long cipher) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(key, cipher); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Same scheme, using slot 3.
     */
    private static String stringSite2(int key, long cipher) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(key, cipher); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Same scheme, using slot 4.
     */
    private static String stringSite3(int key, long cipher) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(key, cipher); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    /**
     * Same scheme, using slot 5; the last of the string sites.
     */
    private static String stringSite4(int key, long cipher) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intLongStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try { return (String)((CallSite)linked.get()).getTarget().invokeExact(key, cipher); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

}

/*
 * Routes check violations and punishments to staff chat, the console log, a bounded flag history,
 * a plugin event and configured commands, and holds the static machinery that resolves the text
 * and number constants those paths use. Each public method takes an Object[] whose long entry is
 * XORed with the static seed and then with fixed values, and those derived keys go to private
 * accessors. Each accessor links a call site once, keeps it in CallSiteLinkage.cells, and has it
 * decrypt one value on first use and relink to return that value directly. Every broadcast shares
 * the alertSubscribers opt-out set, sendAlertMessage is throttled by one lastAlertTime for all
 * players, and punishment pacing uses per-player timestamps on ProtocolPlayer. The static
 * initialiser must finish before any of this runs, because it fills the ciphertext tables and
 * caches the accessors read.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.event.LPXAlertEvent;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Instance state is the plugin handle, the FlagLogger, the opt-out set and the alert timestamp.
 * Everything static is shared by all instances, including the decrypted-constant caches and the
 * linked call sites.
 */
public class AlertManager {

    /**
     * Source of the configuration, flag history, logger, server name and scheduler handle that the
     * alert and punishment paths read on every call.
     */
    private final ProtocolGuard plugin;
    /**
     * Built once in the constructor with a key derived from the constructor argument. handleFlag
     * sends it every flag from a player who is not kicked, and resetAlertCooldown calls its close
     * method.
     */
    private final FlagLogger alertHandler;

    // players listed here receive no alert and punishment messages
    private final Set<UUID> alertSubscribers = new HashSet<>();

    /**
     * A single timestamp for the whole instance, not one per player, so an alert sent for one
     * player also holds back sendAlertMessage for every other player until alertInterval allows it
     * again. It starts at 0 and is only written from MathUtil.now.
     */
    private long lastAlertTime = 0;

    /**
     * Static and mutable, so it is shared by all instances. The static initialiser sets it through
     * setKey before any instance exists, and getKey exposes it to other classes.
     */
    private static String key;
    /**
     * Every public method XORs its incoming long key with this value, and the static initialiser
     * XORs it with a fixed value to form the DES key, so changing it changes every derived key in
     * the class.
     */
    private static final long seed;
    /**
     * Seventeen entries produced by the first decryption pass in the static initialiser.
     * decryptString decrypts each entry a second time with a key that comes from its caller.
     */
    private static final String[] strings;
    /**
     * Same length as strings. A null slot means that entry has not yet been decrypted, and once
     * filled the slot is returned as is for every later call that maps to it.
     */
    private static final String[] stringCache;
    /**
     * Raw map from thread id to that thread's Cipher, SecretKeyFactory and IvParameterSpec triple
     * for decryptString. A thread builds its triple on its first decryption and reuses it
     * afterwards.
     */
    private static final Map callCache;
    /**
     * Three 64-bit words that decryptInt reads by slot number.
     */
    private static final long[] intKeyWords;
    /**
     * Lazily filled results of decryptInt, one per word in intKeyWords.
     */
    private static final Integer[] intCache;
    /**
     * Per-thread cipher triples for decryptInt, keyed by thread id in the same way as callCache.
     */
    private static final Map intCallCache;
    /**
     * Two 64-bit words that decryptLong reads by slot number.
     */
    private static final long[] longKeyWords;
    /**
     * Lazily filled results of decryptLong, one per word in longKeyWords.
     */
    private static final Long[] longCache;
    /**
     * Per-thread cipher triples for decryptLong, keyed by thread id.
     */
    private static final Map longCallCache;

    static {
        // All setup runs inside one try so that any failure, including checked crypto and encoding
        // exceptions, is thrown unchanged through rethrow. The JVM then reports it as a failure to
        // initialise the class, and no accessor can be used after that.
        try {
            seed = 37030229707529L;
            // A HashMap with initial capacity 13, filled later by decryptString with one entry per
            // thread that decrypts a string.
            callCache = new HashMap<>(13);
            // One derived 64-bit key. The string, int and long ciphers below all turn this same
            // value into their DES key bytes.
            long cipherKey = seed ^ 0x69e10a8f9509L;
            setKey("");
            // PKCS5Padding lets each chunk decrypt to its real length, because doFinal strips the
            // padding. The int and long ciphers use NoPadding and work on whole 8-byte blocks
            // instead.
            Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] stringKeyBytes = new byte[8];
            // Byte k holds bits 63-8k down to 56-8k. The left shift by 8k moves that byte to the
            // top, and the unsigned shift by 56 brings it down with zeros above it. For example,
            // 0x0102030405060708 gives the bytes 01, 02, … 08 in big-endian order.
            for (int k = 0; k < stringKeyBytes.length; k++) {
                stringKeyBytes[k] = (byte) ((cipherKey << k * 8) >>> 56);
            }
            // After init, each doFinal call decrypts one chunk and then resets the cipher to its
            // initialised state. Every chunk therefore starts CBC from the same IV and is
            // decrypted on its own.
            stringCipher.init(Cipher.DECRYPT_MODE, stringKeyFactory.generateSecret(new DESKeySpec(stringKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            // One array for both blobs. count keeps running across the two loops, so the second
            // blob's strings go in after the first blob's, and together they must fill at most 17
            // slots.
            String[] decrypted = new String[17];
            int count = 0;
            // two blobs of encrypted chunks: the first chunk is 16 chars long, every later one is preceded by its length
            String blob = "";
            int blobLength = blob.length();
            char chunkLength = '\u0010';
            // offset starts at -1 because each pass increments it before reading. The first
            // increment lands on 0, where the first chunk has no length character, and each later
            // increment steps over the length character. For example, the first chunk is chars 0
            // to 15, the char at 16 gives the length n, and the next chunk is substring(17, 17 +
            // n).
            int offset = -1;
            do {
                offset++;
                decrypted[count++] = bytesToString(stringCipher.doFinal(
                        blob.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                offset += chunkLength;
                // The next length is read only while characters remain, and the loop ends when
                // offset reaches the blob length exactly.
                if (offset < blobLength) {
                    chunkLength = blob.charAt(offset);
                }
            } while (offset < blobLength);
            // The second blob is read in the same way: offset goes back to -1 and the first chunk
            // length goes back to 16.
            blob = "";
            blobLength = blob.length();
            chunkLength = '\u0010';
            offset = -1;
            do {
                offset++;
                decrypted[count++] = bytesToString(stringCipher.doFinal(
                        blob.substring(offset, offset + chunkLength).getBytes("ISO-8859-1"))).intern();
                offset += chunkLength;
                if (offset < blobLength) {
                    chunkLength = blob.charAt(offset);
                }
            } while (offset < blobLength);
            // strings now holds the first-pass plaintexts. These are the inputs that decryptString
            // decrypts again with caller-supplied keys.
            strings = decrypted;
            // Starts with every slot null, so each string is decrypted on first request and not
            // here.
            stringCache = new String[17];
            intCallCache = new HashMap<>(13);

            // With NoPadding, each input must be a whole 8-byte DES block, which is why the blob
            // below is read in groups of eight characters.
            Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] intKeyBytes = new byte[8];
            for (int k = 0; k < intKeyBytes.length; k++) {
                intKeyBytes[k] = (byte) ((cipherKey << k * 8) >>> 56);
            }
            intCipher.init(Cipher.DECRYPT_MODE, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Three slots, matching intCache and the slot range that decryptInt may produce.
            long[] intWords = new long[3];
            int intCount = 0;
            String intBlob = "";
            int intBlobLength = intBlob.length();
            int intOffset = 0;
            do {
                int start = intOffset;
                // Each pass consumes exactly eight characters, one DES block, and the loop runs
                // until the offset reaches the blob length.
                intOffset += 8;
                byte[] bytes = intBlob.substring(start, intOffset).getBytes("ISO-8859-1");
                int slot = intCount++;
                long word = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] block = intCipher.doFinal(new byte[]{});
                intWords[slot] = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                        | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                        | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
            } while (intOffset < intBlobLength);
            // Published only after every word is filled, so decryptInt never sees a partly built
            // table.
            intKeyWords = intWords;
            // Starts with every slot null, so each int is worked out on its first request.
            intCache = new Integer[3];
            longCallCache = new HashMap<>(13);

            Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] longKeyBytes = new byte[8];
            for (int k = 0; k < longKeyBytes.length; k++) {
                longKeyBytes[k] = (byte) ((cipherKey << k * 8) >>> 56);
            }
            longCipher.init(Cipher.DECRYPT_MODE, longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Two slots, matching longCache and the slot range that decryptLong may produce.
            long[] longWords = new long[2];
            int longCount = 0;
            String longBlob = "";
            int longBlobLength = longBlob.length();
            int longOffset = 0;
            do {
                int start = longOffset;
                longOffset += 8;
                byte[] bytes = longBlob.substring(start, longOffset).getBytes("ISO-8859-1");
                int slot = longCount++;
                long word = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                byte[] block = longCipher.doFinal(new byte[]{});
                longWords[slot] = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                        | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                        | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
            } while (longOffset < longBlobLength);
            // Published after the loop, in the same way as intKeyWords.
            longKeyWords = longWords;
            // Starts with every slot null, so each long is worked out on its first request.
            longCache = new Long[2];
        } catch (Throwable thrown) {
            // rethrow never returns normally. The throw keyword only tells the compiler that this
            // path ends, which lets the final fields count as assigned on every path.
            throw rethrow(thrown);
        }
    }

    /**
     * The key parameter shadows the static String field of the same name. Only the long parameter
     * is changed here, and the static field stays as the initialiser left it.
     */
    public AlertManager(ProtocolGuard plugin, long key) {
        // XORing with seed first means callers pass a key already combined with seed. The
        // FlagLogger then receives a further XOR of this value.
        key = seed ^ key;
        this.plugin = plugin;
        alertHandler = new FlagLogger(key ^ 0x5b711041909cL, plugin);
    }

    /**
     * a[0] must be a boxed Long. A value of another type fails the cast, and null fails the
     * unboxing. The work is handed to the FlagLogger's close method with a key derived from that
     * value.
     */
    public void resetAlertCooldown(Object[] a) {
        final long key = seed ^ (long) a[0];
        alertHandler.close(new Object[]{key ^ 0x5e5f3ec79ef9L});
    }

    private boolean isAlertCooldownOver(Object[] a) {
        final long key = seed ^ (long) a[0];
        final ProtocolPlayer protocolPlayer = (ProtocolPlayer) a[1];
        if(!protocolPlayer.getPlayer().isOnline()) return true;
        long lastAlertInMillis = MathUtil.normalize(new Object[]{protocolPlayer.getLastAlert()});
        long toMillis = alertCooldown(15674, 0x7397fa369192931aL ^ key);

        if(lastAlertInMillis < toMillis) {
            return true;
        } else {
            protocolPlayer.updateLastAlert();
            return false;
        }
    }

    /**
     * a is {template, Player, Long key}. String.replace swaps every literal occurrence of the
     * placeholder from cell 2 for the player's name, with no regex handling, and returns the
     * template unchanged if the placeholder does not appear.
     */
    public String replacePlayerName(Object[] a) {
        final String str = (String) a[0];
        final Player player = (Player) a[1];
        final long key = seed ^ (long) a[2];
        return str.replace(messagePlayerPlaceholder(8823, 0x1b4461b8dec3b4beL ^ key), player.getName());
    }

    /**
     * a is {text, Long key}. When the throttle check fails, the message is dropped and not queued,
     * so a caller cannot tell whether it was delivered.
     */
    public void sendAlertMessage(Object[] a) {
        final String str = (String) a[0];
        final long key = seed ^ (long) a[1];
        // The value that MathUtil.normalize returns for the shared timestamp is compared with the
        // long from cell 4. While it is smaller, every call returns here without sending or
        // logging anything.
        if (MathUtil.normalize(new Object[]{lastAlertTime}) < alertInterval(13468, 0x387a2611f89d5a4bL ^ key))
            return;
        // The timestamp is taken before the message is built and sent, so the throttle applies
        // even if a later step throws.
        lastAlertTime = MathUtil.now(new Object[0]);
        // The configured prefix and the caller's text are joined by one space. The server
        // placeholder has not been replaced yet at this point.
        final String message = plugin.getConfig(new Object[0]).getMessages(new Object[0]).getPrefix(new Object[0]) + " " + str;
        // replaceServerName takes its key first and the text second, which is the reverse of this
        // method's own argument order.
        final String replace = replaceServerName(new Object[]{key ^ 0x79ebb96085d8L, message});
        final String permission = plugin.getConfig(new Object[0]).getMessages(new Object[0]).getAlertMessages(new Object[0])
                .getPermission(new Object[0]);
        // Players get it only if they hold the alert permission and are not in the opt-out set,
        // and the console logs it once either way.
        broadcastToPermitted(new Object[]{replace, permission});
    }

    /**
     * Varargs of {Long key, ProtocolPlayer, Check, FlagInfo[]}. The steps run in a fixed order:
     * kick check, FlagLogger, flag history, alert event, console log, then chat with hover text. A
     * return stops all later steps.
     */
    public void handleFlag(Object... a) {
        final long key = seed ^ (long) a[0];
        final ProtocolPlayer player = (ProtocolPlayer) a[1];
        final Check<?> flaggedCheck = (Check<?>) a[2];
        final FlagInfo[] flagInfo = (FlagInfo[]) a[3];
        // For a kicked player nothing happens at all: no logging, no history entry, no event and
        // no message.
        if(player.isKicked(key ^ 0x33e64a3839b3L)) return;
        // FlagLogger takes the player first and the key second, which is the reverse of this
        // method's argument order.
        alertHandler.handleFlag(new Object[]{player, key ^ 0x20cf189f157dL, flaggedCheck, flagInfo});
        final Deque flagHistory = plugin.getFlagHistory(new Object[0]);
        // This keeps the deque bounded, with the newest entry at the front. For example, with a
        // limit of 3 and three entries, the oldest is removed and the new one is added, leaving 3.
        // Each call removes at most one entry, so a deque that is already larger than the limit
        // only shrinks by one per flag.
        if(flagHistory.size() >= flagHistoryLimit(30361, 0x6661658136b00cecL ^ key))
            plugin.getFlagHistory(new Object[0]).removeLast();
        // The entry records the player's name and the current wall-clock time in milliseconds,
        // next to the check's options and the flag details.
        plugin.getFlagHistory(new Object[0]).addFirst(
                new CheckEntry(
                        key ^ 0x948a3525e9cL,
                        player.getPlayer().getName(),
                        flaggedCheck.getOptions(),
                        System.currentTimeMillis(),
                        flagInfo
                )
        );
        // The event's key comes from seed and a fixed value, not from the caller's key, so the
        // lambda needs nothing from the caller apart from the captured player, check and flags.
        final Runnable alert = () -> {
            final long k = seed ^ 0x57253b8c69c1L;
            final LPXAlertEvent event = new LPXAlertEvent(player, flaggedCheck, k ^ 0x5bdaac2c2974L, flagInfo);
            Bukkit.getPluginManager().callEvent(event);
        };

        // On 1.13 and newer, the event is handed to HookRegistry.runTask. On older versions it
        // fires at once on the calling thread, before the messages below are built.
        if(ApiAccess.getAPI().getServerManager().getVersion().is(VersionComparison.NEWER_THAN_OR_EQUALS, ProtocolVersion.V_1_13)) {
            HookRegistry.runTask(plugin.getPlugin(), t -> alert.run());
        } else {
            alert.run();
        }

        // A minimum VL of -1 turns off every message for this check. Otherwise a message goes out
        // only once the current VL reaches the minimum, for example VL 4 against a minimum of 5
        // sends nothing.
        final int minVl = flaggedCheck.getOptions().getCheckOptions().getMinVl();
        if(minVl != -1) {
            if(flaggedCheck.getOptions().getVl() >= minVl) {

                final PluginChannel alertMsg = plugin.getConfig(new Object[0]).getMessages(new Object[0])
                        .getAlertMessages(new Object[0]);
                // The configured format is filled in through five literal replacements: player
                // name, category, check id, current VL and maximum VL, with each placeholder text
                // taken from its own cell.
                String message = alertMsg.getFormat(new Object[0])
                        .replace(alertPlayerPlaceholder(8823, 0x1b440c7f9d33470dL ^ key), player.getPlayer().getName())
                        .replace(alertCategoryPlaceholder(9350, 0xd01372b06ec1f5L ^ key), flaggedCheck.getType().getCategory().getFormattedName())
                        .replace(alertCheckIdPlaceholder(5292, 0x682b41bf0bcf71d9L ^ key), flaggedCheck.getType().getId().name())
                        .replace(alertVlPlaceholder(31780, 0x22e05c8adcfe1946L ^ key), flaggedCheck.getOptions().getVl() + "")
                        .replace(alertMaxVlPlaceholder(9185, 0x6535991f21b6c69fL ^ key), flaggedCheck.getOptions().getCheckOptions().getMaxVL() + "");

                // This console line is written before the punishment-cooldown check below, so the
                // log gets every alert that reaches the minimum VL even when chat is held back.
                plugin.getLogger().log(Level.INFO, message);

                // While the normalized last-punish time is below the configured punishment
                // cooldown, the chat message and hover text are skipped. Only the console line
                // above has been written by then.
                if (MathUtil.normalize(new Object[]{player.getLastPunish()})
                        < plugin.getConfig(new Object[0]).getPunishment(new Object[0]).getCooldown(new Object[0])) {
                    return;
                }

                final TextComponent component = new TextComponent(message);

                StringBuilder builder = new StringBuilder();

                // getLines is called again on every pass and for the bound, so the list must keep
                // the same size while this loop runs.
                for(int i = 0; i < alertMsg.getLines(new Object[0]).size(); i ++) {
                    String s = (String) alertMsg.getLines(new Object[0]).get(i);
                    // The flags text is built again for every line, with the same content each
                    // time. With no flags it is just the text from cell 12. With two flags it is a
                    // newline followed by two bullet entries.
                    StringBuilder flags = new StringBuilder(flagInfo.length == 0
                            ? emptyFlagsText(19824, 0x1bf1fe456504a801L ^ key) : "\n");

                    // Each entry is the bullet, the flag name, the separator from cell 14, gray
                    // colour, the value, and the int from cell 13 cast to a single char.
                    for(FlagInfo info : flagInfo) {
                        flags.append(plugin.getConfig(new Object[0]).getMessages(new Object[0]).getFlagBullet(new Object[0]))
                                .append(info.getName()).append(flagNameSeparator(32605, 0x4224f2612fae1a2fL ^ key))
                                .append(ChatColor.GRAY).append(info.getValue())
                                .append((char) flagEndChar(16389, 0x64e460dd70a3a73L ^ key));
                    }
                    // Only the description and flags placeholders are replaced in hover lines. The
                    // player, VL and other placeholders stay as written.
                    s = s.replace(descriptionPlaceholder(11780, 0x25a15cf4c8ee4b78L ^ key), flaggedCheck.getType().getDescription())
                            .replace(flagsPlaceholder(28447, 0x621abed2fdcb8a67L ^ key), flags.toString());

                    builder.append(s);

                    // The separator char from cell 17 goes only between lines. Three lines
                    // therefore get two separators, and the hover text has no trailing one.
                    if(i == alertMsg.getLines(new Object[0]).size() - 1) continue;
                    builder.append((char) lineSeparatorChar(3330, 0x41148856fce7f775L ^ key));
                }

                // The hover shows the joined lines, and the visible chat text is the already
                // filled-in format message.
                component.setHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        new ComponentBuilder(builder.toString()).create()));

                // Recipients need the alert permission and must not be in alertSubscribers. The
                // same filter is used in broadcastToPermitted and handlePunishment.
                Bukkit.getOnlinePlayers().forEach(online -> {
                    if (online.hasPermission(
                            alertMsg.getPermission(new Object[0])) &&
                            !alertSubscribers.contains(
                                    online.getUniqueId())) {
                        online.getPlayer().spigot().sendMessage(component);
                    }
                });
            }
        }
    }

    /**
     * a is {ProtocolPlayer, Long key, Check}. The cooldown check, command execution and staff
     * notice all happen in this one call.
     */
    public void handlePunishment(Object[] a) {
        final ProtocolPlayer player = (ProtocolPlayer) a[0];
        final long key = seed ^ (long) a[1];
        final Check<?> punishedCheck = (Check<?>) a[2];
        // Within the punishment cooldown, the whole punishment is skipped: no commands are run and
        // no staff notice is sent.
        if (MathUtil.normalize(new Object[]{player.getLastPunish()})
                < plugin.getConfig(new Object[0]).getPunishment(new Object[0]).getCooldown(new Object[0])) {
            return;
        }

        // The timestamp is set before any command runs, so a second call during the cooldown
        // returns early even while scheduled commands from this call are still waiting to run.
        player.updateLastPunish();

        // Each configured command is handled on its own. Console-prefixed ones run immediately,
        // and all others are queued through HookRegistry.
        for (String command : punishedCheck.getOptions().getCheckOptions().getPunishCommands()) {
            // The player placeholder from cell 18 is replaced first, so both branches below
            // already have the name filled in.
            command = command.replace(commandPlayerPlaceholder(8823, 0x1b4457d32bcb3ed6L ^ key), player.getPlayer().getName());
            // The prefix comes from cell 19. A match sends the command through TellCommand on the
            // calling thread, not through the scheduler.
            if (command.startsWith(consolePrefix(17579, 0x3ee2d9c754e9580bL ^ key))) {
                // substring(4) removes the first four characters before splitting on single
                // spaces. For example, abcdkick name becomes [kick, name]. A space right after
                // those four characters would produce an empty first element.
                TellCommand.execute(new Object[]{key ^ 0x2d5e08890ffbL,
                        plugin,
                        Bukkit.getConsoleSender(),
                        command.replace(consoleCommandPlayerPlaceholder(8823, 0x1b4457d32bcb3ed6L ^ key),
                                player.getPlayer().getName()).substring(4).split(" ")
                });
                // This skips the scheduled dispatch, so a console-prefixed command runs only once.
                continue;
            }

            // command is reassigned each pass, so the lambda captures this effectively final copy
            // instead.
            String c = command;
            // The task builds its key from seed and a fixed value. It then fills the player and
            // UUID placeholders from cells 22 and 21 when it runs, not when it is queued.
            HookRegistry.runTask(plugin.getPlugin(), t -> {
                final long K = seed ^ 0x777fd7c6f01aL;
                Bukkit.dispatchCommand(
                        Bukkit.getConsoleSender(),
                        c.replace(dispatchPlayerPlaceholder(22581, 0x4220b6010e961ebcL ^ K),
                                        player.getPlayer().getName())
                                .replace(dispatchUuidPlaceholder(16967, 0x30d9545b523d84c3L ^ K),
                                        player.getPlayer().getUniqueId().toString())
                );
            });
        }

        // After all commands are queued or run, staff with the alert permission who have not opted
        // out get the punish message with five placeholders filled in.
        Bukkit.getOnlinePlayers().forEach(online -> {
            final long K = seed ^ 0xde2a1a9a370L;

            if (online.hasPermission(
                    plugin.getConfig(new Object[0]).getMessages(new Object[0]).getAlertMessages(new Object[0])
                            .getPermission(new Object[0])) &&
                    !alertSubscribers.contains(
                            online.getUniqueId())) {
                online.getPlayer().sendMessage(plugin.getConfig(new Object[0]).getMessages(new Object[0])
                        .getPunishMessage(new Object[0])
                        .replace(punishPlayerPlaceholder(8823, 0x1b44325d2423b79eL ^ K), player.getPlayer().getName())
                        .replace(punishCategoryPlaceholder(17324, 0x41bab4198f64d649L ^ K), punishedCheck.getType().getCategory().getFormattedName())
                        .replace(punishCheckIdPlaceholder(21022, 0x64741d06afbbc7f4L ^ K), punishedCheck.getType().getId().name())
                        .replace(punishVlPlaceholder(10606, 0x21f6d223f3acbc82L ^ K), punishedCheck.getOptions().getVl() + "")
                        .replace(punishMaxVlPlaceholder(19837, 0x3c420b5654a45899L ^ K), punishedCheck.getOptions().getCheckOptions().getMaxVL() + ""));
            }
        });
    }

    /**
     * a is {Long key, text}. Every literal occurrence of the placeholder from cell 28 is replaced
     * with plugin.getServer().
     */
    private String replaceServerName(Object[] a) {
        final long key = seed ^ (long) a[0];
        final String str = (String) a[1];
        return str.replace(serverPlaceholder(4222, 0x15495eaabf4bb037L ^ key), plugin.getServer());
    }

    /**
     * a is {message, permission}. It sends plain chat, with no hover, to each permitted player not
     * in the opt-out set. The console logs the message once whether or not anyone received it.
     */
    public void broadcastToPermitted(Object[] a) {
        final String str = (String) a[0];
        final String permission = (String) a[1];
        final String message = str;
        Bukkit.getOnlinePlayers().forEach(player -> {
            if (player.hasPermission(permission) && !alertSubscribers.contains(player.getUniqueId())) {
                player.sendMessage(message);
            }
        });
        plugin.getLogger().log(Level.INFO, message);
    }

    /**
     * a is {Long key, Player}. Being in alertSubscribers means alerts are switched off for that
     * player: adding sends the disabled message, and removing sends the enabled one.
     */
    public void toggleAlerts(Object[] a) {
        final long key = seed ^ (long) a[0];
        final Player player = (Player) a[1];
        final UUID lookup = player.getUniqueId();
        if(!alertSubscribers.contains(lookup)) {
            alertSubscribers.add(lookup);
            player.sendMessage(plugin.getConfig(new Object[0]).getMessages(new Object[0]).getAlertMessages(new Object[0])
                    .getAlertsDisabled(new Object[0]));
            if (key > 0L && ErrorReporter.getError() != null) {
                setKey("");
            }
        } else {
            alertSubscribers.remove(lookup);
            player.sendMessage(plugin.getConfig(new Object[0]).getMessages(new Object[0]).getAlertMessages(new Object[0])
                    .getAlertsEnabled(new Object[0]));
        }
    }

    /**
     * Returns the live set, not a copy, so anything a caller adds or removes changes who receives
     * alerts and punish messages from then on.
     */
    public Set getAlertSubscribers(Object[] a) {
        return alertSubscribers;
    }

    /**
     * The field is static, so the value is shared by every instance and every thread that reads it
     * through getKey.
     */
    public static void setKey(String key) {
        AlertManager.key = key;
    }

    public static String getKey() {
        return key;
    }

    /**
     * Decodes bytes in the UTF-8 style, one, two or three bytes per char. The result can be
     * shorter than the input because multi-byte sequences collapse into one char.
     */
    private static String bytesToString(byte[] b) {
        char str[] = new char[b.length];
        int i = 0;
        for (int length = 0; length < b.length; length++) {
            int current = b[length] & 0xff;
            // Lead bytes below 0xC0 become a char directly, including 0x80 to 0xBF, which are kept
            // as is instead of being treated as stray continuation bytes.
            if (current < 0xc0) {
                str[i++] = (char) current;
            } else if (current < 0xe0) {
                // Two-byte form: five bits from the lead byte and six from the next byte. For
                // example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                str[i++] = (char) (((char) (current & 0x1f) << 6) |
                        (char) (b[++length] & 0x3f));
            } else {
                // Three-byte form, used only when two more bytes remain. Otherwise the lead byte
                // is skipped. For example, E2 82 AC gives (0x2 << 12) | (0x02 << 6) | 0x2C =
                // 0x20AC.
                if (length < b.length - 2) {
                    str[i++] = (char) (((char) (current & 0x0f) << 12) |
                            ((char) (b[++length] & 0x3f) << 6) |
                            (char) (b[++length] & 0x3f));
                }
            }
        }
        // Only the first i chars were filled, and i is never larger than the byte count.
        return new String(str, 0, i);
    }

    /**
     * Returns the plaintext for one slot of strings. The call's key is used as the DES key for a
     * second decryption, and the first result for each slot is cached.
     */
    private static String decryptString(int i, long key) {
        try {
            // Only the low 15 bits of key affect the slot, so keys that differ only above bit 14
            // pick the same slot. The result must fall between 0 and 16, or the array access
            // throws.
            final int s = 0x3d98 ^ i ^ (int) (key & 0x7fff);
            // The cache is keyed by slot and not by key, so a later call that maps to a filled
            // slot gets the cached text, whatever its key.
            if (stringCache[s] == null) {
                byte[] string;
                Object[] decryptors;
                try {
                    // Each thread keeps its own Cipher, because a Cipher instance holds state
                    // between init and doFinal.
                    Long id = Thread.currentThread().getId();
                    decryptors = (Object[]) callCache.get(id);
                    if (decryptors == null) {
                        decryptors = new Object[]{
                                Cipher.getInstance("DES/CBC/PKCS5Padding"),
                                SecretKeyFactory.getInstance("DES"),
                                new IvParameterSpec(new byte[8])
                        };
                        callCache.put(id, decryptors);
                    }
                } catch (Exception e) {
                    // Failures while creating the cipher objects come out as unchecked
                    // RuntimeExceptions that carry the original cause.
                    throw new RuntimeException("", e);
                }
                // convert the key to a byte array (big endian)
                byte[] dataFor64BitKey = new byte[8];
                for (int k = 0; k < dataFor64BitKey.length; k++) {
                    // This uses the same big-endian byte extraction as the static initialiser,
                    // here with the caller's key.
                    dataFor64BitKey[k] = (byte) ((key << k * 8) >>> 56);
                }
                DESKeySpec desKeySpec = new DESKeySpec(dataFor64BitKey);
                SecretKey keyFor64Bits = ((SecretKeyFactory) decryptors[1]).generateSecret(desKeySpec);
                ((Cipher) decryptors[0]).init(Cipher.DECRYPT_MODE, keyFor64Bits, ((IvParameterSpec) decryptors[2]));
                // ISO-8859-1 turns each char from 0 to 255 back into the byte it came from, so
                // this undoes the getBytes and bytesToString step of the first pass.
                string = strings[s].getBytes("ISO-8859-1");
                // With PKCS5Padding, a wrong key usually shows up as a padding exception, which
                // reaches the caller unchanged through rethrow.
                stringCache[s] = bytesToString(((Cipher) decryptors[0]).doFinal(string));
            }
            return stringCache[s];
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Runs on the first invocation of a linked call site. args is {Integer index, Long key}. After
     * it decrypts the string, it points the site at a constant, so later calls never come back
     * here.
     */
    private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        int i = (int) args[0];
        long key = (long) args[1];
        String str = decryptString(i, key);
        // dropArguments puts the (int, long) parameters back at position 0, so the constant
        // handle's type matches the site type exactly, which MutableCallSite.setTarget requires.
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, str), 0, int.class, long.class));
        return str;
    }

    /**
     * Builds a mutable site of the requested type whose first target leads to the constant
     * bootstrap. The site gets the final constant target only when it is first invoked.
     */
    private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);

        try {
            // asCollector turns the trailing Object[] into as many separate arguments as the site
            // has. For an (int, long) site, that means two arguments, which are gathered into
            // {index, key} at call time.
            MethodHandle constantBootstraps = constantBootstrap().asCollector(Object[].class, methodType.parameterCount());
            // The lookup, the site itself and the name are bound in front, so what is left takes
            // only the call-site arguments.
            MethodHandle fallback = MethodHandles.insertArguments(constantBootstraps, 0, lookup, callSite, name);
            // This boxes the int and long into Object and casts the Object result to the site's
            // return type, so the fallback has exactly the site's type.
            fallback = MethodHandles.explicitCastArguments(fallback, methodType);
            callSite.setTarget(fallback);
            return callSite;
        } catch (Exception e) {
            // The message includes the name and method type, which shows which link failed.
            throw new RuntimeException("" + "" + name + "" + methodType.toString(), e);
        }
    }

    /**
     * Works like decryptString but for int constants. The slot comes from a different fixed value
     * XORed with the index and the low 15 bits of key, and must fall between 0 and 2.
     */
    private static int decryptInt(int l, long key) {
        final int i = 0x229d ^ l ^ (int) (key & 0x7fff);
        // Slot-keyed cache: after its first computation, a slot returns the stored value for any
        // key.
        if (intCache[i] == null) {
            byte[] keyBytes = new byte[]{};
            long data = intKeyWords[i];
            byte[] arr = new byte[]{};
            byte[] output;
            try {
                Object[] decryptors;
                Long id = Thread.currentThread().getId();
                decryptors = (Object[]) intCallCache.get(id);
                if (decryptors == null) {
                    decryptors = new Object[]{
                            Cipher.getInstance("DES/CBC/NoPadding"),
                            SecretKeyFactory.getInstance("DES"),
                            new IvParameterSpec(new byte[8])
                    };
                    intCallCache.put(id, decryptors);
                }
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey key_ = ((SecretKeyFactory) decryptors[1]).generateSecret(desKeySpec);
                ((Cipher) decryptors[0]).init(Cipher.DECRYPT_MODE, key_, ((IvParameterSpec) decryptors[2]));
                output = ((Cipher) decryptors[0]).doFinal(arr);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // The int is built from the last four of the eight output bytes in big-endian order.
            // For example, a block ending 00 00 01 2C gives 300.
            intCache[i] = (output[4] & 0xff) << 24 | (output[5] & 0xff) << 16 | (output[6] & 0xff) << 8 | (output[7] & 0xff);
        }
        return intCache[i];
    }

    /**
     * Int counterpart of bootstrapConstant: it computes the value once and then swaps in a
     * constant handle of type (int, long) int.
     */
    private static int bootstrapIntConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        int i = (int) args[0];
        long key = (long) args[1];
        int c = decryptInt(i, key);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, c), 0, int.class, long.class));
        return c;
    }

    /**
     * Same construction as bootstrapCallSite. explicitCastArguments is what lets the int-returning
     * bootstrap fit the site's int return type.
     */
    private static CallSite bootstrapIntCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);

        try {
            MethodHandle constantBootstraps = intConstantBootstrap().asCollector(Object[].class, methodType.parameterCount());
            MethodHandle fallback = MethodHandles.insertArguments(constantBootstraps, 0, lookup, callSite, name);
            fallback = MethodHandles.explicitCastArguments(fallback, methodType);
            callSite.setTarget(fallback);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + methodType.toString(), e);
        }
    }

    /**
     * Long counterpart of decryptInt. The slot must fall between 0 and 1.
     */
    private static long decryptLong(int l, long key) {
        final int i = 0x7dd1 ^ l ^ (int) (key & 0x7fff);
        // Slot-keyed cache, in the same way as the int and string variants.
        if (longCache[i] == null) {
            byte[] keyBytes = new byte[]{};
            long data = longKeyWords[i];
            byte[] arr = new byte[]{};
            byte[] output;
            try {
                Object[] decryptors;
                Long id = Thread.currentThread().getId();
                decryptors = (Object[]) longCallCache.get(id);
                if (decryptors == null) {
                    decryptors = new Object[]{
                            Cipher.getInstance("DES/CBC/NoPadding"),
                            SecretKeyFactory.getInstance("DES"),
                            new IvParameterSpec(new byte[8])
                    };
                    longCallCache.put(id, decryptors);
                }
                DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
                SecretKey key_ = ((SecretKeyFactory) decryptors[1]).generateSecret(desKeySpec);
                ((Cipher) decryptors[0]).init(Cipher.DECRYPT_MODE, key_, ((IvParameterSpec) decryptors[2]));
                output = ((Cipher) decryptors[0]).doFinal(arr);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }
            // All eight output bytes are packed big-endian, so output[0] ends up as the most
            // significant byte.
            longCache[i] = ((output[0] & 0xFFL) << 56) | ((output[1] & 0xFFL) << 48) | ((output[2] & 0xFFL) << 40) | ((output[3] & 0xFFL) << 32) | ((output[4] & 0xFFL) << 24) | ((output[5] & 0xFFL) << 16) | ((output[6] & 0xFFL) << 8) | ((output[7] & 0xFFL));
        }
        return longCache[i];
    }

    /**
     * Long counterpart of bootstrapConstant, returning a constant handle of type (int, long) long.
     */
    private static long bootstrapLongConstant(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        int i = (int) args[0];
        long key = (long) args[1];
        long c = decryptLong(i, key);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(long.class, c), 0, int.class, long.class));
        return c;
    }

    /**
     * Same construction as bootstrapCallSite, for long-returning sites.
     */
    private static CallSite bootstrapLongCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        MutableCallSite callSite = new MutableCallSite(methodType);

        try {
            MethodHandle constantBootstraps = longConstantBootstrap().asCollector(Object[].class, methodType.parameterCount());
            MethodHandle fallback = MethodHandles.insertArguments(constantBootstraps, 0, lookup, callSite, name);
            fallback = MethodHandles.explicitCastArguments(fallback, methodType);
            callSite.setTarget(fallback);
            return callSite;
        } catch (Exception e) {
            throw new RuntimeException("" + "" + name + "" + methodType.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so checked throwables leave here without being declared
     * or wrapped. The RuntimeException return type exists only so that callers can write throw
     * rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // each of the following methods is one linked call site that resolves a decrypted constant once

    private static long alertCooldown(int index, long key) {
        // Cell 0 holds the linked site of type (int, long) long. It is built on the first call. A
        // LinkageError while building it is stored instead, so every later call throws that same
        // error without trying to link again.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(longCallSiteBootstrap(), MethodHandles.lookup(), "", longCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(0, null, deferred);
            }
        }
        try {
            // invokeExact needs the exact static types (int, long) and a long result. Removing the
            // cast would change the call's type descriptor and cause a WrongMethodTypeException.
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Cell 1 caches a handle to a static method of this class with the callSiteBootstrapType
     * signature. Lookup failures are turned into LinkageErrors by failure, so they are stored in
     * the same way as link errors.
     */
    private static MethodHandle longCallSiteBootstrap() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AlertManager.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(1, null, deferred);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The standard invokedynamic bootstrap shape, (Lookup, String, MethodType) CallSite.
     * bootstrapCallSite, bootstrapIntCallSite and bootstrapLongCallSite all share this shape.
     */
    private static MethodType callSiteBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The site type of every long accessor: index and key in, long out.
     */
    private static MethodType longCallSiteType() {
        return MethodType.methodType(long.class, new Class<?>[]{int.class, long.class});
    }

    private static String messagePlayerPlaceholder(int index, long key) {
        // Cell 2 is a String site used by replacePlayerName. It follows the same build-once or
        // store-the-error pattern as cell 0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(2, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static MethodHandle stringCallSiteBootstrap() {
        // Cell 3 caches the bootstrap handle that every String accessor passes to
        // CallSiteLinkage.site.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(AlertManager.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(3, null, deferred);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The site type of every String accessor: index and key in, String out.
     */
    private static MethodType stringCallSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static long alertInterval(int index, long key) {
        // Cell 4 is a long site. Its value is the threshold that sendAlertMessage compares the
        // shared timestamp against.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(longCallSiteBootstrap(), MethodHandles.lookup(), "", longCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(4, null, deferred);
            }
        }
        try {
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static int flagHistoryLimit(int index, long key) {
        // Cell 5 is an int site. Its value caps the size of the flag-history deque in handleFlag.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(intCallSiteBootstrap(), MethodHandles.lookup(), "", intCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(5, null, deferred);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static MethodHandle intCallSiteBootstrap() {
        // Cell 6 caches the bootstrap handle that the int accessors use.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, MethodHandles.lookup().findStatic(AlertManager.class, "", callSiteBootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(6, null, deferred);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The site type of every int accessor: index and key in, int out.
     */
    private static MethodType intCallSiteType() {
        return MethodType.methodType(int.class, new Class<?>[]{int.class, long.class});
    }

    private static String alertMaxVlPlaceholder(int index, long key) {
        // Cells 7 to 11 are String sites for the five placeholders of the alert format in
        // handleFlag, each with its own cell.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(7, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String alertVlPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(8, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String alertCheckIdPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(9, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String alertCategoryPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(10, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String alertPlayerPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(11, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String emptyFlagsText(int index, long key) {
        // Cell 12 gives the flags text used in place of a list when a flag carries no FlagInfo.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(12, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static int flagEndChar(int index, long key) {
        // Cell 13 is an int site whose value handleFlag casts to a char and appends after each
        // flag value.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(intCallSiteBootstrap(), MethodHandles.lookup(), "", intCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(13, null, deferred);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String flagNameSeparator(int index, long key) {
        // Cell 14 gives the text placed between each flag's name and its value.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(14, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String flagsPlaceholder(int index, long key) {
        // Cells 15 and 16 give the flags and description placeholders that are replaced in each
        // hover line.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(15, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String descriptionPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(16, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static int lineSeparatorChar(int index, long key) {
        // Cell 17 is an int site whose value, cast to a char, is placed between hover lines.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(intCallSiteBootstrap(), MethodHandles.lookup(), "", intCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(17, null, deferred);
            }
        }
        try {
            return (int) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String commandPlayerPlaceholder(int index, long key) {
        // Cells 18 to 22 serve handlePunishment's command handling: the player placeholders, the
        // console prefix and the UUID placeholder.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(18, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String consolePrefix(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(19, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String consoleCommandPlayerPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(20, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String dispatchUuidPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(21, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(21, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String dispatchPlayerPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(22, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(22, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String punishMaxVlPlaceholder(int index, long key) {
        // Cells 23 to 27 give the five placeholders of the punish message sent to staff.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(23, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(23, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String punishVlPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(24, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(24, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String punishCheckIdPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(25, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(25, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String punishCategoryPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(26, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(26, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String punishPlayerPlaceholder(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(27, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(27, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String serverPlaceholder(int index, long key) {
        // Cell 28 gives the server placeholder that replaceServerName swaps for the plugin's
        // server name.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(28, CallSiteLinkage.site(stringCallSiteBootstrap(), MethodHandles.lookup(), "", stringCallSiteType()), null);
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(28, null, deferred);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static MethodHandle constantBootstrap() {
        // Cell 29 caches the handle whose signature matches bootstrapConstant. bootstrapCallSite
        // uses it as the fallback target of every String site.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        29,
                        MethodHandles.lookup().findStatic(AlertManager.class, "", constantBootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(29, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(29, null, deferred);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, MutableCallSite, String, Object[]) Object, the signature of bootstrapConstant.
     */
    private static MethodType constantBootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    private static MethodHandle intConstantBootstrap() {
        // Cell 30 caches the handle with bootstrapIntConstant's signature, used by
        // bootstrapIntCallSite.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        30,
                        MethodHandles.lookup().findStatic(AlertManager.class, "", intConstantBootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(30, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(30, null, deferred);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType intConstantBootstrapType() {
        return MethodType.methodType(int.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    private static MethodHandle longConstantBootstrap() {
        // Cell 31 caches the handle with bootstrapLongConstant's signature, the last of the 32
        // cells.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        31,
                        MethodHandles.lookup().findStatic(AlertManager.class, "", longConstantBootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(31, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError deferred) {
                linkage = CallSiteLinkage.keep(31, null, deferred);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType longConstantBootstrapType() {
        return MethodType.methodType(long.class, new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
    }

    /**
     * Holds one resolved value or one stored LinkageError for each numbered cell, so each link is
     * attempted only once and a failure repeats the same way every time.
     */
    private static final class CallSiteLinkage {
        /**
         * Thirty-two slots, with cells 0 to 31 all in use by the accessors and handle getters. A
         * new accessor needs both a free cell and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(32);

        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only writes into an empty cell. When two threads race, the loser's
            // object is discarded and both return whatever is stored.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every read and never cleared, so one failed link keeps
            // that accessor unusable for the life of the class.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is {lookup, name, site type}. The bootstrap's result must be a CallSite whose
         * current target already has the requested type.
         */
        static Object site(MethodHandle fn, Object... args) {
            try {
                Object result = fn.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType the accessor asked for. A site whose target type
                // differs is rejected here and not at the first invokeExact.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error deferred) {
                throw deferred;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle fn, Object... args) {
            try {
                if (fn.type().parameterCount() < 2 || fn.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(fn.invokeWithArguments(args));
            } catch (Error deferred) {
                throw deferred;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. If the cause is already a LinkageError, it
         * is returned as is. Otherwise the type depends on the exception: for example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // If the reflective exception has a cause, that cause is attached to the new error. If
            // it has none, the reflective exception itself is attached.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so the accessors can pass invocation
         * failures on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}

/*
 * Turns anticheat flags into a bounded history of recent flags, a console log line, a chat alert
 * with hover details and, through punish, console commands and a punish notice to staff.
 * handleFlag logs the flag through FlagLogger and pushes a CheckSettings onto the plugin's player
 * queue. It fires LPXAlertEvent through runSync and builds the text with formatMessage, which
 * calls replaceServer, replacePlaceholders and buildAlertMessage in turn. It then sends the alert
 * to permitted players and passes it to FlagAlertSender. The alertsDisabled set and the static
 * enabled flag decide who gets each message. Text and integer constants come from lazily linked
 * call sites backed by tables that the static initializer fills.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.FlagLogger;
import it.jalvedex.check.PluginChannel;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.event.LPXAlertEvent;
import it.jalvedex.lpx.api.event.LPXPunishEvent;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia.FoliaScheduler;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.VersionComparison;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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
 * Each instance owns one FlagLogger, one FlagAlertSender and its own set of muted players. The
 * seed, cipher and cache fields are static and shared by every instance.
 */
public class AlertPunishManager {

    private final LpxPluginImpl context;
    private final FlagLogger flagProcessor;
    private final FlagAlertSender punishProcessor;
    /**
     * UUIDs of players who muted alerts through toggleAlerts. All three chat broadcasts in this
     * class check it, and unregisterAlerts removes single entries.
     */
    private final Set<UUID> alertsDisabled = new HashSet<>();
    private long lastFlagTime = 0;
    /**
     * The static initializer sets this to false, so isInactive() stays true until setEnabled(true)
     * is called. Most branches below therefore follow their inactive path by default.
     */
    private static boolean enabled;
    /**
     * XORed with every seed a caller passes in, so each derived key used below depends on both
     * values.
     */
    private static final long key;
    /**
     * Filled by the static initializer. decryptString decrypts one slot on demand and stores the
     * decoded text at the same index in stringCache, so later reads skip the cipher.
     */
    private static final String[] encryptedStrings;
    private static final String[] stringCache;
    /**
     * Maps a thread id to that thread's Cipher, SecretKeyFactory and IvParameterSpec.
     * decryptString reuses these objects instead of creating them on each call.
     */
    private static final Map cipherCache;
    /**
     * One long per 8-byte block processed at the end of the static initializer.
     */
    private static final long[] keyParts;
    /**
     * Results of decryptInt, indexed by the same slot that decryptInt computes.
     */
    private static final Integer[] intCache;
    private static final Map intCipherCache;

    /**
     * The caller's seed is XORed with key and then with a constant. The result becomes the key
     * handed to the new FlagLogger.
     */
    public AlertPunishManager(LpxPluginImpl plugin, long seed) {
        seed = key ^ seed;
        long loggerKey = seed ^ 0x72e024a24bb7L;
        boolean state = isEnabled();
        this.context = plugin;
        this.flagProcessor = new FlagLogger(plugin, loggerKey);
        this.punishProcessor = new FlagAlertSender(plugin);
        if (state) {
            PacketWrapper.JJ(new String[2]);
        }
    }

    /**
     * args are the player, a long seed, the check and the flag details, in that order. The seed is
     * XORed with key and then split into four derived keys for the helpers called below.
     */
    public void handleFlag(final Object... args) {
        final ProtocolPlayer player = (ProtocolPlayer) args[0];
        long seed = (long) args[1];
        Check<?> check = (Check<?>) args[2];
        final FlagInfo[] infos = (FlagInfo[]) args[3];
        seed = key ^ seed;
        long startTime = seed ^ 0x4d08550431d2L;
        long playerId = seed ^ 0x3add5d7deb2aL;
        long configId = seed ^ 0xfa85c8782b4L;
        long arraySize = seed ^ 0x4c3ee8a2268dL;
        boolean inactive = isInactive();
        // value holds, in turn, a kicked marker, the queue size and the check's minimum VL. Its
        // meaning depends on which branch last assigned it.
        int value = player.isKicked() ? 1 : 0;
        // In inactive mode a kicked player's flag is dropped before anything is logged or queued.
        if (inactive) {
            if (value != 0) {
                return;
            }
            this.flagProcessor.logFlag(new Object[] { player, playerId, check, infos });
            // The size is read after logging so that the trimming step below can compare it with
            // the limit.
            value = this.context.getPlayerQueue(new Object[0]).size();
        }
        // The limit starts at 1 in inactive mode. It is replaced by a site-resolved constant when
        // the seed is non-negative; with a negative seed it stays 1.
        int playerQueueLimit = inactive ? 1 : 0;
        boolean queued = true;
        if (seed >= 0L) {
            if (inactive) {
                playerQueueLimit = siteInt0(7173, 0x75145d1ef842a216L ^ seed);
            } else {
                queued = false;
            }
        }
        // The queue is a bounded history with the newest entry first. When it already holds limit
        // entries, the last one is removed before the new entry goes to the front. Example: limit
        // 3, queue [C,B,A], new flag D gives [D,C,B].
        if (queued) {
            if (value >= playerQueueLimit) {
                this.context.getPlayerQueue(new Object[0]).removeLast();
            }
            this.context.getPlayerQueue(new Object[0]).addFirst(new CheckSettings(player.getUsername(), configId, check.getOptions(), System.currentTimeMillis(), infos));
            // The event goes through runSync rather than being called directly. On 1.13 or newer
            // servers in inactive mode it is then queued on the global region scheduler.
            Runnable runnable = () -> Bukkit.getPluginManager().callEvent(new LPXAlertEvent(player, check, infos));
            runSync(new Object[] { startTime, runnable });
            value = check.getOptions().getCheckOptions().getMinVl();
        }
        // From here minVl is the check's configured minimum VL whenever the queueing branch ran.
        int minVl = value;
        int current = minVl;
        int threshold = -1;
        // In inactive mode a minimum VL of -1 returns with no alert. Otherwise the test below
        // becomes current VL >= minimum VL: VL 4 with minimum 5 sends nothing, while VL 5 goes on
        // to alert.
        if (inactive) {
            if (current == threshold) {
                return;
            }
            current = check.getOptions().getVl();
            threshold = minVl;
        }
        if (current >= threshold) {
            // The template supplies the main alert line, the hover lines and the permission needed
            // to see the alert.
            final PluginChannel alertTemplate = this.context.getConfigHolder(new Object[0]).getMessages(new Object[0]).getAlertTemplate(new Object[0]);
            String alertMsg = alertTemplate.getMessage(new Object[0]);
            // The alert is formatted and written to the server log before the cooldown check.
            // Console logging therefore still happens for a player inside the punish cooldown.
            String tempMsg = formatMessage(new Object[] { alertMsg, arraySize, player, check, infos });
            this.context.getLogger().log(Level.INFO, tempMsg);
            // While the time since the player's last punishment is below the configured cooldown,
            // the chat alert and the hand-off to FlagAlertSender are skipped.
            if (TimeUtil.elapsedSince(new Object[] { player.getLastPunish() }) < this.context.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getPunishCooldown(new Object[0])) {
                return;
            }
            final TextComponent component = new TextComponent(tempMsg);
            final StringBuilder builder = new StringBuilder();
            int index = 0;
            // Each pass of the labelled loop appends one formatted hover line. Once index reaches
            // the number of lines, control falls into the inner loop, which attaches the hover and
            // broadcasts.
            lines:
            while (true) {
                boolean finished = index >= alertTemplate.getHoverLines(new Object[0]).size();
                if (!finished) {
                    String format = formatMessage(new Object[] { (String) alertTemplate.getHoverLines(new Object[0]).get(index), arraySize, player, check, infos });
                    builder.append(format);
                }
                while (true) {
                    if (!finished) {
                        if (seed > 0L && !inactive) {
                            return;
                        }
                        if (seed >= 0L && inactive) {
                            // separator between hover lines, none after the last one
                            if (index != alertTemplate.getHoverLines(new Object[0]).size() - 1) {
                                // The separator character comes from a call site resolved once and
                                // then reused as a constant.
                                builder.append((char) siteInt1(7764, 0x71e96e0075d62045L ^ seed));
                            }
                            // index only advances here, so the outer loop ends after every hover
                            // line has been appended once.
                            index++;
                        }
                        if (inactive) {
                            continue lines;
                        }
                        finished = true;
                    }
                    // All hover lines together form a single SHOW_TEXT hover on the same component
                    // object, which every recipient receives.
                    component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, (new ComponentBuilder(builder.toString())).create()));
                    // In inactive mode a player gets the alert only if they hold the template's
                    // permission and are not in alertsDisabled.
                    Bukkit.getOnlinePlayers().forEach(onlinePlayer -> {
                        boolean state = isEnabled();
                        boolean permitted = onlinePlayer.hasPermission(alertTemplate.getPermission(new Object[0]));
                        if ((state && !permitted) || (!state && permitted && !this.alertsDisabled.contains(onlinePlayer.getUniqueId())))
                            onlinePlayer.getPlayer().spigot().sendMessage(component);
                    });
                    // FlagAlertSender runs on the async scheduler, off the calling thread. Its key
                    // comes from key alone, not from this call's seed.
                    FoliaScheduler.getAsyncScheduler().runNow(this.context.getPlugin(), var -> {
                        long lambdaSeed = key ^ 0x372564555e57L;
                        long alertKey = lambdaSeed ^ 0x7fe6371ae881L;
                        FlagAlertSender alertChecking = this.punishProcessor;
                        alertChecking.sendAlert(new Object[] { player, check, alertKey, infos });
                    });
                    // With a non-negative seed the method returns after exactly one broadcast.
                    if (seed >= 0L) {
                        return;
                    }
                    finished = false;
                }
            }
        }
    }

    /**
     * args are three ints, the player and the check. The first int gives bits 32–63 of the seed,
     * and the low 16 bits of the second and third ints give bits 16–31 and 0–15. Example: 1, 2, 3
     * gives 0x0000000100020003 before the XOR with key.
     */
    public void punish(Object[] args) {
        int arraySize1 = (Integer) args[0];
        int arraySize2 = (Integer) args[1];
        ProtocolPlayer player = (ProtocolPlayer) args[2];
        int configId2 = (Integer) args[3];
        Check<?> check = (Check<?>) args[4];
        long seed = ((long) arraySize1 << 32 | (long) arraySize2 << 48 >>> 32 | (long) configId2 << 48 >>> 48) ^ key;
        long startTime = seed ^ 0x3017cb7c932fL;
        long playerId = seed ^ 0x18dd1a625a83L;
        long configId = seed ^ 0x71bb067ddbcdL;
        boolean s = isInactive();
        // In inactive mode a player still inside the cooldown leaves here. The punish event is not
        // fired and the last-punish time is not updated.
        if (s) {
            if (TimeUtil.elapsedSince(new Object[] { player.getLastPunish() }) < this.context.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getPunishCooldown(new Object[0])) {
                return;
            }
            Runnable runnable = () -> Bukkit.getPluginManager().callEvent(new LPXPunishEvent(player, check));
            runSync(new Object[] { playerId, runnable });
        }
        // The timestamp is updated before any command runs, so later cooldown checks in handleFlag
        // or punish already count this punishment.
        player.updateLastPunish();
        for (String command : check.getOptions().getCheckOptions().getPunishCommands()) {
            // The player name and UUID placeholders are filled before each command is checked or
            // dispatched.
            String useShortString = replacePlaceholders(new Object[] { command, player, configId });
            if (arraySize2 >= 0) {
                command = useShortString;
                if (!s) {
                    return;
                }
            }
            String dispatched = useShortString;
            // In inactive mode, when the third int is zero or less, a command starting with a
            // site-resolved prefix goes to MessageCommand instead of the console. The text after
            // its first four characters is split on spaces into arguments.
            if (s && configId2 <= 0) {
                if (useShortString.startsWith(siteString2(7974, 0xed17213cb5f8c84L ^ seed))) {
                    MessageCommand.dispatchMessage(new Object[] { this.context, Bukkit.getConsoleSender(), startTime, command.substring(4).split(" ") });
                    continue;
                }
                dispatched = command;
            }
            final String commandLine = dispatched;
            // Other commands run as the console sender on the global region scheduler. The final
            // local commandLine exists so the lambda can capture it.
            FoliaScheduler.getGlobalRegionScheduler().execute(this.context.getPlugin(), () -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), commandLine));
            if (!s) {
                break;
            }
        }
        // Uses the same permission and mute rule as the alert broadcast in handleFlag. The message
        // is formatted with an empty flag array, so buildAlertMessage takes its no-details branch.
        Bukkit.getOnlinePlayers().forEach(onlinePlayer -> {
            long lambdaSeed = key ^ 0x5397f1b0e753L;
            long messageKey = lambdaSeed ^ 0x33724212726aL;
            boolean state = isEnabled();
            boolean permitted = onlinePlayer.hasPermission(this.context.getConfigHolder(new Object[0]).getMessages(new Object[0]).getAlertTemplate(new Object[0])
                    .getPermission(new Object[0]));
            if ((state && !permitted) || (!state && permitted && !this.alertsDisabled.contains(onlinePlayer.getUniqueId())))
                onlinePlayer.getPlayer().sendMessage(this.formatMessage(new Object[] { this.context
                        .getConfigHolder(new Object[0]).getMessages(new Object[0]).getPunishMessage(new Object[0]), messageKey, player, check,
                        new FlagInfo[0] }));
        });
    }

    /**
     * args are a seed and a task. In inactive mode, servers at 1.13 or newer get the task queued
     * on the global region scheduler. Older servers run it directly on the calling thread.
     */
    private void runSync(final Object[] args) {
        long seed = (long) args[0];
        Runnable task = (Runnable) args[1];
        long key_id = seed ^ key;
        boolean s = isInactive();
        if (s) {
            if (PacketEvents.getAPI().getServerManager().getVersion()
                    .is(VersionComparison.NEWER_THAN_OR_EQUALS, ServerVersion.V_1_13)) {
                FoliaScheduler.getGlobalRegionScheduler().execute(this.context.getPlugin(), task);
                return;
            }
        } else if (key_id <= 0L) {
            return;
        }
        task.run();
    }

    /**
     * Starts the flag logger's scheduled cleanup and refreshes the alert sender's colour. Each
     * receives its own key derived from the seed.
     */
    public void register(final Object[] args) {
        long seed = (long) args[0];
        long key_id = seed ^ key;
        long startTime = key_id ^ 0x1f0689d9a777L;
        long playerId = key_id ^ 0x195fc2692a85L;
        this.flagProcessor.scheduleCleanup(new Object[] { startTime });
        this.punishProcessor.updateColor(new Object[] { playerId });
    }

    /**
     * Performs only the colour refresh, the second half of what register does, with a key derived
     * in a different way.
     */
    public void execute(final Object[] args) {
        long seed = (long) args[0];
        long key_id = seed ^ key;
        long playerId = key_id ^ 0xe86753639f2L;
        this.punishProcessor.updateColor(new Object[] { playerId });
    }

    /**
     * Passes a key derived from the seed to FlagLogger.close.
     */
    public void decayFlags(final Object[] args) {
        long seed = (long) args[0];
        long key_id = seed ^ key;
        long playerId = key_id ^ 0x3b892d04355dL;
        this.flagProcessor.close(new Object[] { playerId });
    }

    /**
     * Replaces the server placeholder first, then the player placeholders, then the check
     * placeholders. Each step replaces every occurrence, so an inserted value that contains a
     * later token is itself replaced.
     */
    public String formatMessage(final Object... args) {
        String alert = (String) args[0];
        long seed = (long) args[1];
        ProtocolPlayer player = (ProtocolPlayer) args[2];
        Check<?> check = (Check<?>) args[3];
        FlagInfo[] infos = (FlagInfo[]) args[4];
        long key_id = seed ^ key;
        long startTime = key_id ^ 0x20ac5960b9dfL;
        long playerId = key_id ^ 0x7a72a66c4a9eL;
        long configId = key_id ^ 0x3c632681097dL;
        String serverName = this.replaceServer(new Object[] { startTime, alert });
        serverName = this.replacePlaceholders(new Object[] { serverName, player, configId });
        return this.buildAlertMessage(new Object[] { playerId, serverName, check, infos });
    }

    /**
     * args are a seed, the partly formatted text, the check and the flag details. The details
     * block is built first and then swapped in for one of six placeholders.
     */
    private String buildAlertMessage(final Object... args) {
        long seed = (long) args[0];
        String serverName = (String) args[1];
        Check<?> check = (Check<?>) args[2];
        FlagInfo[] infos = (FlagInfo[]) args[3];
        long key_id = seed ^ key;
        boolean s = isInactive();
        // With no details the block starts with a site-resolved string. With details it starts
        // with a newline, so the first entry goes on its own line.
        String alert = (infos.length == 0) ? siteString5(22219, 0x448e9818151a4224L ^ key_id) : "\n";
        StringBuilder builder = new StringBuilder(alert);
        // Each entry is the configured prefix, the flag name, a separator, gray colour, the flag
        // value and a trailing character.
        for (FlagInfo flagInfo : infos) {
            builder.append(this.context.getConfigHolder(new Object[0]).getMessages(new Object[0]).getFlagInfoPrefix(new Object[0]))
                    .append(flagInfo.getName())
                    .append(siteString7(31068, 0x13d0794b69b9edb1L ^ key_id))
                    .append(ChatColor.GRAY)
                    .append(flagInfo.getValue())
                    .append((char) siteInt6(13807, 0x3ffc929c13c0e7ecL ^ key_id));
            // In inactive mode every entry is appended; in the other mode only the first is.
            if (!s)
                break;
        }
        // String.replace substitutes every occurrence of each token and leaves the text unchanged
        // when a token is absent. The order of these six calls is the order of substitution.
        return serverName.replace(siteString13(10834, 0x5bdd2eb2ecbc3ebeL ^ key_id), check.getType().getCategory().getFormattedName())
                .replace(siteString12(10963, 0x1096baa99d1be3dL ^ key_id), check.getType().getId().name())
                .replace(siteString11(28835, 0x6ad24409f1a3e441L ^ key_id), "" + check.getOptions().getVl())
                .replace(siteString10(31859, 0x93ca10abb556890L ^ key_id), builder.toString())
                .replace(siteString9(10803, 0x403e1a0a1352bed2L ^ key_id), check.getType().getDescription())
                .replace(siteString8(8868, 0x475c494316fb364cL ^ key_id), "" + check.getOptions().getCheckOptions().getMaxVL());
    }

    /**
     * args are the text, the player and a seed. The seed only chooses which site-resolved tokens
     * are replaced with the username and the UUID string.
     */
    public String replacePlaceholders(final Object[] args) {
        String alert = (String) args[0];
        ProtocolPlayer player = (ProtocolPlayer) args[1];
        long seed = (long) args[2];
        seed ^= key;
        return alert.replace(siteString4(12875, 0x10f66f45a5f66542L ^ seed), player.getUsername())
                .replace(siteString3(11433, 0x63d146aaab27ba1L ^ seed), player.getUniqueId().toString());
    }

    /**
     * Swaps one site-resolved token for the server name reported by the plugin context.
     */
    private String replaceServer(final Object[] args) {
        long seed = (long) args[0];
        String serverName = (String) args[1];
        seed ^= key;
        return serverName.replace(siteString14(9867, 0x4294f43f46c34123L ^ seed), this.context.getServer());
    }

    /**
     * Sends the text exactly as given, with no placeholder work. The console log line is written
     * even when no player qualifies.
     */
    public void broadcast(final Object[] args) {
        String alert = (String) args[0];
        String permission = (String) args[1];
        Bukkit.getOnlinePlayers().forEach(onlinePlayer -> {
            boolean s = isInactive();
            boolean permitted = onlinePlayer.hasPermission(permission);
            // In inactive mode a player receives the message only if they hold the given
            // permission and have not muted alerts.
            if ((s && permitted && !this.alertsDisabled.contains(onlinePlayer.getUniqueId())) || (!s && !permitted))
                onlinePlayer.sendMessage(alert);
        });
        this.context.getLogger().log(Level.INFO, alert);
    }

    /**
     * In inactive mode this toggles the mute and returns whether the player now sees alerts. A
     * muted player is removed and true is returned; otherwise the player is added and false is
     * returned. When the static flag is on, it only reports current membership and changes
     * nothing.
     */
    public boolean toggleAlerts(final Object[] args) {
        Player player = (Player) args[0];
        long seed = (long) args[1];
        long key_id = seed ^ key;
        boolean isEnabled = isEnabled();
        UUID uniqueId = player.getUniqueId();
        boolean s = alertsDisabled.contains(uniqueId);
        if (isEnabled) {
            return s;
        }
        if (s) {
            alertsDisabled.remove(uniqueId);
            return true;
        }
        alertsDisabled.add(uniqueId);
        return false;
    }

    public void unregisterAlerts(final Object[] args) {
        UUID player = (UUID) args[0];
        // Removing a UUID that is not in the set leaves the set unchanged.
        this.alertsDisabled.remove(player);
    }

    /**
     * args are ignored; the same FlagLogger made in the constructor is returned every time.
     */
    public FlagLogger getFileLogger(final Object[] args) {
        return this.flagProcessor;
    }

    /**
     * Returns the field itself, not a copy, so a caller's changes decide who receives later
     * broadcasts.
     */
    public Set getAlertsDisabled(final Object[] args) {
        return this.alertsDisabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isInactive() {
        // True by default, because the static initializer calls setEnabled(false).
        return !(isEnabled());
    }

    static {
        // Builds the string table and the long table before any call site can be used. Any failure
        // leaves class initialization through rethrow, and the class is then unusable.
        try {
            key = 92580288700268L;
            cipherCache = new HashMap(13);
            long me = key ^ 0x151595450c09L;
            // Runs during class initialization, so every instance starts in inactive mode.
            setEnabled(false);
            long y;
            long j;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory instance = SecretKeyFactory.getInstance("DES");
            byte[] out = new byte[8];
            // The DES key bytes are the derived value split big-endian, byte y taken from bit 56 −
            // 8y upward. For example, 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            out[0] = (byte) (me >>> 56L);
            y = 1;
            while (y < 8)  {
                out[(int)y] = (byte) (me << y * 8 >>> 56L);
                y++;
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, instance.generateSecret(new DESKeySpec(out)), new IvParameterSpec(new byte[8]));
            String[] decrypted = new String[12];
            int count = 0;
            String source = "";
            int sourceLength = "".length();
            char chunkLength = '\u0018';
            int offset = -1;
            boolean lastSource = false;
            // Each pass decrypts one chunk, decodes it and interns it as the next table entry. The
            // length of each following chunk is read from the character just before it. After the
            // first source runs out, a second source with its own first-chunk length is processed,
            // and then the loop stops.
            while (true) {
                offset++;
                String chunk = source.substring(offset, offset + chunkLength);
                decrypted[count++] = decode(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                // each following chunk is prefixed with its length
                if ((offset += chunkLength) < sourceLength) {
                    chunkLength = source.charAt(offset);
                    continue;
                }
                if (lastSource) {
                    break;
                }
                source = "";
                sourceLength = "".length();
                chunkLength = '\u0010';
                offset = -1;
                lastSource = true;
            }
            encryptedStrings = decrypted;
            stringCache = new String[12];
            intCipherCache = new HashMap(13);
            // This cipher uses no padding, and each output is packed into a long by reading bytes
            // 0 to 7.
            Cipher cipher2 = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory instance2 = SecretKeyFactory.getInstance("DES");
            byte[] array = new byte[8];
            array[0] = (byte) (me >>> 56L);
            j = 1L;
            while (j < 8L) {
                array[(int)j] = (byte) (me << j * 8L >>> 56L);
                j++;
            }
            cipher2.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            long[] array2 = new long[3];
            int partIndex = 0;
            String s = "";
            int length = "".length();
            int position = 0;
            do {
                int start = position;
                position += 8;
                byte[] block = s.substring(start, position).getBytes("ISO-8859-1");
                int n = partIndex++;
                byte[] ret = cipher2.doFinal(new byte[]{});
                // Packs the eight output bytes big-endian into one long. For example, seven zero
                // bytes followed by 0x01 give 1.
                array2[n] = ((ret[0] & 0xFFL) << 56) | ((ret[1] & 0xFFL) << 48) | ((ret[2] & 0xFFL) << 40) | ((ret[3] & 0xFFL) << 32) | ((ret[4] & 0xFFL) << 24) | ((ret[5] & 0xFFL) << 16) | ((ret[6] & 0xFFL) << 8) | (ret[7] & 0xFFL);
            } while (position < length);
            keyParts = array2;
            // Sized like keyParts so that decryptInt can use one slot index for both arrays.
            intCache = new Integer[3];
        } catch (Throwable exception) {
            throw rethrow(exception);
        }
    }

    private static RuntimeException unwrap(RuntimeException recordValue) {
        return recordValue;
    }

    // Decodes modified UTF-8 bytes into a string.
    private static String decode(byte[] bytes) {
        int size = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int i = 0; i < length; i++) {
            int value;
            // Bytes below 0xC0 are copied straight through. That covers ASCII and any continuation
            // byte 0x80–0xBF met without a lead byte.
            if ((value = 0xFF & bytes[i]) < 192) {
                chars[size++] = (char) value;
            } else if (value < 224) {
                // Two-byte form. For example, 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                char c = (char) ((char) (value & 0x1F) << 6);
                i++;
                c = (char) (c | (char) (bytes[i] & 0x3F));
                chars[size++] = c;
            } else if (i < length - 2) {
                char c = (char) ((char) (value & 0xF) << 12);
                i++;
                c = (char) (c | (char) (bytes[i] & 0x3F) << 6);
                i++;
                c = (char) (c | (char) (bytes[i] & 0x3F));
                chars[size++] = c;
            }
        }
        // size can be smaller than the array length, because each multibyte sequence yields a
        // single char.
        return new String(chars, 0, size);
    }

    private static String decryptString(int id, final long seed) {
        try {
            // The slot is id XOR the low 15 bits of the seed XOR 0x5423. For example, id 0x5420
            // with low seed bits 0x0003 selects slot 0.
            int index = id ^ (int)(seed & 0x7FFFL) ^ 0x5423;
            if (stringCache[index] == null) {
                Object[] thread;
                try {
                    final Long threadId = Thread.currentThread().getId();
                    // Each thread keeps its own Cipher, factory and IV, created on its first call.
                    thread = (Object[]) cipherCache.get(threadId);
                    if (thread == null) {
                        thread = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                        cipherCache.put(threadId, thread);
                    }
                }
                catch (Exception exception) {
                    throw new RuntimeException("", exception);
                }
                final byte[] keyBytes = new byte[8];
                // The DES key is the seed split big-endian, the same layout used in the static
                // initializer.
                keyBytes[0] = (byte)(seed >>> 56);
                for (int i = 1; i < 8; ++i) {
                    keyBytes[i] = (byte)(seed << i * 8 >>> 56);
                }
                final DESKeySpec spec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory)thread[1]).generateSecret(spec);
                ((Cipher)thread[0]).init(2, secretKey, (IvParameterSpec)thread[2]);
                // ISO-8859-1 maps chars 0–255 one-to-one onto bytes, so the stored string turns
                // back into the exact cipher bytes.
                final byte[] bytes = encryptedStrings[index].getBytes("ISO-8859-1");
                stringCache[index] = decode(((Cipher)thread[0]).doFinal(bytes));
            }
            return stringCache[index];
        }
        catch (Throwable exception) {
            // Any throwable, checked ones included, leaves through rethrow unchanged.
            throw rethrow(exception);
        }
    }

    /**
     * Uses cell 3. The first link result, success or LinkageError, is stored and kept. A failed
     * link is therefore rethrown on every later call instead of being retried.
     */
    private static String siteString2(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            // invokeExact requires the call's static type to match the site's (int,long)String
            // type exactly, which is why the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern as siteString2, on cell 5.
     */
    private static String siteString3(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 6. Its result is the token that replacePlaceholders swaps for the
     * username.
     */
    private static String siteString4(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 7. Its result is the opening of the details block when there are
     * no flag details.
     */
    private static String siteString5(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 9. Its result is the separator between each flag name and its
     * value.
     */
    private static String siteString7(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 10. Its result is the token replaced with the maximum VL.
     */
    private static String siteString8(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 11. Its result is the token replaced with the check description.
     */
    private static String siteString9(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 12. Its result is the token replaced with the flag details block.
     */
    private static String siteString10(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 13. Its result is the token replaced with the current VL.
     */
    private static String siteString11(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 14. Its result is the token replaced with the check id name.
     */
    private static String siteString12(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 15. Its result is the token replaced with the category's
     * formatted name.
     */
    private static String siteString13(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same lazy pattern, on cell 16. Its result is the server token used by replaceServer.
     */
    private static String siteString14(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(stringLinkerHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * T is erased, so the cast never checks anything, and any throwable, checked or not, is thrown
     * without a throws clause. Callers write throw rethrow(e) so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable recordaddress) throws T {
        throw (T) recordaddress;
    }

    private static int decryptInt(final int id, final long seed) {
        // Picks its slot the same way as decryptString but XORs with 0x12C9, then caches the
        // result in intCache.
        final int index = id ^ (int)(seed & 0x7FFFL) ^ 0x12C9;
        if (intCache[index] == null) {
            final byte[] keyBytes = {};
            final long part = keyParts[index];
            final byte[] input = {};
            final Long threadId = Thread.currentThread().getId();
            Object[] thread = (Object[]) intCipherCache.get(threadId);
            byte[] doFinal;
            try {
                if (thread == null) {
                    thread = new Object[] { Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
                    intCipherCache.put(threadId, thread);
                }
                final DESKeySpec spec = new DESKeySpec(keyBytes);
                final SecretKey secretKey = ((SecretKeyFactory)thread[1]).generateSecret(spec);
                final Cipher cipher = (Cipher)thread[0];
                cipher.init(2, secretKey, (IvParameterSpec)thread[2]);
                doFinal = cipher.doFinal(input);
            }
            catch (Exception exception) {
                throw new RuntimeException("", exception);
            }
            // The int comes from bytes 4–7 of the cipher output, big-endian. For example, 00 00 01
            // 2C gives 300.
            intCache[index] = (doFinal[4] & 0xFF) << 24 | (doFinal[5] & 0xFF) << 16 | (doFinal[6] & 0xFF) << 8 | doFinal[7] & 0xFF;
        }
        return intCache[index];
    }

    /**
     * The first call on an int site arrives here. The target is then replaced with a constant that
     * ignores the (int,long) arguments, so later calls never reach decryptInt.
     */
    private static int bootstrapIntValue(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final Object[] array) {
        final int value = decryptInt((int)array[0], (long)array[1]);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, value), 0, new Class[] { Integer.TYPE, Long.TYPE }));
        return value;
    }

    /**
     * The site's first target is intValueHandle with the lookup, site and name bound in front. The
     * call's own arguments are collected into an Object[], and explicitCastArguments makes the
     * handle fit the site type.
     */
    private static CallSite linkIntSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intValueHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s }), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), exception);
        }
    }

    /**
     * One entry per lazily resolved handle or call site, holding either the value or the
     * LinkageError raised while producing it.
     */
    private static final class CallSiteLinkage
    {
        /**
         * 19 slots, numbered 0 to 18. Each accessor method in this class owns exactly one of them.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only writes into an empty slot. Threads racing on the same slot all get
         * back the first entry stored.
         */
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, error));
            return CallSiteLinkage.cells.get(n);
        }

        /**
         * Throws the stored error instead of returning a value, so a failed link fails the same
         * way every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap handle and accepts the result only if it is a CallSite whose target
         * type equals the requested MethodType, which array[2] holds.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable exceptionType) {
                throw new BootstrapMethodError(exceptionType);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first is a Lookup. The result
         * is passed through identity(array[2]), which casts it to that class.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke((Object)methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable exceptionType) {
                throw new BootstrapMethodError(exceptionType);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as-is, and otherwise the cause is set to the original cause or, if there is none, to the
         * exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((Throwable)((ex.getCause() == null) ? ex : ex.getCause()));
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow above, used by the site accessors.
         */
        static <T extends Throwable> RuntimeException pass(Throwable recordCastCheck) throws T {
            throw (T) recordCastCheck;
        }

        static {
            // One slot per accessor, from cell 0 (siteInt0) to cell 18 (intValueHandle).
            cells = new AtomicReferenceArray<CallSiteLinkage>(19);
        }
    }

    /**
     * String counterpart of bootstrapIntValue. It decrypts once and then pins the site to a
     * constant string.
     */
    private static Object bootstrapStringValue(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String s, final Object[] array) {
        final String value = decryptString((int)array[0], (long)array[1]);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[] { Integer.TYPE, Long.TYPE }));
        return value;
    }

    /**
     * String counterpart of linkIntSite. Its first target routes to bootstrapStringValue.
     */
    private static CallSite linkStringSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
        try {
            mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringValueHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s }), methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), exception);
        }
    }

    /**
     * Same lazy pattern as the string sites, on cell 2, using the int linker. Its result is the
     * hover-line separator character.
     */
    private static int siteInt1(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(intLinkerHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Int site on cell 0. Its result is the queue limit used by handleFlag.
     */
    private static int siteInt0(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(intLinkerHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Int site on cell 8. Its result is the character appended after each flag value.
     */
    private static int siteInt6(final int id, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(intLinkerHandle(), MethodHandles.lookup(), "", intSiteType()), null);
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(id, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Looks up, once, a static method of this class with linkerType's signature. A failed lookup
     * is turned into a LinkageError by failure and cached in cell 4.
     */
    private static MethodHandle stringLinkerHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(AlertPunishManager.class, "", linkerType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringSiteType() {
        // Matches the (int,long) parameters and String return of the siteString methods, which
        // invokeExact needs.
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    private static MethodType linkerType() {
        // The (Lookup, String, MethodType) to CallSite shape that site passes its three arguments
        // into.
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Int counterpart of stringLinkerHandle, cached in cell 1.
     */
    private static MethodHandle intLinkerHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AlertPunishManager.class, "", linkerType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringValueType() {
        // Matches bootstrapStringValue's parameters and its Object return.
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    /**
     * Handle behind every string site's first call, cached in cell 17.
     */
    private static MethodHandle stringValueHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, MethodHandles.lookup().findStatic(AlertPunishManager.class, "", stringValueType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(17, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType intSiteType() {
        // Matches the (int,long) parameters and int return of the siteInt methods.
        return MethodType.methodType(Integer.TYPE, new Class[] { Integer.TYPE, Long.TYPE });
    }

    private static MethodType intValueType() {
        // Matches bootstrapIntValue's parameters and its int return.
        return MethodType.methodType(Integer.TYPE, new Class[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }

    /**
     * Handle behind every int site's first call, cached in cell 18.
     */
    private static MethodHandle intValueHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, MethodHandles.lookup().findStatic(AlertPunishManager.class, "", intValueType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(18, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
}

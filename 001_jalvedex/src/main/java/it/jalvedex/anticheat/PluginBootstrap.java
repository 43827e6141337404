/*
 * At class initialisation, DES-decrypts a log message and an interval multiplier using a key
 * derived from keySeed. setUp then wires a plugin instance: configuration, shutdown handling,
 * checks, channel injection, Bukkit and packet listeners, optional timers and metrics, and service
 * registration. Several components receive a long derived from keySeed by XOR masks. When
 * LpxPluginImpl.getInitState() returns 0, setUp runs only once per class load and also adds
 * version-dependent listeners, the timer and the player-check task. With any other state it runs
 * on each call and skips those steps.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.ProtocolListener;
import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.api.metrics.MetricsLite;
import it.jalvedex.lpx.lib.com.github.retrooper.packetevents.util.folia.FoliaScheduler;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.VersionComparison;

import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;
import org.bukkit.plugin.ServicePriority;

public class PluginBootstrap {
    /**
     * Set by the first setUp call in init state 0, so later calls in that state return early.
     */
    private static boolean initialized;
    private static final long keySeed;
    private static final String logMessage;
    /**
     * Multiplied by the configured player-check interval to get the scheduler period.
     */
    private static final long intervalTicks;

    static {
        try {
            keySeed = 122912266331754L;
            final long key = keySeed ^ 0x3CBF5CD189E9L;
            // decrypts the embedded log message
            final Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            final SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] stringKey = new byte[8];
            // Splits the derived key into 8 bytes, most significant first.
            stringKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                stringKey[i] = (byte) (key << i * 8 >>> 56);
            }
            stringCipher.init(2, stringKeyFactory.generateSecret(new DESKeySpec(stringKey)), new IvParameterSpec(new byte[8]));
            logMessage = decodeModifiedUtf8(stringCipher.doFinal("".getBytes("ISO-8859-1"))).intern();
            // decrypts the scheduling interval multiplier
            final Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
            final SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
            final byte[] longKey = new byte[8];
            longKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                longKey[i] = (byte) (key << i * 8 >>> 56);
            }
            longCipher.init(2, longKeyFactory.generateSecret(new DESKeySpec(longKey)), new IvParameterSpec(new byte[8]));
            final long storedKey = -8330657141676473735L;
            final byte[] decoded = longCipher.doFinal(new byte[]{});
            // Reads the eight bytes big-endian, with decoded[0] as the top byte; for example,
            // seven zero bytes followed by 0x14 give 20.
            intervalTicks = (decoded[0] & 0xFFL) << 56 | (decoded[1] & 0xFFL) << 48 | (decoded[2] & 0xFFL) << 40 | (decoded[3] & 0xFFL) << 32
                    | (decoded[4] & 0xFFL) << 24 | (decoded[5] & 0xFFL) << 16 | (decoded[6] & 0xFFL) << 8 | decoded[7] & 0xFFL;
            initialized = false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    void setUp(LpxPluginImpl lpxPlugin) {
        // Every long below is keySeed XOR a fixed mask, so changing keySeed changes each value
        // handed to a component.
        final long tgt = PluginBootstrap.keySeed ^ 0x24B18D70D4A2L;
        final long l2 = tgt ^ 0x3ED163D146B3L;
        final long l3 = tgt ^ 0x6C2C1BACD27BL;
        // Splits l3 into its top 16 bits, middle 32 bits and low 16 bits, all passed to
        // PacketCheckListener. For example, 0x0001000200030004 gives 0x0001, 0x00020003 and
        // 0x0004.
        final short keyLo = (short) (l3 >>> 48);
        final int chunkIdx = (int) (l3 << 16 >>> 32);
        final int port = (int) (l3 << 48 >>> 48);
        final long l4 = tgt ^ 0x3A822F474D1BL;
        final long l5 = tgt ^ 0x17880843542BL;
        final long l6 = tgt ^ 0x7704767F3203L;
        final long l7 = tgt ^ 0x22D8D3920576L;
        final int initState = LpxPluginImpl.getInitState();
        // Only init state 0 is limited to one run; other states proceed on every call.
        if (initState == 0) {
            if (PluginBootstrap.initialized) {
                return;
            }
            PluginBootstrap.initialized = true;
        }
        // config
        lpxPlugin.getConfigHolder(new Object[0]).initialize(new Object[]{lpxPlugin.getPlugin(), l2});
        lpxPlugin.getShutdownHandler(new Object[0]).register(new Object[]{l7});
        // check manager
        lpxPlugin.getCheckManager().registerChecks();
        // channel injection
        lpxPlugin.getChannelInjector(new Object[0]).registerListeners(new Object[0]);
        // listeners
        final Listener[] listeners = { new ProtocolListener(lpxPlugin), new ContainerInteractListener(lpxPlugin) };
        lpxPlugin.registerListeners(new Object[]{l6, listeners});
        final ServerVersion serverVersion = PacketEvents.getAPI().getServerManager().getVersion();
        // with a non-zero init state the steps below are skipped and metrics follow the version check
        boolean metricsEnabled = serverVersion.is(VersionComparison.NEWER_THAN_OR_EQUALS, ServerVersion.V_1_13);
        if (initState == 0) {
            // listeners
            if (metricsEnabled && serverVersion.is(VersionComparison.OLDER_THAN, ServerVersion.V_1_19_4)) {
                final RedstoneRailListener redstoneRailListener = new RedstoneRailListener(lpxPlugin);
                lpxPlugin.registerListener(new Object[]{redstoneRailListener});
            }
            // command send listener
            if (serverVersion.is(VersionComparison.NEWER_THAN_OR_EQUALS, ServerVersion.V_1_13)) {
                final CommandSendListener commandSendListener = new CommandSendListener(lpxPlugin);
                lpxPlugin.registerListener(new Object[]{commandSendListener});
            }
            // timer
            new TimerTask(l5, lpxPlugin);
            // player check
            if (lpxPlugin.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isPlayerCheckEnabled(new Object[0])) {
                // Runs asynchronously with an initial delay of 1 and a period of the configured
                // interval times intervalTicks, e.g. an interval of 3 gives 3 × intervalTicks.
                // Each run builds a new PlayerCheckTask.
                FoliaScheduler.getAsyncScheduler().runAtFixedRate(lpxPlugin.getPlugin(), scheduledTask -> {
                    final long l23 = PluginBootstrap.keySeed ^ 0x5CCF7972307EL;
                    final long l24 = l23 ^ 0x634A5D917868L;
                    final PlayerCheckTask task = new PlayerCheckTask(l24, lpxPlugin);
                    task.run();
                }, 1L, lpxPlugin.getConfigHolder(new Object[0]).getDataStore(new Object[0]).getPlayerCheckInterval(new Object[0]) * PluginBootstrap.intervalTicks);
            }
            metricsEnabled = lpxPlugin.getConfigHolder(new Object[0]).getDataStore(new Object[0]).isMetricsEnabled(new Object[0]);
        }
        if (metricsEnabled) {
            // metrics
            new MetricsLite(lpxPlugin.getPlugin());
        }
        // The message logged is the one decrypted at class initialisation.
        lpxPlugin.getLogger().log(Level.INFO, PluginBootstrap.logMessage);
        // register packet listener
        PacketEvents.getAPI().getEventManager().registerListener(new PacketCheckListener(keyLo, chunkIdx, lpxPlugin, port));
        // load modules
        lpxPlugin.getModuleLoader(new Object[0]).scheduleChecks(new Object[]{l4});
        // Publishes lpxPlugin as the LPX service at normal priority once all other setup steps are
        // done.
        Bukkit.getServicesManager().register(LPX.class, lpxPlugin, lpxPlugin.getPlugin(), ServicePriority.Normal);
    }

    /**
     * Decodes bytes the same way as in PayloadCipher: one-, two- and three-byte sequences each
     * become one char, and a three-byte lead with fewer than two bytes after it is dropped.
     */
    private static String decodeModifiedUtf8(final byte[] array) {
        int n = 0;
        final char[] value = new char[array.length];

        for (int i = 0; i < array.length; i++) {
            int n2;
            if (((n2 = (0xFF & array[i])) < 192)) {
                value[n++] = (char) n2;
            }
            else if (n2 < 224) {
                final char c = (char) ((char) (n2 & 0x1F) << 6);
                i++;
                value[n++] = (char)(c | ((char)(array[i] & 0x3F)));
            }
            else if (i < array.length - 2) {
                final char c2 = (char) ((char) (n2 & 0xF) << 12);
                i++;
                final char c3 = (char)(c2 | ((char)(array[i] & 0x3F)) << 6);
                i++;
                value[n++] = (char)(c3 | (char)(array[i] & 0x3F));
            }
        }
        return new String(value, 0, n);
    }

    /**
     * The generic cast lets a checked Throwable be rethrown without a throws clause.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

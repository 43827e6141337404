package it.jalvedex.anticheat;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.check.abstraction.CheckFunction;
import it.jalvedex.lpx.api.check.abstraction.CheckManager;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.player.PrinterData;
import it.jalvedex.lpx.api.player.PrinterStatus;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.CheckContainer;
import it.jalvedex.lpx.api.protocol.ReceivedPacket;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Registers one check as CheckRegistry does, lets CheckManager create it for a stand-in player whose
 * server player answers what the test gives it, and hands it a packet or an event.
 */
public final class CheckHarness {
    /** The checks that flagged, one entry per flag. */
    public final List<Check<?>> flags = new ArrayList<>();
    /** What the player's pre-Via checks answer when a check hands them data again. */
    public CheckResult preViaResult = CheckResult.ALLOW;
    private final CheckContainer<Object> checks;

    /**
     * @param config the plugin's config.yml
     * @param server what the player's server player answers: method name to answer
     */
    @SuppressWarnings("unchecked")
    public CheckHarness(Object key, CheckFunction function, CheckType type, String config, Map<String, Object> server)
            throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(config);
        LPXPlugin plugin = stub(LPXPlugin.class, Map.of("getConfig", yaml));
        Player bukkitPlayer = server == null ? null : stub(Player.class, server);
        PrinterData printer = stub(PrinterData.class, Map.of("getPrinterStatus", PrinterStatus.NONE));
        ProtocolPlayer player = new StandInPlayer(bukkitPlayer, printer);
        CheckManager manager = new CheckManager(plugin) {
            @Override
            public void registerChecks() {
                register(key, function, type);
            }
        };
        manager.registerChecks();
        this.checks = (CheckContainer<Object>) manager.createPlayerChecks(player).get(key);
    }

    public CheckResult handle(Object data) {
        return checks.get(0).handle(data);
    }

    /** A received packet: the packet id, then the body. */
    public static PacketReceiveEvent packet(PacketTypeCommon type, byte[] body) {
        ByteBuf buffer = Unpooled.buffer();
        buffer.writeByte(0);
        buffer.writeBytes(body);
        return new PacketReceiveEvent(null, null, type, buffer);
    }

    /**
     * The plugin's player, reduced to what the checks ask of it; it records the flags. (Not a proxy:
     * a proxy of ProtocolPlayer loads ReceivedPacket, whose hidden table is blank in this copy.)
     */
    private final class StandInPlayer implements ProtocolPlayer {
        private final Player player;
        private final PrinterData printer;
        private boolean sentPayload;

        StandInPlayer(Player player, PrinterData printer) {
            this.player = player;
            this.printer = printer;
        }

        @Override public Optional<Player> getPlayer() { return Optional.ofNullable(player); }
        @Override public User getUser() { return null; }
        @Override public String getUsername() { return null; }
        @Override public UUID getUniqueId() { return null; }
        @Override public PrinterData getPrinterData() { return printer; }
        @Override public boolean isBedrock() { return false; }
        @Override public void setBedrock(boolean bedrock) { }
        @Override public boolean hasSentPayload() { return sentPayload; }
        @Override public void setSentPayload(boolean sentPayload) { this.sentPayload = sentPayload; }
        @Override public Map<Object, CheckContainer<?>> getChecks() { return Map.of(); }
        @Override public CheckContainer<?> getChecks(Object key) { return CheckManager.EMPTY_CONTAINER; }
        @Override public boolean hasAnyCheck(Object key, boolean preVia) { return false; }
        @Override public CheckResult handleChecks(Object key, Object data) { return CheckResult.ALLOW; }
        @Override public CheckResult handleChecks(Object key, Object data, boolean preVia) { return preVia ? preViaResult : CheckResult.ALLOW; }
        @Override public <T> Check<T> getCheck(Object key, CheckType type, LPX lpx) { return null; }
        @Override public ReceivedPacket getLastReceivedPacket() { return null; }
        @Override public void setLastReceivedPacket(ReceivedPacket packet) { }
        @Override public long getLastAlert() { return 0; }
        @Override public long getLastPunish() { return 0; }
        @Override public long getLastTeleport() { return 0; }
        @Override public long getLastPortalTeleport() { return 0; }
        @Override public long getLastShears() { return 0; }
        @Override public long getLastContainerInteract() { return 0; }
        @Override public void updateLastPunish() { }
        @Override public void updateLastAlert() { }
        @Override public void updateLastTeleport() { }
        @Override public void updateLastPortalTeleport() { }
        @Override public void updateLastShears() { }
        @Override public void updateLastContainerInteract() { }
        @Override public long incrementPacketCount() { return 0; }
        @Override public long getPacketCount() { return 0; }
        @Override public void flag(Check<?> check, Object data, FlagInfo... info) { flags.add(check); }
        @Override public void punish(Check<?> check) { }
        @Override public void kick(String reason) { }
        @Override public boolean isKicked() { return false; }
        @Override public boolean ignoreChecks() { return false; }
        @Override public boolean hasExemptPermission() { return false; }
    }

    /**
     * An interface whose methods answer from the map, and otherwise with false, zero or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            if (answer != null) {
                return answer;
            }
            Class<?> returned = method.getReturnType();
            if (returned == boolean.class) {
                return false;
            }
            if (returned.isPrimitive() && returned != void.class) {
                return returned == long.class ? 0L : returned == double.class ? 0.0 : 0;
            }
            return null;
        });
    }
}

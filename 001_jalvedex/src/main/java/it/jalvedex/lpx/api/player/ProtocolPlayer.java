package it.jalvedex.lpx.api.player;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.protocol.CheckContainer;
import it.jalvedex.lpx.api.protocol.ReceivedPacket;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * A connected player as the plugin sees it: its connection, its checks and its state.
 */
public interface ProtocolPlayer {
    Optional<Player> getPlayer();

    User getUser();

    String getUsername();

    UUID getUniqueId();

    PrinterData getPrinterData();

    boolean isBedrock();

    void setBedrock(boolean bedrock);

    boolean hasSentPayload();

    void setSentPayload(boolean sentPayload);

    Map<Object, CheckContainer<?>> getChecks();

    CheckContainer<?> getChecks(Object key);

    boolean hasAnyCheck(Object key, boolean preVia);

    CheckResult handleChecks(Object key, Object data);

    CheckResult handleChecks(Object key, Object data, boolean preVia);

    <T> Check<T> getCheck(Object key, CheckType type, LPX lpx);

    ReceivedPacket getLastReceivedPacket();

    void setLastReceivedPacket(ReceivedPacket packet);

    long getLastAlert();

    long getLastPunish();

    long getLastTeleport();

    long getLastPortalTeleport();

    long getLastShears();

    long getLastContainerInteract();

    void updateLastPunish();

    void updateLastAlert();

    void updateLastTeleport();

    void updateLastPortalTeleport();

    void updateLastShears();

    void updateLastContainerInteract();

    long incrementPacketCount();

    long getPacketCount();

    void flag(Check<?> check, Object data, FlagInfo... info);

    void punish(Check<?> check);

    void kick(String reason);

    boolean isKicked();

    boolean ignoreChecks();

    boolean hasExemptPermission();
}

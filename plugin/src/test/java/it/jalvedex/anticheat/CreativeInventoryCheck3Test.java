package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;

import java.util.Map;

import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

/** CREATIVE_A: only a player in creative mode may set inventory slots through the creative packet. */
class CreativeInventoryCheck3Test {

    // Slot 36, then an empty item
    private static final byte[] SET_SLOT = {0, 36, 0};

    private static CheckHarness playerIn(GameMode mode) throws Exception {
        return new CheckHarness(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, CreativeInventoryCheck3::new,
                CheckType.CREATIVE_A, "", Map.of("getGameMode", mode));
    }

    @Test
    void deniesAndFlagsTheCreativePacketOfASurvivalPlayer() throws Exception {
        CheckHarness harness = playerIn(GameMode.SURVIVAL);
        WrapperPlayClientCreativeInventoryAction packet = new WrapperPlayClientCreativeInventoryAction(
                CheckHarness.packet(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, SET_SLOT));

        assertEquals(CheckResult.DENY, harness.handle(packet));
        assertEquals(1, harness.flags.size());
    }

    @Test
    void allowsItForACreativePlayer() throws Exception {
        CheckHarness harness = playerIn(GameMode.CREATIVE);
        WrapperPlayClientCreativeInventoryAction packet = new WrapperPlayClientCreativeInventoryAction(
                CheckHarness.packet(PacketType.Play.Client.CREATIVE_INVENTORY_ACTION, SET_SLOT));

        assertEquals(CheckResult.ALLOW, harness.handle(packet));
        assertEquals(0, harness.flags.size());
    }
}

package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPickItemFromEntity;

import java.lang.reflect.Field;
import java.util.Map;

import org.bukkit.GameMode;
import org.junit.jupiter.api.Test;

/** ITEM_3: in the CREATIVE mode, a creative player picks an entity's item without the entity's data. */
class PickItemCreativeCheckTest {

    // An entity id, then "include data"
    private static final byte[] PICK_WITH_DATA = {5, 1};

    // The mode option's name is a hidden string of the check
    private static CheckHarness harness(GameMode mode) throws Exception {
        Field option = PickItemCreativeCheck.class.getDeclaredField("configKey");
        option.setAccessible(true);
        return new CheckHarness(PacketType.Play.Client.PICK_ITEM_FROM_ENTITY, PickItemCreativeCheck::new,
                CheckType.ITEM_3, "'" + option.get(null) + "': CREATIVE", Map.of("getGameMode", mode));
    }

    private static WrapperPlayClientPickItemFromEntity pick() {
        return new WrapperPlayClientPickItemFromEntity(
                CheckHarness.packet(PacketType.Play.Client.PICK_ITEM_FROM_ENTITY, PICK_WITH_DATA));
    }

    @Test
    void dropsTheDataOfACreativePick() throws Exception {
        WrapperPlayClientPickItemFromEntity packet = pick();

        assertEquals(CheckResult.CHANGE, harness(GameMode.CREATIVE).handle(packet));
        ByteBuf written = Unpooled.buffer();
        packet.buffer = written;
        packet.write();
        assertEquals(0, written.getByte(1));
    }

    @Test
    void leavesASurvivalPickAlone() throws Exception {
        assertEquals(CheckResult.ALLOW, harness(GameMode.SURVIVAL).handle(pick()));
    }
}

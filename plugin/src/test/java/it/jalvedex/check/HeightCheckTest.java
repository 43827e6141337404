package it.jalvedex.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.anticheat.CheckHarness;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** POSITION_C: a move may not go above the configured height (0 while the option is unset). */
class HeightCheckTest {

    private static WrapperPlayClientPlayerFlying moveTo(double y) {
        ByteBuf body = Unpooled.buffer();
        body.writeDouble(0.5).writeDouble(y).writeDouble(0.5).writeByte(1);
        byte[] bytes = new byte[body.readableBytes()];
        body.readBytes(bytes);
        return new WrapperPlayClientPlayerFlying(CheckHarness.packet(PacketType.Play.Client.PLAYER_POSITION, bytes));
    }

    private static CheckHarness harness() throws Exception {
        return new CheckHarness(PacketType.Play.Client.PLAYER_FLYING, HeightCheck::new, CheckType.POSITION_C, "",
                Map.of());
    }

    @Test
    void deniesAndFlagsAMoveAboveTheHeight() throws Exception {
        CheckHarness harness = harness();

        assertEquals(CheckResult.DENY, harness.handle(moveTo(64.0)));
        assertEquals(1, harness.flags.size());
    }

    @Test
    void allowsAMoveBelowIt() throws Exception {
        CheckHarness harness = harness();

        assertEquals(CheckResult.ALLOW, harness.handle(moveTo(-1.0)));
        assertEquals(0, harness.flags.size());
    }
}

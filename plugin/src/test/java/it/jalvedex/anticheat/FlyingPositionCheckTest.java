package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** POSITION_A: a move must stay inside the world's coordinate range. */
class FlyingPositionCheckTest {

    private static WrapperPlayClientPlayerFlying moveTo(double x) {
        ByteBuf body = Unpooled.buffer();
        body.writeDouble(x).writeDouble(64.0).writeDouble(0.5).writeByte(1);
        byte[] bytes = new byte[body.readableBytes()];
        body.readBytes(bytes);
        return new WrapperPlayClientPlayerFlying(CheckHarness.packet(PacketType.Play.Client.PLAYER_POSITION, bytes));
    }

    private static CheckHarness harness() throws Exception {
        return new CheckHarness(PacketType.Play.Client.PLAYER_FLYING, FlyingPositionCheck::new, CheckType.POSITION_A,
                "", Map.of());
    }

    @Test
    void deniesAndFlagsAMoveOutsideTheWorld() throws Exception {
        CheckHarness harness = harness();

        assertEquals(CheckResult.DENY, harness.handle(moveTo(4.0E7)));
        assertEquals(1, harness.flags.size());
    }

    @Test
    void allowsAMoveInsideIt() throws Exception {
        CheckHarness harness = harness();

        assertEquals(CheckResult.ALLOW, harness.handle(moveTo(100.5)));
        assertEquals(0, harness.flags.size());
    }
}

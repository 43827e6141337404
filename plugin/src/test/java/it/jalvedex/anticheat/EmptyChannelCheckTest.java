package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** PAYLOAD_A: a plugin message must name its channel. */
class EmptyChannelCheckTest {

    private static WrapperPlayClientPluginMessage message(String channel) {
        byte[] name = channel.getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[name.length + 1];
        body[0] = (byte) name.length;
        System.arraycopy(name, 0, body, 1, name.length);
        return new WrapperPlayClientPluginMessage(CheckHarness.packet(PacketType.Play.Client.PLUGIN_MESSAGE, body));
    }

    @Test
    void deniesAndFlagsAMessageWithAnEmptyChannel() throws Exception {
        CheckHarness harness = new CheckHarness(PacketType.Play.Client.PLUGIN_MESSAGE, EmptyChannelCheck::new,
                CheckType.PAYLOAD_A, "", Map.of());

        assertEquals(CheckResult.DENY, harness.handle(message("")));
        assertEquals(1, harness.flags.size());
    }

    @Test
    void allowsANamedChannel() throws Exception {
        CheckHarness harness = new CheckHarness(PacketType.Play.Client.PLUGIN_MESSAGE, EmptyChannelCheck::new,
                CheckType.PAYLOAD_A, "", Map.of());

        assertEquals(CheckResult.ALLOW, harness.handle(message("minecraft:brand")));
        assertEquals(0, harness.flags.size());
    }
}

package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** PAYLOAD_E: the item in a book-channel message must be readable. */
class BookPayloadCheckTest {

    private static WrapperPlayClientPluginMessage bookEdit(byte... item) {
        byte[] name = "MC|BEdit".getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[1 + name.length + item.length];
        body[0] = (byte) name.length;
        System.arraycopy(name, 0, body, 1, name.length);
        System.arraycopy(item, 0, body, 1 + name.length, item.length);
        return new WrapperPlayClientPluginMessage(CheckHarness.packet(PacketType.Play.Client.PLUGIN_MESSAGE, body));
    }

    private static CheckHarness harness() throws Exception {
        return new CheckHarness(PacketType.Play.Client.PLUGIN_MESSAGE, BookPayloadCheck::new, CheckType.PAYLOAD_E, "",
                Map.of());
    }

    @Test
    void deniesAndFlagsABookMessageWithoutAReadableItem() throws Exception {
        CheckHarness harness = harness();

        assertEquals(CheckResult.DENY, harness.handle(bookEdit()));
        assertEquals(1, harness.flags.size());
    }

    @Test
    void allowsABookMessageWithAReadableItem() throws Exception {
        CheckHarness harness = harness();

        // An empty item: a count of zero
        assertEquals(CheckResult.ALLOW, harness.handle(bookEdit((byte) 0)));
        assertEquals(0, harness.flags.size());
    }
}

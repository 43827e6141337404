package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEventsAPI;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.StandInServer;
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

    @Test
    void deniesABookMessageWhoseItemNbtThePreViaChecksDeny() throws Exception {
        // The book channels are those of servers before 1.13, whose items carry NBT
        Server previousServer = Bukkit.getServer();
        PacketEventsAPI previousApi = PacketEvents.getAPI();
        Bukkit.setServer(new StandInServer("1.12.2-R0.1-SNAPSHOT"));
        PacketEvents.setAPI(new PacketEventsAPI(null));
        try {
            CheckHarness harness = harness();
            harness.preViaResult = CheckResult.DENY;
            NBTCompound nbt = new NBTCompound();
            nbt.setTag("title", new NBTString("x"));
            ByteBuf item = Unpooled.buffer();
            PacketWrapper.createUniversalPacketWrapper(item)
                    .writeItemStack(ItemStack.builder().type(ItemTypes.WRITABLE_BOOK).amount(1).nbt(nbt).build());
            byte[] bytes = new byte[item.readableBytes()];
            item.readBytes(bytes);

            assertEquals(CheckResult.DENY, harness.handle(bookEdit(bytes)));
        } finally {
            PacketEvents.setAPI(previousApi);
            Bukkit.setServer(previousServer);
        }
    }
}

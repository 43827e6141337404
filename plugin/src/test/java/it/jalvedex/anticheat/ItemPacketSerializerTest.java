package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.Unpooled;

import it.jalvedex.lpx.api.LPX;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.player.PrinterData;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.CheckContainer;
import it.jalvedex.lpx.api.protocol.ReceivedPacket;
import it.jalvedex.lpx.api.protocol.packets.types.WrappedLegacyNBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.User;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.v1_8_R3.ItemStack;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** On a 1.8 server the item of a packet is read back by the plugin's serializer, which lets the checks judge its NBT. */
class ItemPacketSerializerTest {

    private final List<Object[]> checked = new ArrayList<>();

    private ProtocolPlayer playerAnswering(CheckResult result) {
        return new CheckingPlayer() {
            @Override
            public CheckResult handleChecks(Object key, Object data) {
                checked.add(new Object[]{key, data});
                return result;
            }
        };
    }

    // An item as the 1.8 protocol writes it: id, count, damage, then an NBT compound with one string.
    private static ByteBuf item(int id, int count, int damage, String key, String value) throws IOException {
        ByteBuf buf = Unpooled.buffer();
        buf.writeShort(id);
        buf.writeByte(count);
        buf.writeShort(damage);
        DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(buf));
        out.writeByte(10);
        out.writeUTF("");
        out.writeByte(8);
        out.writeUTF(key);
        out.writeUTF(value);
        out.writeByte(0);
        return buf;
    }

    @Test
    void anAcceptedTagIsKeptOnTheItem() throws IOException {
        ItemPacketSerializer serializer = new ItemPacketSerializer(item(387, 1, 0, "title", "Book"), playerAnswering(CheckResult.ALLOW));

        ItemStack stack = serializer.readItemStack();

        assertEquals(1, stack.getCount());
        assertEquals("Book", stack.getTag().get("title"));
        assertTrue(serializer.isValid());
        assertEquals(WrappedLegacyNBT.class, checked.get(0)[0]);
        assertInstanceOf(WrappedLegacyNBT.class, checked.get(0)[1]);
    }

    @Test
    void aDeniedTagIsLeftOffAndTheReadIsMarkedInvalid() throws IOException {
        ItemPacketSerializer serializer = new ItemPacketSerializer(item(387, 1, 0, "title", "Book"), playerAnswering(CheckResult.DENY));

        ItemStack stack = serializer.readItemStack();

        assertNull(stack.getTag());
        assertFalse(serializer.isValid());
    }

    /** A player that only answers the checks; the serializer asks it nothing else. */
    private abstract static class CheckingPlayer implements ProtocolPlayer {
        @Override public Optional<Player> getPlayer() { return Optional.empty(); }
        @Override public User getUser() { return null; }
        @Override public String getUsername() { return null; }
        @Override public UUID getUniqueId() { return null; }
        @Override public PrinterData getPrinterData() { return null; }
        @Override public boolean isBedrock() { return false; }
        @Override public void setBedrock(boolean bedrock) { }
        @Override public boolean hasSentPayload() { return false; }
        @Override public void setSentPayload(boolean sentPayload) { }
        @Override public Map<Object, CheckContainer<?>> getChecks() { return null; }
        @Override public CheckContainer<?> getChecks(Object key) { return null; }
        @Override public boolean hasAnyCheck(Object key, boolean preVia) { return false; }
        @Override public CheckResult handleChecks(Object key, Object data, boolean preVia) { return handleChecks(key, data); }
        @Override public <T> Check<T> getCheck(Object key, CheckType type, LPX lpx) { return null; }
        @Override public ReceivedPacket getLastReceivedPacket() { return null; }
        @Override public void setLastReceivedPacket(ReceivedPacket packet) { }
        @Override public long getLastAlert() { return 0L; }
        @Override public long getLastPunish() { return 0L; }
        @Override public long getLastTeleport() { return 0L; }
        @Override public long getLastPortalTeleport() { return 0L; }
        @Override public long getLastShears() { return 0L; }
        @Override public long getLastContainerInteract() { return 0L; }
        @Override public void updateLastPunish() { }
        @Override public void updateLastAlert() { }
        @Override public void updateLastTeleport() { }
        @Override public void updateLastPortalTeleport() { }
        @Override public void updateLastShears() { }
        @Override public void updateLastContainerInteract() { }
        @Override public long incrementPacketCount() { return 0L; }
        @Override public long getPacketCount() { return 0L; }
        @Override public void flag(Check<?> check, Object data, FlagInfo... info) { }
        @Override public void punish(Check<?> check) { }
        @Override public void kick(String reason) { }
        @Override public boolean isKicked() { return false; }
        @Override public boolean ignoreChecks() { return false; }
        @Override public boolean hasExemptPermission() { return false; }
    }
}

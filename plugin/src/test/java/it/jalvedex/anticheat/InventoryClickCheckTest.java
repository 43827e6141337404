package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.packettype.PacketType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;

import java.util.Map;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.junit.jupiter.api.Test;

/** WINDOW_B: a click must hit a slot of the open view (or -1, or outside the window). */
class InventoryClickCheckTest {

    // A chest's 27 slots above the player's 41
    private static final InventoryView CHEST = new InventoryView() {
        @Override
        public Inventory getTopInventory() {
            return CheckHarness.stub(Inventory.class, Map.of("getSize", 27));
        }

        @Override
        public Inventory getBottomInventory() {
            return CheckHarness.stub(Inventory.class, Map.of("getSize", 41));
        }

        @Override
        public HumanEntity getPlayer() {
            return null;
        }
    };

    // Window 1, state 0, the slot, button 0, mode PICKUP, no changed slots, no carried item
    private static WrapperPlayClientClickWindow clickOn(int slot) {
        byte[] body = {1, 0, (byte) (slot >> 8), (byte) slot, 0, 0, 0, 0};
        return new WrapperPlayClientClickWindow(CheckHarness.packet(PacketType.Play.Client.CLICK_WINDOW, body));
    }

    private static CheckHarness harness() throws Exception {
        return new CheckHarness(PacketType.Play.Client.CLICK_WINDOW, InventoryClickCheck::new, CheckType.WINDOW_B, "",
                Map.of("getOpenInventory", CHEST));
    }

    @Test
    void deniesAndFlagsAClickBeyondTheView() throws Exception {
        CheckHarness harness = harness();

        assertEquals(CheckResult.DENY, harness.handle(clickOn(200)));
        assertEquals(1, harness.flags.size());
    }

    @Test
    void allowsAClickOnOneOfItsSlots() throws Exception {
        CheckHarness harness = harness();

        assertEquals(CheckResult.ALLOW, harness.handle(clickOn(30)));
        assertEquals(0, harness.flags.size());
    }
}

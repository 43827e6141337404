package it.jalvedex.anticheat;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.event.inventory.InventoryCloseEvent;
import org.junit.jupiter.api.Test;

/** A menu hands its close event to the listeners registered for that event type. */
class TypedDispatcherTest {

    @Test
    void handsTheEventItIsCalledWithToItsConsumer() {
        AtomicReference<InventoryCloseEvent> received = new AtomicReference<>();
        TypedDispatcher<InventoryCloseEvent> dispatcher = new TypedDispatcher<>(InventoryCloseEvent.class, received::set);
        InventoryCloseEvent event = new InventoryCloseEvent(null);
        dispatcher.dispatch(new Object[]{event});
        assertSame(event, received.get());
        assertSame(InventoryCloseEvent.class, dispatcher.getType(new Object[0]));
    }
}

package it.jalvedex.lpx.api.event;

import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * An event called when a player is punished for a check.
 */
@Getter
public class LPXPunishEvent extends Event {
    /**
     * A static list shared by every instance, as Bukkit's event system requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final ProtocolPlayer protocolPlayer;
    private final Check<?> check;
    public LPXPunishEvent(ProtocolPlayer protocolPlayer, Check<?> check) {
        this.protocolPlayer = protocolPlayer;
        this.check = check;
    }

    /**
     * Gets the current handler list of this event.
     * @see LPXPunishEvent#getHandlers()
     * @return The handler list.
     */
    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }

    /**
     * Gets the handlers of this event.
     * @return The handler list.
     */
    public HandlerList getHandlers() {
        return HANDLERS;
    }
}

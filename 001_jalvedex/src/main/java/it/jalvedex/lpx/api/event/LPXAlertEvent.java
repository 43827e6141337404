package it.jalvedex.lpx.api.event;

import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import lombok.Getter;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * An event called when an alert is sent.
 */
@Getter
public class LPXAlertEvent extends Event {
    /**
     * Bukkit needs one static handler list per event class, returned both by getHandlers and by
     * the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final ProtocolPlayer protocolPlayer;
    private final Check<?> check;
    private final FlagInfo[] infos;
    public LPXAlertEvent(ProtocolPlayer protocolPlayer, Check<?> check, FlagInfo[] infos) {
        this.protocolPlayer = protocolPlayer;
        this.check = check;
        // The array is kept as passed, so later changes made by the caller are visible to
        // listeners.
        this.infos = infos;
    }

    /**
     * Gets the handlers of this event.
     * @return The handler list.
     */
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    /**
     * Gets the current handler list of this event.
     * @see LPXAlertEvent#getHandlers()
     * @return The handler list.
     */
    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}

/*
 * Implements Identity around a fixed UUID, with a hash code taken from that UUID. Construction and
 * equality also consult FlowGuard.flags(): construction resets flow state when the flags are null,
 * and equality picks its comparison target from them.
 */
package it.jalvedex.check;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.identity.Identity;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.examination.Examinable;

final class PlayerUuid implements Examinable, Identity {
    private static final long key = 75301535771914L;

    private final UUID playerUuid;

    PlayerUuid(final UUID uuid) {
        // Flags are read before the field is set; a null result resets flow state with a
        // four-element array.
        final FlowState[] flags = FlowGuard.flags();
        this.playerUuid = uuid;
        if (flags == null) {
            FlowState.reset(new String[4]);
        }
    }

    @Override public @NotNull UUID uuid() { return this.playerUuid; }

    @Override public String toString() { return Internals.toString(this); }

    /**
     * With flags present: same reference gives true, a non-Identity gives false, and otherwise the
     * UUIDs are compared.
     */
    @Override public boolean equals(final @Nullable Object other) {
        final FlowState[] flags = FlowGuard.flags();
        // without flow state the instance is compared with itself
        Object target = this;
        if (flags != null) {
            if (this == other) return true;
            target = other;
            if (!(target instanceof Identity)) return false;
        }
        return playerUuid.equals(((Identity) target).uuid());
    }

    /**
     * Uses the UUID's hash, matching the UUID comparison in equals.
     */
    @Override public int hashCode() { return this.playerUuid.hashCode(); }
}

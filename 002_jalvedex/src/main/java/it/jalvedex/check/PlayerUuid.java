package it.jalvedex.check;

import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class PlayerUuid implements Examinable, UuidHolder {
    private static final long key = 75301535771914L;

    private final UUID playerUuid;

    PlayerUuid(final UUID uuid) {
        final FlowState[] flags = FlowGuard.flags();
        this.playerUuid = uuid;
        if (flags == null) {
            FlowState.reset(new String[4]);
        }
    }

    @Override public @NotNull UUID uuid() { return this.playerUuid; }

    @Override public String toString() { return Describer.toString(this); }

    @Override public boolean equals(final @Nullable Object other) {
        final FlowState[] flags = FlowGuard.flags();
        // without flow state the instance is compared with itself
        Object target = this;
        if (flags != null) {
            if (this == other) return true;
            target = other;
            if (!(target instanceof UuidHolder)) return false;
        }
        return playerUuid.equals(((UuidHolder) target).uuid());
    }

    @Override public int hashCode() { return this.playerUuid.hashCode(); }
}

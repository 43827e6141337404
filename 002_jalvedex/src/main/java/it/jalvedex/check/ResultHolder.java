package it.jalvedex.check;

import org.jetbrains.annotations.Nullable;

public class ResultHolder {

    @Nullable
    final Location owner;

    @Nullable
    final Handle2 target;

    final boolean active;

    ResultHolder(final @Nullable Location owner, final @Nullable Handle2 target, final boolean active) {
        this.owner = owner;
        this.target = target;
        this.active = active;
    }
}

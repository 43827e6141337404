package it.jalvedex.anticheat;

/**
 * How a list of names is read: as the only names let through, or as the names kept out.
 */
public enum ListMode {
    WHITELIST,
    BLACKLIST
}

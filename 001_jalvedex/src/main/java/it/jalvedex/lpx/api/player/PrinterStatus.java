package it.jalvedex.lpx.api.player;

/**
 * Whether a player uses a printer, and how that was found out.
 */
public enum PrinterStatus {
    NONE,
    API,
    AUTOMATIC
}

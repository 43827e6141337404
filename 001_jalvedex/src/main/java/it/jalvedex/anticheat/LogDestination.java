package it.jalvedex.anticheat;

/**
 * Where logged packets go: the console, the log file, or both.
 */
public enum LogDestination {
    CONSOLE,
    FILE,
    BOTH
}

package it.jalvedex.check;

/**
 * Element type of obfuscator flow arrays (Coordinate, AbstractIndexed); public because
 * it.jalvedex.lpx.api.check.RepeatedIntervalCounter imports it. It has no members yet.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }
}

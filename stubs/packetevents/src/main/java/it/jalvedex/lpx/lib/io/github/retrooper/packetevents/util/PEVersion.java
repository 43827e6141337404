// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/** A dotted version number such as 1.20.4, compared part by part (missing parts count as 0). */
public class PEVersion {

    private final int[] parts;

    /** @throws IllegalArgumentException when a part is not a number */
    public PEVersion(String version) {
        String[] texts = version.trim().split("\\.");
        parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            try {
                parts[i] = Integer.parseInt(texts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a version: " + version, e);
            }
        }
    }

    public boolean isNewerThan(PEVersion other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs) {
                return mine > theirs;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return Arrays.stream(parts).mapToObj(String::valueOf).collect(Collectors.joining("."));
    }
}

/*
 * Both getters ignore their argument array and return the fields set in the constructor, which
 * nothing changes afterwards.
 */
package it.jalvedex.anticheat;

/**
 * Immutable holder for a pair of strings.
 */
class StringPair {
    private final String first;
    private final String second;

    StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    final String getFirst(Object[] args) {
        return this.first;
    }

    final String getSecond(Object[] args) {
        return this.second;
    }
}

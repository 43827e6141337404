package it.jalvedex.anticheat;

/**
 * Wraps one string fixed at construction; getValue ignores its arguments.
 */
class ValueHolder {

    private final String value;


    ValueHolder(String value) {
        this.value = value;
    }

    final String getValue(Object[] args) {
        return value;
    }
}

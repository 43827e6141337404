package it.jalvedex.check;

/** Obfuscator flow-state holder: keeps the array last set. */
final class NameHolder {
    private static String[] names;

    private NameHolder() {
    }

    static void setNames(String[] value) {
        names = value;
    }
}

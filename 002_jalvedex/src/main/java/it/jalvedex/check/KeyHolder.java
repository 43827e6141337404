package it.jalvedex.check;

/** Obfuscator flow-state holder: keeps the array last stored. */
final class KeyHolder {
    private static String[] keys;

    private KeyHolder() {
    }

    static void store(String[] value) {
        keys = value;
    }
}

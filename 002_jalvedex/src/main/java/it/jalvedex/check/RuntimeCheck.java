package it.jalvedex.check;

/** Obfuscator flow-state holder: a flag that nothing sets, so it reads false. */
final class RuntimeCheck {
    private static boolean active;

    private RuntimeCheck() {
    }

    static boolean isActive() {
        return active;
    }
}

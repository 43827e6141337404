package it.jalvedex.check;

/** Unchecked exception the obfuscator catches and rethrows unchanged. */
class CheckException2 extends RuntimeException {
    CheckException2(String message) {
        super(message);
    }
}

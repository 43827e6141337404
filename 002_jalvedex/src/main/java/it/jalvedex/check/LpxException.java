package it.jalvedex.check;

/** Unchecked exception the obfuscator catches and rethrows unchanged. */
class LpxException extends RuntimeException {
}

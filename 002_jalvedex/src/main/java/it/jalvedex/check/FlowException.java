package it.jalvedex.check;

/** Unchecked exception the obfuscator catches and rethrows unchanged. */
class FlowException extends RuntimeException {
}

package it.jalvedex.check;

/** Unchecked exception the obfuscator catches and rethrows unchanged. */
class CheckFlowException extends RuntimeException {
}

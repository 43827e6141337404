package it.jalvedex.check;

/** Obfuscator flow-state holder used by AbstractIndexed: a non-null array runs the real path. */
final class ReporterRegistry {
    private static final ErrorReporter[] reporters = new ErrorReporter[0];

    private ReporterRegistry() {
    }

    static ErrorReporter[] getReporters() {
        return reporters;
    }
}

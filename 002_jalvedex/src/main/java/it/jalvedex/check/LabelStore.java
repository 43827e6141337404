package it.jalvedex.check;

/** Obfuscator flow-state holder: returns the array last set (null before). */
final class LabelStore {
    private static String[] labels;

    private LabelStore() {
    }

    static String[] getLabels() {
        return labels;
    }

    static void setLabels(String[] value) {
        labels = value;
    }
}

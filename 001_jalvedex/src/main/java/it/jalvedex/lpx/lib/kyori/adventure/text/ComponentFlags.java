package it.jalvedex.lpx.lib.kyori.adventure.text;

/**
 * The obfuscator's flow flags that SelectorComponentImpl reads. The original jar injected them into
 * adventure's AbstractComponent, which here is the served library's class; they are held here instead,
 * set as the obfuscator leaves them, so that the component takes its plain path.
 */
final class ComponentFlags {
    private static int[] flags = new int[0];

    private ComponentFlags() {
    }

    static int[] controlFlags() {
        return flags;
    }
}

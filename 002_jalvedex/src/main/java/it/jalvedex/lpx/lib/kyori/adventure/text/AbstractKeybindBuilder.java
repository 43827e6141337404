// Opens adventure's package-private AbstractComponentBuilder to the builder copies in other packages
// (it.jalvedex.lpx.KeybindBuilder, it.jalvedex.check.ObjectiveBuilder), which name it AbstractKeybindBuilder.
package it.jalvedex.lpx.lib.kyori.adventure.text;

public abstract class AbstractKeybindBuilder<C extends BuildableComponent<C, B>, B extends ComponentBuilder<C, B>>
        extends AbstractComponentBuilder<C, B> {
    protected AbstractKeybindBuilder() {
    }

    protected AbstractKeybindBuilder(C component) {
        super(component);
    }
}

// Opens adventure's package-private AbstractNBTComponentBuilder to the builder copy in another package
// (it.jalvedex.check.TextLayoutBuilder), which names it AbstractBuilder.
package it.jalvedex.lpx.lib.kyori.adventure.text;

public abstract class AbstractBuilder<C extends NBTComponent<C, B>, B extends NBTComponentBuilder<C, B>>
        extends AbstractNBTComponentBuilder<C, B> {
    protected AbstractBuilder() {
    }

    protected AbstractBuilder(C component) {
        super(component);
    }
}

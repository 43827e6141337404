// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.recipe;

/**
 * A recipe as the client names it: its index in the recipe list the server sent (1.21.2 and
 * newer; the numeric recipe id on 1.12).
 */
public class RecipeDisplayId {

    private final int id;

    public RecipeDisplayId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "RecipeDisplayId(" + id + ")";
    }
}

// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.recipe.RecipeDisplayId;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A player marks a recipe in the recipe book as seen: by name before 1.21.2, by number from then on.
 */
public class WrapperPlayClientSetDisplayedRecipe extends PacketWrapper<WrapperPlayClientSetDisplayedRecipe> {

    private RecipeDisplayId recipeId;
    private ResourceLocation recipeKey;

    public WrapperPlayClientSetDisplayedRecipe(PacketReceiveEvent event) {
        super(event);
    }

    @Override
    public void read() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2)) {
            recipeId = new RecipeDisplayId(readVarInt());
        } else {
            recipeKey = readIdentifier();
        }
    }

    @Override
    public void write() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2)) {
            writeVarInt(recipeId.getId());
        } else {
            writeIdentifier(recipeKey);
        }
    }

    /** The recipe's number (1.21.2 on); null before. */
    public RecipeDisplayId getRecipeId() {
        return recipeId;
    }
}

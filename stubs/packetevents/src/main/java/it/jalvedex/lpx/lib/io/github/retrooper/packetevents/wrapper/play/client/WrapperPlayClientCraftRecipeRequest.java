// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.manager.server.ServerVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.recipe.RecipeDisplayId;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

/**
 * A player asks the recipe book to fill the crafting grid: the window, the recipe (a number on
 * 1.12 and from 1.21.2 on, a name in between) and whether to make as many as possible.
 */
public class WrapperPlayClientCraftRecipeRequest extends PacketWrapper<WrapperPlayClientCraftRecipeRequest> {

    private int windowId;
    private RecipeDisplayId recipeId;
    private ResourceLocation recipeKey;
    private boolean makeAll;

    public WrapperPlayClientCraftRecipeRequest(PacketReceiveEvent event) {
        super(event);
    }

    private boolean numericRecipe() {
        return serverVersion.isOlderThan(ServerVersion.V_1_13) || serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2);
    }

    @Override
    public void read() {
        windowId = serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2) ? readVarInt() : readByte();
        if (numericRecipe()) {
            recipeId = new RecipeDisplayId(readVarInt());
        } else {
            recipeKey = readIdentifier();
        }
        makeAll = readBoolean();
    }

    @Override
    public void write() {
        if (serverVersion.isNewerThanOrEquals(ServerVersion.V_1_21_2)) {
            writeVarInt(windowId);
        } else {
            writeByte(windowId);
        }
        if (numericRecipe()) {
            writeVarInt(recipeId.getId());
        } else {
            writeIdentifier(recipeKey);
        }
        writeBoolean(makeAll);
    }

    /** The recipe's number (1.12 and 1.21.2 on); null on the versions that send a name. */
    public RecipeDisplayId getRecipeId() {
        return recipeId;
    }
}

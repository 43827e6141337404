package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientSetDisplayedRecipe;

/**
 * RECIPE_B: the recipe-book counterpart of CraftRecipeCheck. A recipe the client marks as displayed
 * must be one the server knows; PacketCheck flags an id outside the server's recipe list.
 */
class DisplayedRecipeCheck extends PacketCheck<WrapperPlayClientSetDisplayedRecipe> {

    final CheckRegistry registry;

    DisplayedRecipeCheck(CheckRegistry registry, ProtocolPlayer player, CheckOptions options) {
        super(player, options);
        this.registry = registry;
    }

    @Override
    public int computeFlagValue(final Object[] parameters) {
        WrapperPlayClientSetDisplayedRecipe packet = (WrapperPlayClientSetDisplayedRecipe) parameters[0];

        return packet.getRecipeId().getId();
    }
}

package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCraftRecipeRequest;

class CraftRecipeCheck extends PacketCheck<WrapperPlayClientCraftRecipeRequest> {

    final CheckRegistry registry;

    CraftRecipeCheck(CheckRegistry registry, ProtocolPlayer player, CheckOptions options) {
        super(player, options);
        this.registry = registry;
    }

    @Override public int computeFlagValue(final Object[] parameters) {
        // Extract the craft recipe request from the parameters.
        WrapperPlayClientCraftRecipeRequest request = (WrapperPlayClientCraftRecipeRequest) parameters[0];

        // Return the recipe ID from the request.
        return readRecipeId(new Object[]{request});
    }

    // Method to read and return the recipe ID from the craft recipe request.
    public int readRecipeId(Object[] parameters) {
        // Extract the craft recipe request from the parameters.
        WrapperPlayClientCraftRecipeRequest request = (WrapperPlayClientCraftRecipeRequest) parameters[0];

        // Return the recipe ID from the request.
        return request.getRecipeId().getId();
    }
}

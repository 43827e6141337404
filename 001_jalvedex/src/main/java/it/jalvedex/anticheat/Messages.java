/*
 * Builds admin and flag menus for the plugin. The constructor unpacks a 64-bit key from three
 * parts and builds one admin menu, which getStage returns unchanged. newStage instead builds a new
 * flag menu on each call from the key in params[0]. A static string is shared by all instances
 * through setState and getState.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.AdminMenu;

public class Messages {
    private final LpxPluginImpl plugin;
    private final InventoryMenu stage;
    private static String state;
    private static final long seed;

    static {
        seed = 12235956675684L;
        if (getState() != null) {
            setState("");
        }
    }

    public InventoryMenu newStage(Object[] params) {
        long key = (Long) params[0];
        // The incoming key is masked with the class seed first, and each menu call then receives
        // it under a different fixed mask.
        key ^= seed;
        return (new FlagMenu(key ^ 0x35e24669a907L, this.plugin)).openMenuAt(new Object[]{key ^ 0x4d26e78b472dL});
    }

    public InventoryMenu getStage(Object[] params) {
        return this.stage;
    }

    public Messages(char keyHigh, int keyMid, int keyLow, LpxPluginImpl plugin) {
        // the three parts are packed back into one 64-bit key
        long packed = (long)keyHigh << 48 | (long)keyMid << 32 >>> 16 | (long)keyLow << 48 >>> 48;
        long key = packed ^ seed;
        this.plugin = plugin;
        this.stage = (new AdminMenu(plugin)).create(new Object[]{key ^ 0x3caf8418a0f5L});
    }

    public static void setState(String value) {
        state = value;
    }

    public static String getState() {
        return state;
    }
}

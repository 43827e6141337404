/*
 * Mutable pairing of an EnchantmentType with an integer level, created through the package-private
 * constructor or a LevelBuilder from builder().
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.enchantment.type.EnchantmentType;

public class Enchantment {

    private EnchantmentType type;
    private int level;

    /**
     * Shared by all instances through the static setTable and getTable; setTable replaces the
     * stored array reference itself.
     */
    private static int[] table;


    Enchantment(final EnchantmentType type, final int level) {
        this.type = type;
        this.level = level;
    }


    public EnchantmentType getType() {
        return type;
    }

    public void setType(EnchantmentType type) {
        this.type = type;
    }
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Each call returns a new LevelBuilder.
     */
    public static LevelBuilder builder() {
        return new LevelBuilder();
    }

    public static void setTable(int[] table) {
        Enchantment.table = table;
    }

    public static int[] getTable() {
        return table;
    }

    static{
        if (getTable() != null)
            setTable(new int[5]);
    }

}

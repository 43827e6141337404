package it.jalvedex.check;

public class Enchantment {

    private Category type;
    private int level;

    private static int[] table;


    Enchantment(final Category type, final int level) {
        this.type = type;
        this.level = level;
    }


    public Category getType() {
        return type;
    }

    public void setType(Category type) {
        this.type = type;
    }
    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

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

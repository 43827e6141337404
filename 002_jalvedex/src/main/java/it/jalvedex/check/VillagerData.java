package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.level.VillagerLevel;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.profession.VillagerProfession;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.profession.VillagerProfessions;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.type.VillagerType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.entity.villager.type.VillagerTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import org.jetbrains.annotations.Nullable;

public class VillagerData {

    private VillagerType type;
    private VillagerProfession profession;
    private int level;

    private static final long key = 122463333846629L;

    static {
        if (getStash() == null) {
            setStash(new String[4]);
        }
    }
    /**
     * Constructor that takes three arguments.
     * 
     * @param type       the type of the villager
     * @param profession the profession of the villager
     * @param level      the level of the villager
     */
    public VillagerData(final VillagerType type, final VillagerProfession profession, final VillagerLevel level) { this(type, profession, level.getId()); }

    /**
     * Constructor that takes three arguments.
     * 
     * @param type       the type of the villager
     * @param profession the profession of the villager
     * @param level      the level of the villager ID
     */
    public VillagerData(final VillagerType type, final VillagerProfession profession, final int level) {
        
        String[] stashRef = getStash();
        this.type = type;
        {

            this.profession = profession;
            this.level = level;
            if (stashRef == null) {
                PacketWrapper.setState(new String[1]);
            }
        }
    }

    /**
     * Constructor that takes three arguments.
     * 
     * @param type       the type ID of the villager
     * @param profession the profession ID of the villager
     * @param level      the level of the villager
     */
    public VillagerData(final int type, final int profession, final int level) {
        this(VillagerTypes.getById(type), VillagerProfessions.getById(profession), level);
        String[] stashRef = getStash();
        {
            if (PacketWrapper.getState() != null) setStash(new String[4]);
        }
    }

    /**
     * Gets the type of the villager.
     * 
     * @return the type of the villager
     */
    public VillagerType getType() { return type; }

    /**
     * Sets the type of the villager.
     * 
     * @param type the type of the villager to set
     */
    public void setType(VillagerType type) { this.type = type; }

    /**
     * Gets the profession of the villager.
     * 
     * @return the profession of the villager
     */
    public VillagerProfession getProfession() { return profession; }

    /**
     * Sets the profession of the villager.
     * 
     * @param profession the profession of the villager to set
     */
    public void setProfession(VillagerProfession profession) { this.profession = profession; }

    /**
     * Gets the level of the villager.
     * 
     * @return the level of the villager
     */
    public int getLevel() { return level; }

    /**
     * Gets the villager level matching the level ID.
     *
     * @return the VillagerLevel, or null if none matches
     */
    @Nullable
    public VillagerLevel getVillagerLevel() {
        return VillagerLevel.getById(level);
    }

    /**
     * Sets the level of the villager.
     * 
     * @param level the level of the villager to set
     */
    public void setLevel(int level) { this.level = level; }

    /**
     * Sets the level of the villager.
     * 
     * @param level the level of the villager to set
     */
    public void setLevel(VillagerLevel level) { this.level = level.getId(); }

    private static String[] stash;

    public static void setStash(String[] stash) {
        VillagerData.stash = stash;
    }

    public static String[] getStash() {
        return stash;
    }
}

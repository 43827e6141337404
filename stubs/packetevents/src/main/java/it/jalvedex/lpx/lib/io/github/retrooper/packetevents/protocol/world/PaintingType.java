// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world;

/**
 * The classic paintings, with their title (before 1.13) and registry id (from 1.13 on).
 */
public enum PaintingType {
    KEBAB("Kebab"),
    AZTEC("Aztec"),
    ALBAN("Alban"),
    AZTEC2("Aztec2"),
    BOMB("Bomb"),
    PLANT("Plant"),
    WASTELAND("Wasteland"),
    POOL("Pool"),
    COURBET("Courbet"),
    SEA("Sea"),
    SUNSET("Sunset"),
    CREEBET("Creebet"),
    WANDERER("Wanderer"),
    GRAHAM("Graham"),
    MATCH("Match"),
    BUST("Bust"),
    STAGE("Stage"),
    VOID("Void"),
    SKULL_AND_ROSES("SkullAndRoses"),
    WITHER("Wither"),
    FIGHTERS("Fighters"),
    POINTER("Pointer"),
    PIGSCENE("Pigscene"),
    BURNING_SKULL("BurningSkull"),
    SKELETON("Skeleton"),
    DONKEY_KONG("DonkeyKong");

    private final String title;

    PaintingType(String title) {
        this.title = title;
    }

    public int getId() {
        return ordinal();
    }

    public String getTitle() {
        return title;
    }

    public static PaintingType getById(int id) {
        PaintingType[] values = values();
        return id >= 0 && id < values.length ? values[id] : null;
    }

    public static PaintingType getByTitle(String title) {
        for (PaintingType type : values()) {
            if (type.title.equals(title)) {
                return type;
            }
        }
        return null;
    }
}

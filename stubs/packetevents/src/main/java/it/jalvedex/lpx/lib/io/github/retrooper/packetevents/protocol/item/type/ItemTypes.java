// Working replacement for the relocated packet library: only what the plugin calls.
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.player.ClientVersion;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.states.type.StateType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.resources.ResourceLocation;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.util.mappings.TypesBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToIntFunction;

/**
 * The item kinds the plugin names, with their ids on the wire in each release (the numeric ids up
 * to 1.12.2, the item registry's ids from 1.13 on).
 */
public final class ItemTypes {

    // Release from which a row holds, then the ids of book, writable book and written book
    private static final ClientVersion[] SINCE = {
        ClientVersion.V_1_7_10, ClientVersion.V_1_13, ClientVersion.V_1_13_2, ClientVersion.V_1_14,
        ClientVersion.V_1_15, ClientVersion.V_1_16, ClientVersion.V_1_16_2, ClientVersion.V_1_17,
        ClientVersion.V_1_19, ClientVersion.V_1_19_3, ClientVersion.V_1_19_4, ClientVersion.V_1_20,
        ClientVersion.V_1_20_3, ClientVersion.V_1_20_5, ClientVersion.V_1_21_2, ClientVersion.V_1_21_4,
        ClientVersion.V_1_21_5, ClientVersion.V_1_21_6
    };
    private static final int[][] BOOK_IDS = {
        {340, 386, 387}, {557, 687, 688}, {562, 692, 693}, {616, 757, 758},
        {616, 758, 759}, {678, 824, 825}, {678, 825, 826}, {792, 942, 943},
        {830, 985, 986}, {858, 1018, 1019}, {881, 1042, 1043}, {885, 1046, 1047},
        {922, 1085, 1086}, {925, 1091, 1092}, {949, 1132, 1133}, {958, 1141, 1142},
        {967, 1152, 1153}, {984, 1170, 1171}
    };

    // The releases above as the data indices of the plugin's own item kinds (no mapping data is shipped).
    public static final TypesBuilder VERSION_MAPPING = new TypesBuilder("item/item_type_mappings", SINCE);

    private static final Map<Integer, ItemType> UNKNOWN = new ConcurrentHashMap<>();

    public static final ItemType AIR = new StaticItemType(ResourceLocation.minecraft("air"), 64, version -> 0);
    public static final ItemType BOOK = book("book", 64, 0);
    public static final ItemType WRITABLE_BOOK = book("writable_book", 1, 1);
    public static final ItemType WRITTEN_BOOK = book("written_book", 16, 2);
    // The books of the legacy (pre-1.13) item ids: this replacement keeps one type per item across all
    // versions (BOOK_IDS), so they are the same types.
    public static final ItemType LEGACY_WRITABLE_BOOK = WRITABLE_BOOK;
    public static final ItemType LEGACY_WRITTEN_BOOK = WRITTEN_BOOK;

    private static final ItemType[] KNOWN = {AIR, BOOK, WRITABLE_BOOK, WRITTEN_BOOK};

    private ItemTypes() {
    }

    private static ItemType book(String key, int maxAmount, int column) {
        return new StaticItemType(ResourceLocation.minecraft(key), maxAmount, version -> {
            int row = 0;
            for (int i = 0; i < SINCE.length; i++) {
                if (version != null && version.isNewerThanOrEquals(SINCE[i])) {
                    row = i;
                }
            }
            return BOOK_IDS[row][column];
        });
    }

    /** The kind with the given id for the given version. */
    public static ItemType getById(ClientVersion version, int id) {
        for (ItemType type : KNOWN) {
            if (type.getId(version) == id) {
                return type;
            }
        }
        return UNKNOWN.computeIfAbsent(id, unknownId -> new StaticItemType(null, 64, any -> unknownId));
    }

    /** The attributes an item kind can have. */
    public enum ItemAttribute {
        MUSIC_DISC
    }

    /**
     * A kind listed here: name, stack size and ids. None of them is a music disc, wears out, leaves a
     * remainder or places a block.
     */
    private static final class StaticItemType implements ItemType {

        private final ResourceLocation name;
        private final int maxAmount;
        private final ToIntFunction<ClientVersion> ids;

        StaticItemType(ResourceLocation name, int maxAmount, ToIntFunction<ClientVersion> ids) {
            this.name = name;
            this.maxAmount = maxAmount;
            this.ids = ids;
        }

        @Override
        public ResourceLocation getName() {
            return name;
        }

        @Override
        public int getId(ClientVersion version) {
            return ids.applyAsInt(version);
        }

        @Override
        public int getMaxAmount() {
            return maxAmount;
        }

        @Override
        public int getMaxDurability() {
            return 0;
        }

        @Override
        public boolean isMusicDisc() {
            return false;
        }

        @Override
        public Set<ItemAttribute> getAttributes() {
            return Collections.emptySet();
        }

        @Override
        public boolean hasAttribute(ItemAttribute attribute) {
            return false;
        }

        @Override
        public ItemType getCraftRemainder() {
            return null;
        }

        @Override
        public StateType getPlacedType() {
            return null;
        }

        @Override
        public String toString() {
            return name != null ? name.toString() : "item#" + ids.applyAsInt(ClientVersion.V_1_7_10);
        }
    }
}

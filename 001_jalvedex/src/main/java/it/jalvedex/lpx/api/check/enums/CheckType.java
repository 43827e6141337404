package it.jalvedex.lpx.api.check.enums;

/**
 * Every check of the plugin: a category and an id within it. The config keeps each check's
 * options under "checks.&lt;category&gt;.&lt;id&gt;." (see CheckOptions).
 */
public enum CheckType {
    BOOK_0(Category.BOOK, Id._0),
    BOOK_A(Category.BOOK, Id.A),
    BOOK_B(Category.BOOK, Id.B),
    BOOK_C(Category.BOOK, Id.C),
    COMMAND_A(Category.COMMAND, Id.A),
    CREATIVE_A(Category.CREATIVE, Id.A),
    CREATIVE_B(Category.CREATIVE, Id.B),
    CREATIVE_C(Category.CREATIVE, Id.C),
    CREATIVE_D(Category.CREATIVE, Id.D),
    CREATIVE_E(Category.CREATIVE, Id.E),
    CREATIVE_F(Category.CREATIVE, Id.F),
    CREATIVE_G(Category.CREATIVE, Id.G),
    FLOOD_A(Category.FLOOD, Id.A),
    FLOOD_B(Category.FLOOD, Id.B),
    FLOOD_C(Category.FLOOD, Id.C),
    FLOOD_D(Category.FLOOD, Id.D),
    FLOOD_E(Category.FLOOD, Id.E),
    FLOOD_F(Category.FLOOD, Id.F),
    ITEM_0(Category.ITEM, Id._0),
    ITEM_1(Category.ITEM, Id._1),
    ITEM_2(Category.ITEM, Id._2),
    ITEM_3(Category.ITEM, Id._3),
    ITEM_A(Category.ITEM, Id.A),
    ITEM_B(Category.ITEM, Id.B),
    ITEM_C(Category.ITEM, Id.C),
    ITEM_D(Category.ITEM, Id.D),
    ITEM_E(Category.ITEM, Id.E),
    ITEM_F(Category.ITEM, Id.F),
    ITEM_G(Category.ITEM, Id.G),
    ITEM_I(Category.ITEM, Id.I),
    ITEM_J(Category.ITEM, Id.J),
    NETTY_A(Category.NETTY, Id.A),
    NETTY_B(Category.NETTY, Id.B),
    NETTY_C(Category.NETTY, Id.C),
    PAYLOAD_A(Category.PAYLOAD, Id.A),
    PAYLOAD_B(Category.PAYLOAD, Id.B),
    PAYLOAD_C(Category.PAYLOAD, Id.C),
    PAYLOAD_D(Category.PAYLOAD, Id.D),
    PAYLOAD_E(Category.PAYLOAD, Id.E),
    PAYLOAD_F(Category.PAYLOAD, Id.F),
    PAYLOAD_G(Category.PAYLOAD, Id.G),
    PLACE_A(Category.PLACE, Id.A),
    PLACE_B(Category.PLACE, Id.B),
    PLACE_C(Category.PLACE, Id.C),
    POSITION_A(Category.POSITION, Id.A),
    POSITION_B(Category.POSITION, Id.B),
    POSITION_C(Category.POSITION, Id.C),
    POSITION_D(Category.POSITION, Id.D),
    RECIPE_A(Category.RECIPE, Id.A),
    RECIPE_B(Category.RECIPE, Id.B),
    TAB_A(Category.TAB, Id.A),
    TAB_B(Category.TAB, Id.B),
    WINDOW_A(Category.WINDOW, Id.A),
    WINDOW_B(Category.WINDOW, Id.B),
    WINDOW_C(Category.WINDOW, Id.C),
    WINDOW_D(Category.WINDOW, Id.D);

    private final Category category;
    private final Id id;

    CheckType(Category category, Id id) {
        this.category = category;
        this.id = id;
    }

    public Category getCategory() {
        return category;
    }

    public Id getId() {
        return id;
    }

    /**
     * Gets a short description of the check: the category's formatted name and the id.
     * @return The description, for example "Flood D".
     */
    public String getDescription() {
        return category.getFormattedName() + " " + id.name().replace("_", "");
    }

    /**
     * Gets the priority used to sort the checks of one packet; lower runs first. Every check has
     * the same priority, so the (stable) sort keeps the order in which the checks were registered.
     * @return The priority.
     */
    public int getPriority() {
        return 0;
    }

    /**
     * The group a check belongs to.
     */
    public enum Category {
        BOOK, COMMAND, CREATIVE, FLOOD, ITEM, NETTY, PAYLOAD, PLACE, POSITION, RECIPE, TAB, WINDOW;

        /**
         * Gets the category's name for messages: the constant's name with only its first letter
         * in upper case, for example "Flood".
         * @return The formatted name.
         */
        public String getFormattedName() {
            String name = name();
            return name.charAt(0) + name.substring(1).toLowerCase();
        }
    }

    /**
     * The id of a check within its category. Ids that are digits start with an underscore, since a
     * Java name can't start with a digit.
     */
    public enum Id {
        _0, _1, _2, _3, A, B, C, D, E, F, G, I, J
    }
}

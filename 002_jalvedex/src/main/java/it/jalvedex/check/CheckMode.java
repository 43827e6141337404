package it.jalvedex.check;

/**
 * Which items BookNbtCheck strips of their NBT when the player may not carry it: none (DEFAULT),
 * every item (ALL) or only the book items (BOOKS). Read from the check's config by name.
 */
public enum CheckMode {
    DEFAULT,
    ALL,
    BOOKS;

    /** args[0]: the configured name; an unknown name gives DEFAULT. */
    public static CheckMode parse(Object[] args) {
        String name = (String) args[0];
        for (CheckMode mode : values()) {
            if (mode.name().equalsIgnoreCase(name)) {
                return mode;
            }
        }
        return DEFAULT;
    }
}

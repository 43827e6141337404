package it.jalvedex.anticheat;

import java.util.ArrayList;

import org.bukkit.event.inventory.InventoryType;

/**
 * Builds an InventoryMenu: its id, the callback that fills it, the manager that keeps the players'
 * open menus, its size in rows and columns, and its title.
 */
public class MenuBuilder {
    private String id = "";
    private Callback provider;
    private PlayerDataManager manager;
    private int rows = 6;
    private int columns = 9;
    private String title = "";

    /**
     * The key is the obfuscator's call key; a builder needs none of its own.
     */
    MenuBuilder(long key) {
    }

    public MenuBuilder withId(Object[] args) {
        this.id = (String) args[0];
        return this;
    }

    public MenuBuilder withProvider(Object[] args) {
        this.provider = (Callback) args[0];
        return this;
    }

    public MenuBuilder withManager(Object[] args) {
        this.manager = (PlayerDataManager) args[0];
        return this;
    }

    public MenuBuilder withSize(Object[] args) {
        this.rows = (int) args[0];
        this.columns = (int) args[1];
        return this;
    }

    public MenuBuilder withTitle(Object[] args) {
        this.title = (String) args[0];
        return this;
    }

    /**
     * A chest menu that the player can close, with no parent and no listeners of its own.
     */
    public InventoryMenu build(Object[] args) {
        InventoryMenu menu = new InventoryMenu(this.manager);
        menu.title = this.id;
        menu.subtitle = this.title;
        menu.type = InventoryType.CHEST;
        menu.rows = this.rows;
        menu.slots = this.columns;
        menu.open = true;
        menu.handler = this.provider;
        menu.parent = null;
        menu.listeners = new ArrayList<>();
        return menu;
    }
}

package it.jalvedex.anticheat;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.List;
import java.util.Optional;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;

public class InventoryMenu {
    private final PlayerDataManager registry;
    String title;
    String subtitle;
    InventoryType type;
    int rows, slots;
    boolean open;
    Callback handler;
    InventoryMenu parent;
    List<TypedDispatcher<? extends Event>> listeners;
    private static final long mask;
    private static final String errorPrefix;
    private static int stage;

    // Decrypts the message prefix with a DES key derived from the class mask.
    static {
        try {
            mask = 119393066521302L;
            long desKey = mask ^ 0x47f802755c1cL;
            setStage(12);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            errorPrefix = decodeUtf8(cipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    InventoryMenu(PlayerDataManager registry) {
        this.registry = registry;
    }

    public static MenuBuilder newSession(Object[] args) {
        long key = (long) args[0] ^ mask ^ 0x6a09e670faeeL;
        return new MenuBuilder(key);

    }

    /**
     * Opens the menu for the player in args[0] with a page index of 0.
     */
    public Inventory openMenu(Object[] args) {
        Player player = (Player) args[0];
        long key = (long) args[1];
        key = key ^ mask;
        long openKey = key ^ 0x403be9c09ed9L;
        return openMenuAt(new Object[]{player, openKey, 0});
    }

    /**
     * Opens the menu for the player in args[0] at the page index in args[2],
     * first closing the menu the player has open, if any.
     */

    public Inventory openMenuAt(Object[] args) {
        Player player = (Player) args[0];
        long key = (long) args[1];
        int page = (int) args[2];
        key = key ^ mask;
        long stateKey = key ^ 0x5c28b10b52d6L;
        long gridKey = key ^ 0x421e11c0264bL;
        long providerKey = key ^ 0x3bae7d38e00eL;
        long handlerKey = key ^ 0x6d55a448b494L;
        long inventoryKey = key ^ 0x657d9a83f441L;
        long sessionKey = key ^ 0x4bb9c019f0c0L;
        Optional<InventoryMenu> active = registry.getState(new Object[]{player});

        active.ifPresent(menu -> {
            long lambdaKey = mask ^ 0x563888b5f97aL;
            long clearKey = lambdaKey ^ 0x26f351c4d2f7L;
            menu.getListeners(new Object[]{}).stream()
                    .filter(d -> {
                        long filterKey = mask ^ 0x3bed30eebb9aL;
                        return d.getType(new Object[]{}) == InventoryCloseEvent.class;
                    })
                    .forEach(dispatcher -> {
                        InventoryCloseEvent event = new InventoryCloseEvent(player.getOpenInventory());
                        dispatcher.dispatch(new Object[]{event});
                    });
            registry.setState(new Object[]{player, null, clearKey});

        });

        ConfigProvider grid = new InventoryGrid(this, player, gridKey);
        grid.getStatus(new Object[]{}).withAlert(new Object[]{page});
        registry.setSession(new Object[]{player, sessionKey, grid});

        handler.accept(new Object[]{handlerKey, player, grid});
        int code = stageCode();

        InventoryFiller filler = (InventoryFiller) registry.findProviderFor(new Object[]{providerKey, type}).orElseThrow(() -> {
            long messageKey = mask ^ 0x5ff05663a817L;
                    return new IllegalStateException(errorPrefix + type.name());
                }
        );
        Inventory inventory = filler.getInventory(new Object[]{this, inventoryKey, player});
        try {
            int nextStage = code;
            registry.setState(new Object[]{player, this, stateKey});
            if (PacketWrapper.TY() == null) {
                nextStage++;
                setStage(nextStage);
            }
            return inventory;
        } catch (IllegalStateException e) {
            throw setup(e);
        }
    }

    private static IllegalStateException setup(IllegalStateException a) {
        return a;
    }

    /**
     * Closes the menu for the player in args[0], first dispatching an
     * InventoryCloseEvent to the listeners registered for it.
     */
    public void closeMenu(Object[] args) {
        Player player = (Player) args[0];
        long key = (long) args[1];
        key = key ^ mask;
        long stateKey = key ^ 0x630a31056f98L;
        long sessionKey = key ^ 0x749b4017cd8eL;
        listeners.stream()
                .filter(d -> {
                    long filterKey = mask ^ 0xf9d5e8a0baL;
                    return d.getType(new Object[]{}) == InventoryCloseEvent.class;
                })
                .forEach(dispatcher -> {
                    InventoryCloseEvent event = new InventoryCloseEvent(player.getOpenInventory());
                    dispatcher.dispatch(new Object[]{event});
                });
        registry.setState(new Object[]{player, null, stateKey});

        player.closeInventory();
        registry.setSession(new Object[]{player, sessionKey, null});

    }

    /**
     * Returns the title of the menu.
     *
     * @return the title of the menu
     */
    public String getTitle(Object[] args) {
        return title;
    }

    /**
     * Returns the subtitle of the menu.
     *
     * @return the subtitle of the menu
     */
    public String getSubtitle(Object[] args) {
        return subtitle;
    }

    /**
     * Returns the type of the menu
     *
     * @return the inventory type of the menu
     */

    public InventoryType getType(Object[] args) {
        return type;
    }

    /**
     * Returns the number of rows in the menu.
     *
     * @return the number of rows in the menu
     */
    public int getRows(Object[] args) {
        return rows;
    }

    /**
     * Returns the number of slots in the menu.
     *
     * @return the number of slots in the menu
     */
    public int getSlots(Object[] args) {
        return slots;
    }

    /**
     * Returns whether the menu is open.
     *
     * @return true if the menu is open, false otherwise
     */

    public boolean isOpen(Object[] args) {
        return open;
    }

    public void setOpen(Object[] args) {
        boolean value = (boolean) args[0];
        open = value;
    }

    public Callback getHandler(Object[] args) {
        return handler;
    }

    /**
     * Returns the hierarchical parent of the menu.
     *
     * @return the parent of the menu
     */
    public Optional getParent(Object[] args) {
        return Optional.ofNullable(parent);
    }


    public PlayerDataManager getRegistry(Object[] args) {
        return registry;
    }

    List<TypedDispatcher<? extends Event>> getListeners(Object[] args) {
        return listeners;
    }

    public static void setStage(int s) {
        stage = s;
    }

    public static int getStage() {
        return stage;
    }

    public static int stageCode() {
        int r = getStage();

        try {
            if (r == 0) return 0x7D;
            return 0;
        } catch (IllegalStateException e) {
            throw setup(e);
        }
    }

    // Decodes modified UTF-8 bytes into a string.
    private static String decodeUtf8(byte[] bytes) {
        int count = 0;
        int length;
        char[] chars = new char[length = bytes.length];
        for (int index = 0; index < length; index++) {
            int value;
            if ((value = 0xff & bytes[index]) < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                index++;
                char decoded = (char) (high | (char) (bytes[index] & 0x3f));
                chars[count++] = decoded;
            } else if (index < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                index++;
                char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
                index++;
                char decoded = (char) (middle | (char) (bytes[index] & 0x3f));
                chars[count++] = decoded;
            }
        }
        return new String(chars, 0, count);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

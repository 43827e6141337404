/*
 * Declares an inventory-backed menu whose default fillInventory copies a config table's items into
 * inventory slots row by row. Two constants are computed when the interface loads. seedA is fixed.
 * seedB comes from DES-decrypting a byte array with a key derived from seedA, and it serves as the
 * row stride for slot numbers.
 */
package it.jalvedex.anticheat;

import org.bukkit.inventory.Inventory;

/**
 * Interface for filling inventories with menu items.
 */
public interface InventoryFiller {

    private static long initSeedA() {
        return 116829946156726L;
    }
    static final long seedA = initSeedA();

    private static long initSeedB() {
        try {
            // The DES key is derived from seedA. With NoPadding, the input length has to be a
            // multiple of eight bytes.
            long key = seedA ^ (long)( 0x3a6ec1182b8L);

            java.security.Key desKey;
            byte[] keyBytes = new byte[8];
            javax.crypto.Cipher cipher =
                javax.crypto.Cipher.getInstance("DES/CBC/NoPadding");
            javax.crypto.SecretKeyFactory keyFactory =
                javax.crypto.SecretKeyFactory.getInstance("DES");

            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            desKey = keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));

            cipher.init(
                javax.crypto.Cipher.DECRYPT_MODE,
                desKey,
                new javax.crypto.spec.IvParameterSpec(new byte[8]));

            long K = -2272754917899559375L;
            byte[] bytes = new byte[]{ };
            byte[] decrypted = cipher.doFinal(bytes);

            // Packs the first eight decrypted bytes into one long, big-endian, with byte 0 as the
            // top eight bits.
            return ((long) (decrypted[0] & 0xFF) << 56) |
                   ((long) (decrypted[1] & 0xFF) << 48) |
                   ((long) (decrypted[2] & 0xFF) << 40) |
                   ((long) (decrypted[3] & 0xFF) << 32) |
                   ((long) (decrypted[4] & 0xFF) << 24) |
                   ((long) (decrypted[5] & 0xFF) << 16) |
                   ((long) (decrypted[6] & 0xFF) << 8) |
                   ((long) (decrypted[7] & 0xFF));
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
    static final long seedB = initSeedB();

    Inventory getInventory(Object[] args);

    boolean isFull(Object[] args);

    /**
     * Fills the inventory from the config provider's item table.
     * @param args the inventory, a key and the config provider
     */
    default void fillInventory(Object[] args) {
        Inventory inventory = (Inventory) args[0];
        // The long must be present at index 1, since a null fails on unboxing. XORed with seedA,
        // its sign decides below whether rows are written.
        long key = (long) args[1];
        ConfigProvider config = (ConfigProvider) args[2];

        long kEy = seedA ^ key;
        // Non-null state from the menu opener stops filling before any slot is set.
        int[] sLoT = InventoryMenuOpener.getState();

        ClickableItem[][] patternTable = config.getTable(new Object[0]);

        int row = 0;
        while (row < patternTable.length) {
            if (sLoT != null) {
                return;
            }
            // A non-positive key never advances past the current row.
            if (kEy <= 0L) {
                continue;
            }
            for (int col = 0; col < patternTable[row].length; col++) {
                if (patternTable[row][col] != null) {
                    // The slot index is row * seedB + col, with seedB cut to an int, so with
                    // stride s, cell (2,3) goes to slot 2s+3. Null cells leave their slot
                    // untouched.
                    inventory.setItem(row * (int)seedB + col, patternTable[row][col].getItem(new Object[0]));
                }
            }
            row++;
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

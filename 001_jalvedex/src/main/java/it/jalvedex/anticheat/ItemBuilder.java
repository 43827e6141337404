/*
 * Fluent wrapper around one ItemStack: each method takes an Object[] of arguments, changes the
 * stack or its meta, and returns this for chaining. getStack hands back the same stack. A static
 * pendingName shared by all instances is cleared at class load; while it is non-null,
 * addHideAttributes, setName and addGlow return without change, and setSkullOwner and setLoreList
 * skip writing meta. setSkullOwner can set pendingName, so it changes what later calls on every
 * builder do. The static block also DES-decrypts a byte array and packs eight result bytes
 * big-endian into durabilityCode, whose low 16 bits setDurabilityFromCode writes as durability.
 */
package it.jalvedex.anticheat;

import com.google.common.collect.Lists;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemBuilder {
    private final ItemStack stack;
    /**
     * Static, so one value governs every builder at once.
     */
    private static String pendingName;
    private static final long key;
    private static final long durabilityCode;

    static {
        try {
            key = 21629542348118L;
            long desKey = key ^ 0x4c198ce40dcfL;
            // Cleared before anything else so that a fresh class starts with meta writes enabled.
            setPendingName(null);
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            long reservedValue = 3172250209951469338L;
            byte[] plain = cipher.doFinal(new byte[]{});
            // Big-endian packing: plain[0] fills the top byte and plain[7] the lowest, e.g. bytes
            // 01 02 03 04 05 06 07 08 give 0x0102030405060708.
            durabilityCode = (plain[0] & 0xffL) << 56 | (plain[1] & 0xffL) << 48 | (plain[2] & 0xffL) << 40 | (plain[3] & 0xffL) << 32
                    | (plain[4] & 0xffL) << 24 | (plain[5] & 0xffL) << 16 | (plain[6] & 0xffL) << 8 | plain[7] & 0xffL;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public ItemBuilder(Material material) {
        // A material-only builder starts with a stack of one item.
        this(material, 1);
    }

    public ItemBuilder(ItemStack stack) {
        this.stack = stack;
    }

    public ItemBuilder(Material material, int amount) {
        this.stack = new ItemStack(material, amount);
    }

    public static ItemBuilder fromMaterial(Object[] args) {
        Material material = (Material) args[0];
        return new ItemBuilder(material);
    }

    public ItemBuilder addHideAttributes(Object[] args) {
        long seed = (Long) args[0];
        long decodedSeed = seed ^ key;
        String pending = getPendingName();
        ItemMeta m = this.stack.getItemMeta();
        if (pending != null) {
            return this;
        } else {
            if (m != null) {
                m.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            }

            // The meta is written back because changes made to the meta object only reach the
            // stack through setItemMeta.
            this.stack.setItemMeta(m);
            return this;
        }
    }

    public ItemBuilder setAmount(Object[] args) {
        int amount = (Integer) args[0];
        this.stack.setAmount(amount);
        return this;
    }

    public ItemBuilder setName(Object[] args) {
        String name = (String) args[0];
        long seed = (Long) args[1];
        long decodedSeed = seed ^ key;
        String pending = getPendingName();
        ItemMeta m = this.stack.getItemMeta();
        if (pending != null) {
            return this;
        } else {
            if (m != null) {
                m.setDisplayName(name);
            }

            this.stack.setItemMeta(m);
            return this;
        }
    }

    public ItemBuilder addEnchant(Object[] args) {
        Enchantment enchantment = (Enchantment) args[0];
        int level = (Integer) args[1];
        // The unsafe variant skips Bukkit's level and item-type checks, so any enchantment and
        // level are accepted.
        this.stack.addUnsafeEnchantment(enchantment, level);
        return this;
    }

    public ItemBuilder removeEnchant(Object[] args) {
        Enchantment enchantment = (Enchantment) args[0];
        this.stack.removeEnchantment(enchantment);
        return this;
    }

    public ItemBuilder setSkullOwner(Object[] args) {
        String owner = (String) args[0];
        long seed = (Long) args[1];
        long decodedSeed = seed ^ key;
        String pending = getPendingName();
        // The cast assumes a skull item; other meta types throw ClassCastException here, whatever
        // pendingName holds.
        SkullMeta sm = (SkullMeta) this.stack.getItemMeta();
        if (pending == null) {
            if (sm != null) {
                sm.setOwner(owner);
            }

            this.stack.setItemMeta(sm);
        }

        // When the seed decodes non-negative and PacketWrapper.TY() returns null, pendingName
        // becomes non-null, so later meta edits on all builders are skipped.
        if (decodedSeed >= 0L && PacketWrapper.TY() == null) {
            setPendingName("");
        }
        return this;
    }

    public ItemBuilder addEnchantLevel(Object[] args) {
        long seed = (Long) args[0];
        Enchantment enchantment = (Enchantment) args[1];
        int level = (Integer) args[2];
        long decodedSeed = seed ^ key;
        String pending = getPendingName();
        // Level 0 leaves the stack untouched.
        if (level == 0) {
            return this;
        } else {
            ItemMeta m = this.stack.getItemMeta();
            // With a negative decoded seed no enchant is added, but the unchanged meta is still
            // written back.
            if (decodedSeed >= 0L) {
                if (pending == null && m == null) {
                    return this;
                }
                // The true flag ignores the enchantment's normal maximum level.
                m.addEnchant(enchantment, level, true);
            }

            this.stack.setItemMeta(m);
            return this;
        }
    }

    public ItemBuilder addGlow(Object[] args) {
        long seed = (Long) args[0];
        long decodedSeed = seed ^ key;
        String pending = getPendingName();
        ItemMeta im = this.stack.getItemMeta();
        if (pending != null) {
            return this;
        } else {
            if (im != null) {
                // A level-1 durability enchant hidden by HIDE_ENCHANTS gives the enchanted look
                // without listing an enchantment in the tooltip.
                im.addEnchant(Enchantment.DURABILITY, 1, true);
                im.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }

            this.stack.setItemMeta(im);
            return this;
        }
    }

    public ItemBuilder setDurabilityFromCode(Object[] args) {
        long seed = (Long) args[0];
        long decodedSeed = seed ^ key;
        // The int then short casts keep only the low 16 bits, e.g. a code of 0x12345 becomes
        // 0x2345.
        this.stack.setDurability((short) ((int) durabilityCode));
        return this;
    }

    public ItemBuilder setLoreLines(Object... args) {
        long seed = (Long) args[0];
        String[] text = (String[]) args[1];
        long decodedSeed = seed ^ key;
        // setLoreList XORs its seed with key again, so its sign test sees seed ^ 0x7c99ee1db8ea.
        long loreKey = decodedSeed ^ 0x7c99ee1db8eaL;
        // The array is copied into a mutable list because setLoreList inserts into it.
        ArrayList lines = Lists.newArrayList(text);
        return this.setLoreList(new Object[]{lines, loreKey});
    }

    public ItemBuilder setLoreList(Object[] args) {
        List<String> lore = (List) args[0];
        long seed = (Long) args[1];
        long decodedSeed = seed ^ key;
        ItemMeta im = this.stack.getItemMeta();
        String pending = getPendingName();
        // A blank first lore line is inserted into the caller's list itself; an immutable or
        // fixed-size list throws UnsupportedOperationException here.
        lore.add(0, "");
        if (pending == null) {
            if (im != null) {
                im.setLore(lore);
            }

            this.stack.setItemMeta(im);
        }

        if (decodedSeed >= 0L && pending != null) {
            PacketWrapper.JJ(new String[2]);
        }
        return this;
    }

    public ItemStack getStack(Object[] args) {
        // The live stack is returned, so later builder calls still change it.
        return this.stack;
    }

    public static void setPendingName(String pendingName) {
        ItemBuilder.pendingName = pendingName;
    }

    public static String getPendingName() {
        return pendingName;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

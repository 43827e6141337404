/*
 * Builds a Bukkit item by chaining calls on one wrapped ItemStack; each method takes its
 * parameters packed in an Object[] in a fixed order and returns this, and getStack hands back that
 * same stack instance. The meta edits read the ItemMeta, change it and write it back with
 * setItemMeta, since Bukkit returns a copy of the meta. The static mode, shared by every builder,
 * gates most meta edits, and setOwner and setLore rewrite mode and WrappedPacket.packetSerial from
 * each other.
 */
package it.jalvedex.anticheat;

import com.google.common.collect.Lists;

import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemBuilder {
	private final ItemStack stack;
	
	public ItemBuilder(Material material) {
		this(material, 1);
	}
	
	/**
	 * Keeps the given stack itself rather than a copy, so every edit also shows on the caller's
	 * stack.
	 */
	public ItemBuilder(ItemStack itemStack) {
		this.stack = itemStack;
	}
	
	public ItemBuilder(Material material, int amount) {
		this.stack = new ItemStack(material, amount);
	}


	// While nonzero, the meta-editing methods leave the item untouched.
	public static int mode;
	public static ItemBuilder fromMaterial(Object[] arguments) {
		Material material = (Material) arguments[0];
		return new ItemBuilder(material);
	}
	public ItemBuilder hideAttributes(Object[] arguments) {
		long key = (long) arguments[0];
		int currentMode = mode;
		ItemMeta meta = stack.getItemMeta();
		if (currentMode == 0) {
			if (meta != null) {
				meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
			}
			stack.setItemMeta(meta);
		}
		return this;
	}
	public ItemBuilder setAmount(Object[] arguments) {
		int amount = (int) arguments[0];
		stack.setAmount(amount);
		return this;
	}
	public ItemBuilder setName(Object[] arguments) {
		long key = (long) arguments[0];
		String name = (String) arguments[1];

		int currentMode = mode;
		ItemMeta meta = stack.getItemMeta();

		if (currentMode == 0) {
			if (meta != null) {
				meta.setDisplayName(name);
			}
			stack.setItemMeta(meta);
		}
		return this;
	}
	public ItemBuilder addUnsafeEnchant(Object[] arguments) {
		Enchantment enchantment = (Enchantment) arguments[0];
		int level = (int) arguments[1];
		stack.addUnsafeEnchantment(enchantment, level);
		return this;
	}
	public ItemBuilder removeEnchant(Object[] arguments) {
		Enchantment enchantment = (Enchantment) arguments[0];

		stack.removeEnchantment(enchantment);
		return this;
	}
	public ItemBuilder setOwner(Object[] arguments) {
		long key = (long) arguments[0];

		String owner = (String) arguments[1];
		int currentMode = mode;
		// The cast requires skull meta on the stack; an item whose meta is another type fails here
		// with ClassCastException.
		SkullMeta meta = (SkullMeta) stack.getItemMeta();
		if (key > 0) {
			if (currentMode == 0) {
				if (meta != null) {
					meta.setOwner(owner);
				}
				stack.setItemMeta(meta);
			}
		}
		// Example: key 5, mode 0 and packetSerial 3 make mode 1; packetSerial 0 with a
		// non-negative key leaves mode as it is; any negative key copies packetSerial into mode.
		int serial = WrappedPacket.packetSerial;
		if (key >= 0) {
			if (serial == 0) {
				return this;
			}
			serial = ++currentMode;
		}
		mode = serial;
		return this;
	}
	public ItemBuilder addEnchant(Object[] arguments) {
		Enchantment enchantment = (Enchantment) arguments[0];
		long key = (long) arguments[1];

		int level = (int) arguments[2];

		int currentMode = mode;
		ItemMeta meta = stack.getItemMeta();
		// A level of 0 skips everything, including the write-back.
		if (level != 0) {
			if (key > 0) {
				if (currentMode == 0 && meta == null) {
					return this;
				}
				meta.addEnchant(enchantment, level, true);
			}
			stack.setItemMeta(meta);
		}
		return this;
	}
	public ItemBuilder glow(Object[] arguments) {
		long key = (long) arguments[0];

		int currentMode = mode;
		ItemMeta meta = stack.getItemMeta();
		if (currentMode == 0) {
			if (meta != null) {
				meta.addEnchant(Enchantment.DURABILITY, 1, true);
				meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
			}
			stack.setItemMeta(meta);
		}
		return this;
	}
	public ItemBuilder setMaxDurability(Object[] arguments) {
		// 32767 is the largest short value; the arguments are ignored.
		stack.setDurability((short) 32767);
		return this;
	}
	public ItemBuilder setLoreFromArray(Object[] arguments) {
		long key = (long) arguments[0];
		String[] lines = (String[]) arguments[1];

		// Copying into a new list keeps setLore's inserted blank line out of the caller's array;
		// the key is passed on XOR-transformed.
		arguments = new Object[2];
		arguments[0] = key ^ 0x52cc42399abaL;
		arguments[1] = Lists.newArrayList(lines);
		return setLore(arguments);
	}

	public ItemBuilder setLore(Object[] arguments) {
		long key = (long) arguments[0];
		List<String> lines = (List<String>) arguments[1];
		// Mutates the passed list by putting a blank first line ahead of the given lines, so the
		// list must be modifiable.
		lines.add(0, "");
		int currentMode = mode;
		ItemMeta meta = stack.getItemMeta();
		if (currentMode == 0) {
			if (meta != null) {
				meta.setLore(lines);
			}
			stack.setItemMeta(meta);
		}
		// Example: key 1 with mode 0 returns here; key 1 with mode 2 and packetSerial 4 sets
		// packetSerial to 5; a key of 0 or less sets packetSerial to mode + 1.
		int serial = currentMode;
		if (key > 0) {
			if (serial == 0) {
				return this;
			}
			serial = WrappedPacket.packetSerial;
		}
		WrappedPacket.packetSerial = serial + 1;
		return this;
	}
	public ItemStack getStack(Object[] arguments) {
		return stack;
	}
}

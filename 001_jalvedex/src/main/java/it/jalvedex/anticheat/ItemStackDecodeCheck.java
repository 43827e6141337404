/*
 * Rewrites decoded item stacks from a player's packets by dropping their components or NBT, unless
 * the configured mode lets the item through. loadOptions reads the mode name from the check's
 * config. It must run before applyDecodeCheck, because a switch over a null mode throws.
 * performCheck unpacks and transforms the parameters and passes them on to applyDecodeCheck. That
 * method filters by player state, mode, the last packet's size and creative game mode before
 * editing the stack. The static initializer sets the config path and the minimum size used in that
 * comparison.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.PacketEvents;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.component.ComponentTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class ItemStackDecodeCheck extends AbstractCheck<ItemStackDecodeEvent> {
    private PacketWrappers mode;

    private static final long key11;
    private static final String configPath;
    private static final long minSize;

    public ItemStackDecodeCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        // A missing config entry falls back to the name of PacketWrappers.DEFAULT, which then goes
        // through fromName like any other value.
        String value = getOptions().getCheckOptions().getConfig().getString(configPath, PacketWrappers.DEFAULT.name());
        mode = PacketWrappers.fromName(new Object[]{value});
    }

    @Override
    public CheckResult performCheck(Object[] params) {
        ProtocolPlayer player = (ProtocolPlayer) params[0];
        long key = (Long) params[1];
        ItemStackDecodeEvent event = (ItemStackDecodeEvent) params[2];
        // Reorders to player, event, key, the layout applyDecodeCheck reads at indexes 0, 1, 2.
        return applyDecodeCheck(new Object[]{player, event, key ^ 0x2fdfa2f73a9dL});
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    public CheckResult applyDecodeCheck(Object[] params) {
        ProtocolPlayer player = (ProtocolPlayer) params[0];
        ItemStackDecodeEvent event = (ItemStackDecodeEvent) params[1];
        long uniqueKey = (long) params[2] ^ key11;
        PacketWrapper[] wrappers = PacketWrappers.getWrappers();

        Player bukkitPlayer = (Player) player.getPlayer().orElse(null);
        // Items are left untouched when no Bukkit player is attached or when hasSentPayload is
        // true.
        if (bukkitPlayer == null || player.hasSentPayload()) {
            return CheckResult.ALLOW;
        }

        boolean isCreative = bukkitPlayer.getGameMode() == GameMode.CREATIVE;
        long size = player.getLastReceivedPacket().getSize();
        // -1, 0 or 1 when compared with the minimum size; reduced to 0 (smaller) or 1 (not smaller) when wrappers exist
        int sizeState = size < minSize ? -1 : size == minSize ? 0 : 1;
        // For example, with size 40 and minSize 64, sizeState starts at -1 and becomes 0 here,
        // while any size of 64 or more becomes 1.
        if (wrappers != null) {
            sizeState = sizeState >= 0 ? 1 : 0;
        }

        switch (mode) {
            case CREATIVE:
                if (!isCreative) return CheckResult.ALLOW;
                break;
            case PACKET_SIZE: {
                int state = sizeState;
                // With a non-negative key and wrappers present, an undersized packet passes, and
                // the rest are judged by game mode: creative players pass, while others go on to
                // have their item rewritten.
                if (uniqueKey >= 0 && wrappers != null) {
                    if (state == 0) return CheckResult.ALLOW;
                    state = isCreative ? 1 : 0;
                }
                // Otherwise only state 0 continues: with no wrappers that means a size exactly
                // equal to minSize, and with wrappers it means a size below minSize.
                if (state != 0) return CheckResult.ALLOW;
                break;
            }
            case DISABLED:
                return CheckResult.ALLOW;
            // DEFAULT and any other mode fall through, so the item is rewritten for every player
            // who reaches this point.
            default:
                break;
        }

        ItemStack itemStack = event.getItemStack();
        // With a non-negative key and no wrappers, all components are cleared and the stack is
        // returned at once; with wrappers, only the NBT is cleared and processing continues.
        if (uniqueKey >= 0) {
            if (wrappers == null) {
                itemStack.setComponents(null);
                event.setItemStack(itemStack);
                return CheckResult.CHANGE;
            }
            itemStack.setNBT(null);
        }
        if (isCreative && mode == PacketWrappers.CREATIVE) {
            // keep only the name, lore and enchantments of creative items
            itemStack.getComponents().getPatches().keySet().removeIf(t -> {
                PacketWrapper[] innerWrappers = PacketWrappers.getWrappers();
                // If the wrappers are gone when the filter runs, only the custom name survives and
                // lore and enchantments are removed too.
                if (innerWrappers == null) return t != ComponentTypes.CUSTOM_NAME;
                return t != ComponentTypes.CUSTOM_NAME && t != ComponentTypes.LORE && t != ComponentTypes.ENCHANTMENTS;
            });
            // Turns on skipComponentDecoding in the settings from PacketEvents.getAPI(), which are
            // not tied to this event or stack.
            PacketEvents.getAPI().getSettings().skipComponentDecoding(true);
            // A negative key returns CHANGE after editing the stack in place, without calling
            // setItemStack.
            if (uniqueKey < 0) return CheckResult.CHANGE;
            if (wrappers != null) {
                event.setItemStack(itemStack);
                return CheckResult.CHANGE;
            }
        }
        // Every remaining path ends here, so once an item passes the mode filter this method
        // returns CHANGE on every path and never ALLOW.
        itemStack.setComponents(null);
        event.setItemStack(itemStack);
        return CheckResult.CHANGE;
    }

    // Decrypts the constants of this check
    static {
        key11 = 29533814036077L;

        try {
            long derivedKey = key11 ^ 0x2D7584671B81L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (derivedKey >>> 8 * 7);
            for (int j = 1; j < 8; j++) {
                bytes[j] = (byte) (derivedKey << j * 8 >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            configPath = decodeString(cipher.doFinal("".getBytes("ISO-8859-1"))).intern();
            // A second DES cipher uses the same key bytes but no padding, and decrypts the eight
            // bytes that form minSize.
            cipher = Cipher.getInstance("DES/CBC/NoPadding");
            keyFactory = SecretKeyFactory.getInstance("DES");
            bytes = new byte[8];
            bytes[0] = (byte) (derivedKey >>> 8 * 7);
            for (int j = 1; j < 8; j++) {
                bytes[j] = (byte) (derivedKey << j * 8 >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            byte[] buf = new byte[]{};
            buf = cipher.doFinal(buf);
            // Builds minSize from the first eight bytes with buf[0] most significant; bytes 00 00
            // 00 00 00 00 01 00 would give 256.
            minSize = ((long) buf[0] & 0xFF) << 56 |
                    ((long) buf[1] & 0xFF) << 48 |
                    ((long) buf[2] & 0xFF) << 40 |
                    ((long) buf[3] & 0xFF) << 32 |
                    ((long) buf[4] & 0xFF) << 24 |
                    ((long) buf[5] & 0xFF) << 16 |
                    ((long) buf[6] & 0xFF) << 8 |
                    ((long) buf[7] & 0xFF);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Decodes bytes holding one-, two- or three-byte character sequences
    private static String decodeString(byte[] bytes) {
        // Same decoding as in the click-window check: C3 A9 gives 0xE9, and a three-byte lead
        // without two following bytes is dropped.
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            int value = 0xff & bytes[index];
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                index++;
                chars[count++] = (char) ((value & 0x1f) << 6 | (bytes[index] & 0x3f));
            } else if (index < length - 2) {
                index++;
                int middle = bytes[index] & 0x3f;
                index++;
                chars[count++] = (char) ((value & 0xf) << 12 | middle << 6 | (bytes[index] & 0x3f));
            }
        }
        return new String(chars, 0, count);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Rethrows any Throwable unchecked, so throw sneakyThrow(t) ends the static initializer's
        // catch block for the compiler.
        throw (T) thrown;
    }
}

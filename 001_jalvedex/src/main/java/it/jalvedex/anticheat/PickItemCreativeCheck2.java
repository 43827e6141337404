package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPickItemFromBlock;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;

public class PickItemCreativeCheck2 extends AbstractCheck<WrapperPlayClientPickItemFromBlock> {
    private PacketWrappers mode;
    public PickItemCreativeCheck2(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        long key = key14 ^ 0x440e9b7abb55L;
        String value = this.getOptions().getCheckOptions().getConfig().getString(configKey, PacketWrappers.DEFAULT.name());
        this.mode = PacketWrappers.parse(new Object[]{value});
    }

    public CheckResult checkCreativePick(Object[] args) {
        long key = (Long) args[0];
        ProtocolPlayer player = (ProtocolPlayer) args[1];
        WrapperPlayClientPickItemFromBlock packet = (WrapperPlayClientPickItemFromBlock) args[2];
        key = key14 ^ key;
        Player bukkitPlayer = (Player) player.getPlayer().orElse(null);
        if (bukkitPlayer == null) {
            return CheckResult.ALLOW;
        } else if (this.mode == PacketWrappers.CREATIVE && bukkitPlayer.getGameMode() == GameMode.CREATIVE) {
            packet.setIncludeData(false);
            return CheckResult.CHANGE;
        } else {
            return CheckResult.ALLOW;
        }
    }

    @Override
    public boolean isPreVia() {
        return true;
    }

    @Override
    public CheckResult performCheck(Object[] args) {
        ProtocolPlayer player = (ProtocolPlayer) args[0];
        long key = (Long) args[1];
        Object data = args[2];
        long checkKey = key ^ 0x3706b0600374L;
        WrapperPlayClientPickItemFromBlock packet = (WrapperPlayClientPickItemFromBlock) data;
        Object[] checkArgs = new Object[3];
        checkArgs[2] = packet;
        checkArgs[1] = player;
        checkArgs[0] = checkKey;
        return this.checkCreativePick(checkArgs);
    }

    private static RuntimeException unwrap25(RuntimeException exception) {
        return exception;
    }

    private static String toModifiedUtf8(byte[] bytes) {
        int count = 0;
        char[] chars = new char[bytes.length];
        int index = 0;

        for(int end = bytes.length; index < end; ++index) {
            int value;
            if ((value = bytes[index] & 255) < 192) {
                chars[count++] = (char)value;
            } else if (value < 224) {
                chars[count++] = (char)('\u0000' | (char)(('\u0000' | (char)(value & 31)) << 6 | (char)(bytes[++index] & 63)));
            } else if (index < bytes.length - 2) {
                chars[count++] = (char)('\u0000' | (char)(('\u0000' | (char)(value & 15)) << 12 | (char)(bytes[++index] & 63) << 6 | (char)(bytes[++index] & 63)));
            }
        }

        return new String(chars, 0, count);
    }

    private static final long key14 = 54202344840109L;
    private static final String configKey = decrypt();

    private static String decrypt() {
        try {
            long key = key14 ^ 0x77fa487280edL;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << 8 * i >>> 56));
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            return toModifiedUtf8(cipher.doFinal(""
                    .getBytes("ISO-8859-1"))).intern();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

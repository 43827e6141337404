/*
 * Decides whether a player's item action is allowed by game mode. performCheck unpacks the player,
 * a long and the event, derives a new long by XOR and passes all three, reordered, to
 * checkCreative. checkCreative splits a key-derived long into an int and two shorts for the
 * printer lookup. It allows the action when ItemChunkCheck.getStrings returns null and the printer
 * test passes, and otherwise denies and punishes anything not in creative mode.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import org.bukkit.GameMode;

public class GameModeCheck extends BaseCheck<ItemEvent> {

    private static final long key;

    static {
        key = 78680951943058L;
    }

    public GameModeCheck(ProtocolPlayer player, CheckOptions options) {
        // The third constructor argument is derived from the static key by two XORs, so it changes
        // whenever key changes.
        super(player, options, (key ^ 0x38266688E3F5L) ^ 0x389DC76479D2L);
    }

    public CheckResult checkCreative(Object[] objectArray) {
        ProtocolPlayer protocolPlayer = (ProtocolPlayer)objectArray[0];
        ItemEvent itemEvent = (ItemEvent)objectArray[1];
        long l = (Long)objectArray[2];
        l ^= key;
        long l3 = l ^ 0x64B1AC3E8808L;
        // Bits 63 to 32 become n, bits 31 to 16 n2 and bits 15 to 0 n3; for l3 =
        // 0x0000000100020003 that gives n = 1, n2 = 2, n3 = 3.
        int n = (int)(l3 >>> 32);
        int n2 = (int)(l3 << 32 >>> 48);
        int n3 = (int)(l3 << 48 >>> 48);
        long l4 = l ^ 0x5ADE3E67A22L;
        String[] strings = ItemChunkCheck.getStrings();
        // The printer exemption applies only when getStrings returns null; a non-null array goes
        // straight to the game-mode test.
        if (strings == null && protocolPlayer.getPrinterData().isUsingPrinter(n, (short)n2, (short)n3)) {
            return CheckResult.ALLOW;
        }
        // Outside creative mode the action is flagged and denied
        if (protocolPlayer.getPlayer().getGameMode() != GameMode.CREATIVE) {
            FlagInfo[] flagInfoArray = new FlagInfo[0];
            // checkPunish takes its arguments packed as {derived long, event, flag details}, and
            // here no FlagInfo entries are passed.
            Object[] objectArray2 = new Object[3];
            objectArray2[2] = flagInfoArray;
            objectArray2[1] = itemEvent;
            objectArray2[0] = l4;
            this.checkPunish(objectArray2);
            return CheckResult.DENY;
        }
        return CheckResult.ALLOW;
    }

    @Override
    public CheckResult performCheck(Object[] objectArray) {
        ProtocolPlayer protocolPlayer = (ProtocolPlayer)objectArray[0];
        long l = (Long)objectArray[1];
        Object object = objectArray[2];
        long l2 = l ^ 0x20E7A0E57FB7L;
        ItemEvent itemEvent = (ItemEvent)object;
        // checkCreative expects {player, event, long}, a different order from the array received
        // here.
        Object[] objectArray2 = new Object[3];
        objectArray2[2] = l2;
        objectArray2[1] = itemEvent;
        objectArray2[0] = protocolPlayer;
        return this.checkCreative(objectArray2);
    }

    private static CheckException2 unwrap(CheckException2 checkException2) {
        return checkException2;
    }

}

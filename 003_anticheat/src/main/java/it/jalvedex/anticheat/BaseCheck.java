/*
 * Provides the shared base for per-player checks: it holds the player and a personal copy of the
 * check's options, and filters packets before passing them to the subclass's `checkPacket`. A
 * violation first raises a buffer through `addBufferAndCheck`, capped at the configured maximum.
 * Filling the buffer raises the violation level and flags the player; flagging also scales the
 * buffer by the buffer multiplier. At the maximum violation level the player may be punished and
 * the level is reset, while `decayBuffer` lets the buffer drain between violations.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.check.options.PersonalCheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.api.protocol.packets.WrappedPacket;

import org.bukkit.configuration.file.FileConfiguration;

public abstract class BaseCheck implements Check {
    protected final ProtocolPlayer player;
    protected final PersonalCheckOptions options;
    public static int flowFlag;
    /**
     * Joined between the check's config path and a suffix in `buildKey`; it is set once in the
     * static initialiser below.
     */
    private static final String pathInfix;

    static {
        // Each character is XOR-ed with a repeating 7-value key.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 63;
                    break;
                case 1:
                    key = 29;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 77;
                    break;
                case 4:
                    key = 13;
                    break;
                case 5:
                    key = 76;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        pathInfix = new String(chars).intern();
    }

    /**
     * `loadOptions` runs here, inside the constructor, so a subclass override sees its own field
     * initialisers not yet applied.
     */
    protected BaseCheck(ProtocolPlayer player, CheckOptions rawOptions) {
        this.player = player;
        options = new PersonalCheckOptions(rawOptions);
        loadOptions();
    }

    @Override
    public void loadOptions() {
    }

    /**
     * A check disabled in its options, or a player marked to ignore checks, stops here, and
     * `checkPacket` never runs.
     */
    @Override
    public void handle(ProtocolPlayer player, WrappedPacket wrappedPacket) {
        long key = 0x147e7e4d1b8dL ^ 0x67fb779f2d67L;
        BaseCheck baseCheck = this;
        if (!baseCheck.options.getCheckOptions().isEnabled()) return;
        if (player.ignoreChecks()) return;
        // Subclasses receive the player at index 0, a long at index 1 and the packet at index 2.
        baseCheck.checkPacket(new Object[]{player, key, wrappedPacket});
    }

    @Override
    public PersonalCheckOptions getOptions() {
        return this.options;
    }

    @Override
    public CheckType getType() {
        return this.options.getCheckOptions().getType();
    }

    /**
     * Rescales the buffer before flagging; for example, buffer 10 with multiplier 0.5 leaves 5.
     */
    private void flagWithMultiplier(Object[] args) {
        FlagInfo[] o = (FlagInfo[]) args[0];
        options.setBuffer(options.getBuffer() * options.getCheckOptions().getBufferMultiplier());
        player.flag(this, o);
    }

    /**
     * Adds exactly 1.0 to the buffer, so with a maximum buffer of 5 the fifth call in a row
     * without decay returns true.
     */
    protected boolean flagSingle(Object[] args) {
        FlagInfo[] checks = (FlagInfo[]) args[0];
        long key = (Long) args[1] ^ 0x71ea004608cfL;
        return addBufferAndCheck(new Object[]{1.0, key, checks});
    }

    /**
     * A negative id or an empty buffer leaves the buffer unchanged; otherwise the decay is
     * subtracted and the result floored at 0, so buffer 3 with decay 5 becomes 0.
     */
    protected void decayBuffer(Object[] args) {
        long id = (Long) args[0];
        if (id < 0) return;
        if (options.getBuffer() <= 0) return;
        options.setBuffer(Math.max(0, options.getBuffer() - options.getCheckOptions().getBufferDecay()));
    }

    protected abstract void checkPacket(Object[] args);

    protected String buildKey(Object[] args) {
        ((Long) args[0]).longValue();
        String suffix = (String) args[1];
        return options.getCheckOptions().getPath() + pathInfix + suffix;
    }

    protected FileConfiguration getConfig2(Object[] args) {
        return options.getCheckOptions().getConfig();
    }

    /**
     * Every call raises the violation level by one and flags the player, even when no punishment
     * follows.
     */
    protected boolean increaseVlAndPunish(Object[] args) {
        long id = (Long) args[0];
        FlagInfo[] info = (FlagInfo[]) args[1];
        options.increaseVl();
        flagWithMultiplier(new Object[]{info});
        int vl = options.getVl();
        // With a negative id the result only tells whether the new level is odd, and neither
        // punishment nor the reset is reached.
        if (id < 0) return (vl & 1) != 0;
        // For example, with a maximum of 3 the calls at levels 1 and 2 return false, and the third
        // punishes if enabled, then resets to 0.
        if (vl < options.getCheckOptions().getMaxVL()) return false;
        if (options.getCheckOptions().isPunish()) {
            player.punish(this);
        }
        options.setVl(0);
        return true;
    }

    /**
     * Expects the amount as a Double at index 0, a Long at index 1 and the flag info at index 2.
     */
    protected boolean addBufferAndCheck(Object[] args) {
        double amount = (Double) args[0];
        long id = (Long) args[1];
        FlagInfo[] checks = (FlagInfo[]) args[2];
        long key = id ^ 0x3b9e7952511eL;
        // Clamping means the buffer equals the maximum once full: maximum 5, buffer 4.5 and amount
        // 1 give 5, not 5.5.
        options.setBuffer(Math.min(options.getCheckOptions().getMaxBuffer(), options.getBuffer() + amount));
        boolean status = false;
        if (options.getBuffer() >= options.getCheckOptions().getMaxBuffer()) {
            status = true;
            increaseVlAndPunish(new Object[]{key, checks});
        }
        // Reports only that the buffer was full; the result of the violation-level step is not
        // passed on.
        return status;
    }
}

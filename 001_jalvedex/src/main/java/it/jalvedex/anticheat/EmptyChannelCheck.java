package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

/**
 * Flags plugin messages with a missing or empty channel name.
 */
public class EmptyChannelCheck extends AbstractCheck<WrapperPlayClientPluginMessage> {

    private static final long seed = 54204138417139L;

    public EmptyChannelCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    /**
     * Checks if the plugin message has a channel name.
     *
     * @param args the call key, the player and the packet.
     * @return CheckResult.ALLOW if the channel is valid, CheckResult.DENY otherwise.
     */
    public CheckResult checkEmptyChannel(final Object[] args) {
        long key = seed ^ (Long) args[0];
        long flagKey = key ^ 0x221d2bfdefc6L;
        WrapperPlayClientPluginMessage message = (WrapperPlayClientPluginMessage) args[2];
        String[] decodedStrings = PluginMessageCheck2.getDecodedStrings();

        if (decodedStrings == null) return CheckResult.DENY;
        if (message.getChannelName() != null) {
            if (key <= 0) return CheckResult.DENY;
            if (!message.getChannelName().isEmpty()) return CheckResult.ALLOW;
        }
        handleViolation(new Object[]{flagKey, message, new FlagInfo[0]});
        return CheckResult.DENY;
    }

    @Override
    public CheckResult performCheck(final Object[] args) {
        return checkEmptyChannel(new Object[]{(Long) args[1] ^ 0x51de6c9cc5b7L, (ProtocolPlayer) args[0], (WrapperPlayClientPluginMessage) args[2]});
    }

}

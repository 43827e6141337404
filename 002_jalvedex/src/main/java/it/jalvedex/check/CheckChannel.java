/*
 * Judges a plugin message by its channel name. performCheck reorders its parameters and XORs the
 * long argument with a constant before calling checkChannel, which XORs it again with the seed.
 * The result gates the outcome by its sign and yields the key passed to checkPunish.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

public class CheckChannel extends BaseCheck<PluginMessage> {

	public CheckChannel(final ProtocolPlayer player, final CheckOptions options) {
		super(player, options, seed ^ 0x5dca3bc96084L ^ 0x52f8f1f8b97dL);
	}

	public CheckResult checkChannel(final Object[] array) {
		final ProtocolPlayer player = (ProtocolPlayer) array[0];
		final PluginMessage event = (PluginMessage) array[1];
		long l = (long) array[2];
		l ^= seed;
		final long flagKey = l ^ 0x716b917b1555L;
		final String label = PluginMessageCheck.getLabel();
		if (label == null) {
			if (event.getChannelName() != null) {
				if (l < 0L) {
					return CheckResult.DENY;
				}
				if (!event.getChannelName().isEmpty()) {
					return CheckResult.ALLOW;
				}
			}
			// Reached when no label is set and the channel name is null or empty; the message is
			// flagged and then denied.
			checkPunish(new Object[] { flagKey, event, new FlagInfo[0] });
		}
		return CheckResult.DENY;
	}

	private static final long seed;

	static {
		seed = 79191645989964L;
	}

	@Override
	public CheckResult performCheck(final Object[] params) {
		final ProtocolPlayer player = (ProtocolPlayer) params[0];
		final long l = (Long) params[1];
		final PluginMessage event = (PluginMessage) params[2];
		return checkChannel(new Object[] { player, event, l ^ 0x5ba8b9a5531eL });
	}
}

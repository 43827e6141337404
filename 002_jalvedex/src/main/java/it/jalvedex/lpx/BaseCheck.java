/*
 * Base class for per-player checks. handle lets each packet through with ALLOW when the check is
 * disabled or the player is exempt, and otherwise hands it to the subclass's performCheck.
 * Subclasses report suspicion through flagDefault or addBufferAndFlag, which raise a buffer capped
 * at the configured maximum. Reaching the cap calls checkPunish, which raises the violation level,
 * flags the player, punishes once the level hits its maximum and then resets it. Most helpers XOR
 * their long argument with the shared static seed to derive keys passed onward, and a static guard
 * flag set during class initialization picks which branches run.
 */
package it.jalvedex.lpx;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.abstraction.Check;
import it.jalvedex.lpx.api.check.enums.CheckType;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.check.options.PersonalCheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public abstract class BaseCheck<T> implements Check<T> {

	protected final ProtocolPlayer player;
	protected final PersonalCheckOptions options;
	/**
	 * Shared by all instances; while it is true canRun returns false, which sends handle,
	 * checkPunish and addBufferAndFlag into their main branches.
	 */
	private static boolean guardActive;
	private static final long seed;
	/**
	 * Assigned once by the static initializer and placed between the check's configured path and a
	 * sub-key in buildPath.
	 */
	private static final String pathSeparator;

	/**
	 * loadOptions runs only after both fields are set, so overrides may use player and options.
	 */
	protected BaseCheck(ProtocolPlayer playerArg, CheckOptions optionsArg, long seedValue) {
		long seedArg = BaseCheck.seed ^ seedValue;
		long loadKey = seedArg ^ 0x3F163BBBE70EL;
		this.player = playerArg;
		this.options = new PersonalCheckOptions(optionsArg);
		this.loadOptions(loadKey);
	}

	@SuppressWarnings("unchecked")
	private void flagViolation(Object ... args) {
		T data = (T)args[0];
		long seedArg = (Long)args[1];
		FlagInfo[] infos = (FlagInfo[])args[2];
		seedArg = BaseCheck.seed ^ seedArg;
		long flagKey = seedArg ^ 0xA67A917A9B5L;
		// Each flag scales the buffer by the configured multiplier, e.g. buffer 5 with multiplier
		// 0.5 leaves 2.5.
		this.options.setBuffer(this.options.getBuffer() * this.options.getCheckOptions().getBufferMultiplier());
		this.player.flag(this, flagKey, data, infos);
	}

	/**
	 * Expects (Long seed, data, FlagInfo[]). The level is raised and the player flagged before the
	 * comparison, so with maxVL 3 the third call punishes (when punish is enabled), resets the
	 * level to 0 and returns true.
	 */
	protected boolean checkPunish(Object ... args) {
		long seedArg = (Long)args[0];
		Object data = args[1];
		FlagInfo[] infos = (FlagInfo[])args[2];
		seedArg = BaseCheck.seed ^ seedArg;
		long flagKey = seedArg ^ 0x1ACAEA331FACL;
		long punishKey = seedArg ^ 0x4196908DCC09L;
		boolean guard = BaseCheck.canRun();
		this.options.increaseVl();
		this.flagViolation(data, flagKey, infos);
		boolean out = guard;
		int n;
		try {
			n = this.options.getVl();
			if (!out) {
				if (n >= this.options.getCheckOptions().getMaxVL()) {
					boolean punish = this.options.getCheckOptions().isPunish();
					if (out) return punish;
					if (punish) {
						this.player.punish(punishKey, this);
					}
					this.options.setVl(0);
					return true;
				}
				// Below the maximum the count is cleared, so the method returns false.
				n = 0;
			}
			// While an error reporter is active, the guard is set back to true on this path.
			if (ErrorReporter.current() != null) {
				BaseCheck.setGuardActive(!out);
			}
		}
		catch (CheckException checkException) {
			throw BaseCheck.wrapException(checkException);
		}
		return (n & 1) != 0;
	}

	/**
	 * Adds exactly 1.0 to the buffer and returns what addBufferAndFlag returns.
	 */
	protected boolean flagDefault(Object ... args) {
		long seedArg = (Long)args[0];
		Object data = args[1];
		FlagInfo[] infos = (FlagInfo[])args[2];
		seedArg = BaseCheck.seed ^ seedArg;
		long flagKey = seedArg ^ 0x463FAE55CB05L;
		return this.addBufferAndFlag(flagKey, data, 1.0, infos);
	}

	/**
	 * Expects (Long seed, data, Double amount, FlagInfo[]). The buffer is clamped before
	 * comparing, so it can only reach the maximum: buffer 4.5 plus 1.0 with max 5 becomes 5, cmp
	 * is 0, checkPunish runs and the result is true.
	 */
	protected boolean addBufferAndFlag(Object ... args) {
		long seedArg = (Long)args[0];
		Object extraData = args[1];
		double buffer = (Double)args[2];
		FlagInfo[] infos = (FlagInfo[])args[3];
		seedArg = BaseCheck.seed ^ seedArg;
		long flagKey = seedArg ^ 0x349114C17395L;
		boolean guard = BaseCheck.canRun();
		this.options.setBuffer(Math.min(this.options.getCheckOptions().getMaxBuffer(), this.options.getBuffer() + buffer));
		boolean out = guard;
		try {
			double current = this.options.getBuffer();
			double max = this.options.getCheckOptions().getMaxBuffer();
			// -1, 0 or 1 depending on how the buffer compares to its maximum
			int cmp = current > max ? 1 : (current == max ? 0 : -1);
			if (!out) {
				if (cmp >= 0) {
					this.checkPunish(flagKey, extraData, infos);
					return true;
				}
				// Below the maximum cmp is cleared, so false is returned.
				cmp = 0;
			}
			// On the main path size is 0: a non-negative derived seed returns at once, while a
			// negative one submits an empty array before returning false.
			int size = out ? 1 : 0;
			if (seedArg >= 0L) {
				if (size == 0) return (cmp & 1) != 0;
				size = 3;
			}
			ErrorReporter.submit(new String[size]);
			return (cmp & 1) != 0;
		}
		catch (CheckException checkException) {
			throw BaseCheck.wrapException(checkException);
		}
	}

	/**
	 * Lowers the buffer by the configured decay but never below zero, e.g. 0.3 with decay 0.5
	 * becomes 0.0. While the guard is active, a buffer already at or below zero is left untouched.
	 */
	protected void decayBuffer(Object[] stackArgs) {
		long seedArg = (Long)stackArgs[0];
		seedArg = BaseCheck.seed ^ seedArg;
		boolean guard = BaseCheck.isGuardActive();
		try {
			if (guard && this.options.getBuffer() <= 0.0) {
				return;
			}
			this.options.setBuffer(Math.max(0.0, this.options.getBuffer() - this.options.getCheckOptions().getBufferDecay()));
			return;
		}
		catch (CheckException checkException) {
			throw BaseCheck.wrapException(checkException);
		}
	}

	@Override
	public void loadOptions(long version) {
	}

	@Override
	public CheckResult handle(Object packetContainer, int packetId, long version) {
		// combines the packet id (high half) with the low half of the version
		long combined = (long)packetId << 32 | version << 32 >>> 32;
		long ignoreKey = combined ^ 0xBEF2955FA1EL;
		long checkKey = combined ^ 0x34ED2022C0AEL;
		boolean guard = BaseCheck.canRun();
		try {
			boolean enabled = this.options.getCheckOptions().isEnabled();
			if (!guard) {
				if (!enabled) {
					return CheckResult.ALLOW;
				}
				// From here enabled holds the ignoreChecks result, so true means the packet is
				// skipped.
				enabled = this.player.ignoreChecks(ignoreKey);
			}
			if (enabled) {
				return CheckResult.ALLOW;
			}
			return this.performCheck(new Object[]{this.player, checkKey, packetContainer});
		}
		catch (CheckException checkException) {
			throw BaseCheck.wrapException(checkException);
		}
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
	 * Receives (ProtocolPlayer, Long key, packet container) from handle.
	 */
	protected abstract CheckResult performCheck(Object[] args);

	/**
	 * Expects (Long seed, String sub-key). The seed is XORed but not otherwise used.
	 */
	protected String buildPath(Object[] args) {
		long seedArg = (Long)args[0];
		String path = (String)args[1];
		seedArg = BaseCheck.seed ^ seedArg;
		return this.options.getCheckOptions().getPath() + pathSeparator + path;
	}

	/**
	 * Ignores its arguments.
	 */
	protected FileConfiguration getCheckConfig(Object[] args) {
		return this.options.getCheckOptions().getConfig();
	}

	public static void setGuardActive(boolean active) {
		guardActive = active;
	}

	public static boolean isGuardActive() {
		return guardActive;
	}

	public static boolean canRun() {
		boolean guard = BaseCheck.isGuardActive();
		try {
			return guard ^ true;
		}
		catch (CheckException checkException) {
			throw BaseCheck.wrapException(checkException);
		}
	}

	/**
	 * Returns the exception unchanged, so callers rethrow the original.
	 */
	private static CheckException wrapException(CheckException checkException) {
		return checkException;
	}

	// Decodes a modified-UTF-8 style byte sequence into a string
	private static String decodeBytes(byte[] bytes) {
		int count = 0;
		int length = bytes.length;
		char[] chars = new char[length];
		for (int index = 0; index < length; index++) {
			int value = 0xFF & bytes[index];
			// Bytes below 192 map straight to chars, a lead byte in 192–223 takes one continuation
			// byte, and one of 224 or more takes two. A three-byte lead with fewer than two bytes
			// after it is dropped.
			if (value < 192) {
				chars[count++] = (char)value;
			} else if (value < 224) {
				char high = (char)((char)(value & 0x1F) << 6);
				index++;
				chars[count++] = (char)(high | (char)(bytes[index] & 0x3F));
			} else if (index < length - 2) {
				char high = (char)((char)(value & 0xF) << 12);
				index++;
				char middle = (char)(high | (char)(bytes[index] & 0x3F) << 6);
				index++;
				chars[count++] = (char)(middle | (char)(bytes[index] & 0x3F));
			}
		}
		// Multi-byte sequences give fewer chars than bytes, so only the filled prefix is kept.
		return new String(chars, 0, count);
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
		throw (E)thrown;
	}

	// Derives the DES key from the seed and decrypts the path separator
	static {
		try {
			seed = 107531322129843L;
			long keyValue = seed ^ 0x443E33C4FD73L;
			// The guard is switched on before any instance can exist.
			BaseCheck.setGuardActive(true);
			Cipher cf = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
			byte[] key = new byte[8];
			key[0] = (byte)(keyValue >>> 56);
			int it = 1;
			int n = 8;
			// Byte i is keyValue shifted left by 8·i then right by 56, giving its eight bytes most
			// significant first.
			while (it < n) {
				key[it] = (byte)(keyValue << it * 8 >>> 56);
				++it;
			}
			DESKeySpec spec = new DESKeySpec(key);
			SecretKey dk = skf.generateSecret(spec);
			// Mode 2 is Cipher.DECRYPT_MODE.
			cf.init(2, dk, new IvParameterSpec(new byte[8]));
			String string2 = decodeBytes(cf.doFinal("".getBytes("ISO-8859-1"))).intern();
			pathSeparator = string2;
		}
		catch (Throwable throwable) {
			// Any failure, checked or not, propagates out of class initialization unchanged.
			throw BaseCheck.sneakyThrow(throwable);
		}
	}
}

/*
 * Flags creative-inventory actions whose item stack amount exceeds a configured threshold.
 * loadOptions reads the threshold from the check's configuration. performCheck XORs its long
 * argument with a constant and passes it to checkAmount, which XORs it with the seed to get the
 * key for handleViolation. The texts used for the option path and the flag detail are held
 * encrypted and reached through lazily linked call sites. Each lookup decrypts one entry with DES,
 * caches it, and relinks its site to return the cached string directly.
 */
package it.jalvedex.check;

import it.jalvedex.anticheat.AbstractCheck;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCreativeInventoryAction;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public class CheckItemAmount extends AbstractCheck<WrapperPlayClientCreativeInventoryAction> {

	/**
	 * Highest item amount that passes; it is set by loadOptions, so it stays 0 until that runs.
	 */
	private int threshold;

	public CheckItemAmount(ProtocolPlayer player, CheckOptions options) {
		super(player, options);
	}

	@Override
	public void loadOptions() {
		final long l = seed ^ 0x4cdf316491efL ^ 0x6e0bdccc3811L;
		final long optionKey = l ^ 0x62caf2832f51L;
		final FileConfiguration configuration = getConfig(new Object[0]);
		// With no value at this path and no default, Bukkit's getInt returns 0, and then any
		// positive amount is flagged.
		this.threshold = configuration.getInt(buildPath(new Object[] { optionKey, linkedName(24168, 0x5dd9bc78106d6b26L ^ l) }));
	}

	public CheckResult checkAmount(Object[] method) {
		final ProtocolPlayer player = (ProtocolPlayer) method[0];
		long l = (Long) method[1];
		final WrapperPlayClientCreativeInventoryAction event = (WrapperPlayClientCreativeInventoryAction) method[2];
		l ^= seed;
		final long flagKey = l ^ 0x33c41c3c78baL;
		final ItemStack itemStack2 = event.getItemStack();
		final String[] labels = LabelStore.getLabels();
		final int amount = itemStack2.getAmount();
		// When labels are present the action is denied without flagging.
		if (labels == null) {
			// The bound is inclusive: with a threshold of 64, an amount of 64 passes, while 65 is
			// flagged with the amount as detail and then denied.
			if (amount <= this.threshold) {
				return CheckResult.ALLOW;
			}
			handleViolation(new Object[] { flagKey, event, new FlagInfo[] { FlagInfo.of(linkedText(29248, 0x31fed6d86a1670e5L ^ l), amount) } });
		}
		return CheckResult.DENY;
	}

	@Override
	public CheckResult performCheck(Object[] params) {
		final ProtocolPlayer player = (ProtocolPlayer) params[0];
		final long l = (Long) params[1];
		final WrapperPlayClientCreativeInventoryAction event = (WrapperPlayClientCreativeInventoryAction) params[2];
		// Reorders the arguments into checkAmount's player, key, event layout.
		return checkAmount(new Object[] { player, l ^ 0x34e1137b4ef6L, event });
	}

	private static final long seed;
	private static final String[] strings;
	private static final String[] decrypted;
	/**
	 * Holds a cipher, key factory and IV per thread, keyed by thread id, so decryptText reuses one
	 * Cipher per thread instead of creating one per string.
	 */
	private static final Map ciphers;

	static {
		try {
			seed = 112013190945867L;
			ciphers = new HashMap(13);
			final long keySeed = seed ^ 0x4549e862e060L;
			final Cipher decryptor = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory instance = SecretKeyFactory.getInstance("DES");
			final byte[] array = new byte[8];
			// Spreads keySeed into an 8-byte DES key, most significant byte first: byte n is
			// (keySeed << 8n) >>> 56, so n = 1 drops the top byte and keeps the second.
			array[0] = (byte) (keySeed >>> 56);
			char c = '\b';
			int n = 0;
			while (true) {

				++n;
				if (n >= c) {
					break;
				}
				array[n] = (byte) (keySeed << n * c >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
			decryptor.init(2, instance.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
			// Has room for two texts; decrypted below caches the same two slots.
			final String[] encrypted = new String[2];
			n = 0;
			final int n2 = "".length();
			c = '\u0010';
			// The source is read in chunks. The first chunk is 16 chars, and each later chunk is
			// preceded by one char holding its length. That char is read into c before n3 is
			// stepped past it.
			int n3 = -1;
			while (true) {

				// Chars map one-to-one to bytes under ISO-8859-1, the decrypted bytes are turned
				// into text by decodeText, and intern shares equal strings.
				final String s = decodeText(decryptor.doFinal("".substring(++n3, n3 + c).getBytes("ISO-8859-1"))).intern();
				encrypted[n++] = s;
				if ((n3 += c) >= n2) {
					break;
				}
				c = "".charAt(n3);
			}
			strings = encrypted;
			decrypted = new String[2];
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Decodes UTF-8 style bytes to chars. A lead below 192 is taken as one char as is, 192 to 223
	 * starts a two-byte char, and higher leads start a three-byte one. For 0xC3 0xA9 it gives
	 * (0x03 << 6) | 0x29 = 233, which is 'é'. A three-byte lead in the last two bytes is dropped.
	 */
	private static String decodeText(final byte[] array) {
		int n = 0;
		final int length = array.length;
		final char[] value = new char[length];
		for (int n2 = 0; n2 < length; n2++) {
			final int n3 = 0xFF & array[n2];
			int n4;
			if (n3 < 192) {
				n4 = n3;
			} else {
				if (n3 < 224) {
					n4 = (char) ((n3 & 0x1F) << 6) | (char) (array[++n2] & 0x3F);
				} else {
					if (n2 >= length - 2) {
						continue;
					}
					n4 = (char) ((n3 & 0xF) << 12) | (char) ((array[++n2] & 0x3F) << 6) | (char) (array[++n2] & 0x3F);
				}
			}
			value[n++] = (char) n4;
		}
		// Only the n chars written are kept, since multi-byte sequences make the text shorter than
		// the byte array.
		return new String(value, 0, n);
	}

	/**
	 * Returns the text at a slot derived from n and the low 15 bits of seed. On first use it
	 * decrypts that slot with a key made from seed and caches the result in decrypted, so later
	 * calls for the slot skip the cipher.
	 */
	private static String decryptText(final int n, final long seed) {
		try {
			final int n2 = n ^ (int) (seed & 0x7FFFL) ^ 0x5A46;
			if (CheckItemAmount.decrypted[n2] == null) {
				Object[] value;
				try {
					final Long key = Thread.currentThread().getId();
					value = (Object[]) CheckItemAmount.ciphers.get(key);
					if (value == null) {
						CheckItemAmount.ciphers.put(key, value = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) });
					}
				} catch (Exception ex) {
					throw new RuntimeException("", ex);
				}
				final byte[] array = new byte[8];
				// Uses the same key layout as the static block, built from this call's seed.
				array[0] = (byte) (seed >>> 56);
				char c = '\b';
				int n3 = 0;
				while (true) {

					++n3;
					if (n3 >= c) {
						break;
					}
					array[n3] = (byte) (seed << n3 * c >>> 56);
				}
				((Cipher) value[0]).init(2, ((SecretKeyFactory) value[1]).generateSecret(new DESKeySpec(array)), (IvParameterSpec) value[2]);
				CheckItemAmount.decrypted[n2] = decodeText(((Cipher) value[0]).doFinal(CheckItemAmount.strings[n2].getBytes("ISO-8859-1")));
			}
			return CheckItemAmount.decrypted[n2];
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/**
	 * Runs on the first call through a site. It decrypts the text once, then retargets the site to
	 * a constant that ignores the int and long arguments, so later calls return the string without
	 * decrypting.
	 */
	private static Object bootstrapValue(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String s, final Object[] array) {
		final String decryptText = decryptText((int) array[0], (long) array[1]);
		mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decryptText), 0, Integer.TYPE, Long.TYPE));
		return decryptText;
	}

	/**
	 * Builds a site whose first target gathers the call's arguments into an Object[] and calls
	 * bootstrapValue with the lookup, the site itself and the name prepended.
	 * explicitCastArguments adapts that handle to the requested type so the site accepts it.
	 */
	private static CallSite bootstrapSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
		final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapValueHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, s), methodType));
		} catch (Exception ex) {
			throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
		}
		return mutableCallSite;
	}

	// Throws any throwable without declaring it.
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Links cell 0 to a call site on first use and invokes it with (n, n2). invokeExact needs the
	 * site's type to be exactly (int, long)String, as textType gives. A linkage failure is stored,
	 * so each later call rethrows it.
	 */
	private static String linkedName(final int n, final long n2) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(0, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Looks up, once, a static method of this class with bootstrapType's type and keeps it in cell
	 * 1.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(CheckItemAmount.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(1, null, Linkage.failure(ex));
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Builds (Lookup, String, MethodType)CallSite, the shape of bootstrapSite.
	 */
	private static MethodType bootstrapType() {
		final Class[] parameterArray = new Class[3];
		parameterArray[0] = MethodHandles.Lookup.class;
		parameterArray[1] = String.class;
		parameterArray[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, parameterArray);
	}

	private static MethodType textType() {
		final Class[] parameterArray = new Class[2];
		parameterArray[0] = Integer.TYPE;
		parameterArray[1] = Long.TYPE;
		return MethodType.methodType(String.class, parameterArray);
	}

	/**
	 * Works as linkedName does but uses cell 2, so it keeps its own site and cached text.
	 */
	private static String linkedText(final int n, final long n2) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(2, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Cell 3 holds the handle used by bootstrapSite, typed by valueBootstrapType to match
	 * bootstrapValue.
	 */
	private static MethodHandle bootstrapValueHandle() {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, MethodHandles.lookup().findStatic(CheckItemAmount.class, "", valueBootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				linked = Linkage.keep(3, null, Linkage.failure(ex));
			} catch (LinkageError linkageError) {
				linked = Linkage.keep(3, null, linkageError);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType valueBootstrapType() {
		final Class[] parameterArray = new Class[4];
		parameterArray[0] = MethodHandles.Lookup.class;
		parameterArray[1] = MutableCallSite.class;
		parameterArray[2] = String.class;
		parameterArray[3] = Object[].class;
		return MethodType.methodType(Object.class, parameterArray);
	}

	// Caches each linked value, or the error raised while linking it, in a fixed cell.
	private static final class Linkage {
		/**
		 * One cell per linked item: cells 0 and 2 hold call sites, and cells 1 and 3 hold method
		 * handles.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets the first stored entry win. A thread that loses the race gets the
		 * winner's entry back, so all callers share one value or one error.
		 */
		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap and checks that it returned a CallSite whose target type equals
		 * the requested type in arguments[2]. Errors pass through as they are, and other
		 * throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap that takes at least two parameters with a Lookup first, and casts
		 * its result to the class in arguments[2] through an identity handle.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to the matching LinkageError. An existing LinkageError cause
		 * is reused. IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
		 * their Error counterparts, and anything else becomes IncompatibleClassChangeError, with
		 * the original cause, or the exception itself, attached.
		 */
		static LinkageError failure(final ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Throws any throwable unchecked, so the invokeExact callers need not declare Throwable.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}

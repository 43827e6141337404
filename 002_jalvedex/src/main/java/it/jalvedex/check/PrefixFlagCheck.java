/*
 * Flags chat messages that begin with a configured prefix or, failing that, contain a configured
 * keyword. performCheck hands the player, a long and the message to evaluate, which tests both
 * lists through anyMatches and, on a hit, calls checkPunish with one flag entry. The config paths
 * and the flag name come from lazily linked call sites that DES-decrypt a stored string once per
 * slot and then pin it as a constant. A long threads through each call and is XORed with fixed
 * constants to derive the key each step needs. loadOptions must run before any check so both lists
 * are set.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.lang.StringUtils;

public class PrefixFlagCheck extends BaseCheck<ChatMessage2> {
	/**
	 * Filled by loadOptions; until then it is null and the for-each in anyMatches would throw
	 * NullPointerException.
	 */
	private List<String> prefixes;
	private List<String> keywords;
	private static final long key;
	/**
	 * Three ciphertext strings, one per slot; decryptedStrings caches the plaintext at the same
	 * index.
	 */
	private static final String[] encryptedStrings;
	private static final String[] decryptedStrings;
	/**
	 * Maps a thread id to that thread's Cipher, SecretKeyFactory and zero IV, so each thread
	 * reuses its own cipher objects.
	 */
	private static final Map<Object, Object> threadCiphers;

	static {
		try {
			key = 26179996777819L;
			long key2 = key ^ 0x785c1ec86759L;
			Cipher instance = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory instance2 = SecretKeyFactory.getInstance("DES");
			int i = 8;
			byte[] array = new byte[i];
			for (int j = 0; j < 8; ++j) {
				// Byte 0 is the top byte of key2 and byte 7 the lowest, so 0x0102030405060708
				// would give the bytes 1 through 8.
				array[j] = (byte) (key2 << j * 8 >>> 56);  //extracting each byte of the 64-bit long from its shifted position
			}
			// Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV.
			instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
			String[] array2 = new String[3];
			int n = 0;
			String str = "";
			int length = str.length();
			char c = '\u0020';

			// each chunk is prefixed by its length; the first chunk has a fixed length
			int k = -1;
			while (true) {
				++k;
				// The first pre-increment skips index -1, and each later one steps past the length
				// char just read; each decrypted chunk is interned and stored in order.
				array2[n++] = decodeUtf8(instance.doFinal(str.substring(k, k + c).getBytes("ISO-8859-1"))).intern();
				if ((k += c) >= length) {
					break;
				}
				c = str.charAt(k);
			}
			encryptedStrings = array2;
			decryptedStrings = new String[3];
			threadCiphers = new HashMap<Object, Object>(13);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public PrefixFlagCheck(final ProtocolPlayer player, final CheckOptions checkOptions) {
		super(player, checkOptions, PrefixFlagCheck.key ^ 0x5cfcaa37d0a3L ^ 0xc07dc83d84dL);
	}

	@Override
	public void loadOptions(final long n) {
		final long n2 = n ^ 0x62caf2832f51L;
		// Both lists are read from the same config object, with the path built from the derived
		// key n2 and a decrypted path name.
		this.prefixes = this.getConfig3(new Object[0]).getStringList(this.optionPath(new Object[] { n2, resolveConfigPath(4477, 0x3075c4b1d297f17L ^ n) }));
		this.keywords = this.getConfig3(new Object[0]).getStringList(this.optionPath(new Object[] { n2, resolveListPath(13956, 0xdf0ef9787ec58efL ^ n) }));
	}

	protected CheckResult evaluate(final Object[] array) {
		final ProtocolPlayer protocolPlayer = (ProtocolPlayer) array[0];
		// The incoming long is unmasked with the class key, and the two locals below derive the
		// keys for anyMatches and checkPunish.
		final long n = (long) array[1] ^ PrefixFlagCheck.key;
		final ChatMessage2 message = (ChatMessage2) array[2];
		final long key = n ^ 0x5e760a2baa09L;
		final long key2 = n ^ 0x1b355b1bdd9fL;
		final boolean b = ChatFilterCheck.canRun();
		final String text = message.getText();
		// Prefixes are matched with startsWithIgnoreCase, so "HELLO there" matches an entry
		// "hello".
		boolean b2 = this.anyMatches(key, this.prefixes, entry -> StringUtils.startsWithIgnoreCase(text, entry));
		// Keywords are only scanned when no prefix matched, and only while canRun allows it.
		if (b && !b2) {
			b2 = this.anyMatches(key, keywords, entry -> StringUtils.containsIgnoreCase(text, entry));
		}
		if (b && b2) {
			// The flag carries the full message text, and the method then falls through to DENY.
			this.checkPunish(new Object[] { key2, message, new FlagInfo[] { FlagInfo.of(resolveFlagName(22185, 0x198da2136453aa0fL ^ n), text) } });
		} else if (b) {
			if (ErrorReporter.getInstance() != null) {
				// Since b is true here, this always passes false to setGuardActive.
				ChatFilterCheck.setGuardActive(!b);
			}
			return CheckResult.ALLOW;
		}
		return CheckResult.DENY;
	}

	/**
	 * With the guard inactive, this returns true at the first entry the predicate accepts. With
	 * the guard active, the first entry alone decides the result. An empty list gives false.
	 */
	private boolean anyMatches(final long n, final List<String> list, final Predicate<String> predicate) {
		final long n2 = n ^ PrefixFlagCheck.key;
		final boolean b = ChatFilterCheck.isGuardActive();
		for (final String s : list) {
			final boolean matched = predicate.test(s);
			if (n2 >= 0L && b) {
				return matched;
			}
			if (b) {
				return matched;
			}
			if (matched) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected CheckResult performCheck(final Object[] array) {
		// The long is XORed with a fixed constant before evaluate unmasks it again. A third
		// argument that is not a ChatMessage2 throws ClassCastException here.
		return this.evaluate(new Object[] { array[0], (long) array[1] ^ 0x6e3fcf404ac3L, (ChatMessage2) array[2] });
	}

	private static String decodeUtf8(final byte[] array) {
		// Each byte yields at most one char, so the input length always bounds the output.
		final char[] array2 = new char[array.length];
		int n = 0, n2 = 0;
		while (n < array.length) {
			final int n3;
			// Bytes below 192 become chars directly, including the 0x80 to 0xBF range.
			if ((n3 = (0xFF & array[n++])) < 192) {
				array2[n2++] = (char) n3;
			} else if (n3 < 224) {
				// A two-byte sequence such as 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
				array2[n2++] = (char) (((char) (n3 & 0x1F) << 6 | (char) (array[n++] & 0x3F)));
			} else if (n < array.length - 1) {
				array2[n2++] = (char) ((char) (n3 & 0xF) << 12 | (char) (array[n++] & 0x3F) << 6 | (char) (array[n++] & 0x3F));
			}
		}
		return new String(array2, 0, n2);
	}

	private static String decryptString(int index, long key) {
		try {
			// The slot comes from index XOR the low 15 bits of key XOR 0x163, and it must land in
			// 0 to 2 or the array access throws. A result of 1, for example, selects the second
			// string.
			final int n = index ^ (int) (key & 0x7FFF) ^ 0x163;
			if (PrefixFlagCheck.decryptedStrings[n] == null) {
				Object[] array;
				try {
					Object id = Thread.currentThread().getId();
					array = (Object[]) PrefixFlagCheck.threadCiphers.get(id);
					if (array == null) {
						array = new Object[] { Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8]) };
						PrefixFlagCheck.threadCiphers.put(id, array);
					}
				} catch (Exception ex2) {
					throw new RuntimeException("", ex2);
				}
				final byte[] key2 = new byte[8];
				int k = 0;
				// Same big-endian byte split as in the static block.
				key2[k] = (byte) (key >>> 56);
				k = 1;
				while (k < 8) {
					key2[k] = (byte) (key << k * 8 >>> 56);  //extracting each byte of the 64-bit long from its shifted position
					++k;
				}
				SecretKey secret = ((SecretKeyFactory) array[1]).generateSecret(new DESKeySpec(key2));
				((Cipher) array[0]).init(2, secret, (IvParameterSpec) array[2]);
				byte[] bytes = PrefixFlagCheck.encryptedStrings[n].getBytes("ISO-8859-1");
				PrefixFlagCheck.decryptedStrings[n] = decodeUtf8(((Cipher) array[0]).doFinal(bytes));
			}
			return PrefixFlagCheck.decryptedStrings[n];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	private static Object bootstrapTarget(final MethodHandles.Lookup lookup, final MutableCallSite mutableCallSite, final String name, final Object[] args) {
		final String decryptted = decryptString((int) args[0], (long) args[1]);
		// After the first call, the site returns the string as a constant and ignores its int and
		// long arguments, so decryption runs at most once per site.
		mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decryptted), 0, new Class<?>[] { Integer.TYPE, Long.TYPE }));
		return decryptted;
	}

	private static CallSite bootstrapCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
		final MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			// The initial target gathers the call's arguments into an Object[], puts lookup, site
			// and name in front, and casts the Object result to the site's type.
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(targetHandle().asCollector(Object[].class, methodType.parameterCount()), 0, new Object[] { lookup, mutableCallSite, s }), methodType));
		} catch (Exception ex) {
			throw new RuntimeException("" + " : " + s + " : " + methodType.toString(), ex);
		}
		return mutableCallSite;
	}

	/**
	 * The generic cast is erased, so any Throwable, checked ones included, propagates unwrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	private static String resolveConfigPath(final int n, final long n2) {
		// Slot 0 holds this path's call site; the slots used in this class run 0 to 4.
		CallLinkage value = CallLinkage.cells.get(0);
		if (value == null) {
			try {
				value = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				// A failed link is stored, so every later call rethrows the same error rather than
				// retrying.
				value = CallLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String type that stringSiteType gives the
			// site.
			return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable err) {
			throw CallLinkage.pass(err);
		}
	}

	private static MethodHandle bootstrapHandle() {
		CallLinkage ex = CallLinkage.cells.get(1);
		if (ex == null) {
			try {
				// Slot 1 caches the bootstrap handle that the three string resolvers share.
				ex = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PrefixFlagCheck.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException ex2) {
				ex = CallLinkage.keep(1, null, CallLinkage.failure(ex2));
			} catch (LinkageError ex3) {
				ex = CallLinkage.keep(1, null, ex3);
			}
		}
		return (MethodHandle) ex.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType stringSiteType() {
		return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
	}

	private static String resolveListPath(final int n, final long n2) {
		CallLinkage ex = CallLinkage.cells.get(2);
		if (ex == null) {
			try {
				ex = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError ex2) {
				ex = CallLinkage.keep(2, null, ex2);
			}
		}
		try {
			// Slot 2 serves the list path; the calling pattern matches resolveConfigPath.
			return (String) ((CallSite) ex.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable thrown) {
			throw CallLinkage.pass(thrown);
		}
	}

	private static String resolveFlagName(final int n, final long n2) {
		CallLinkage value = CallLinkage.cells.get(3);
		if (value == null) {
			try {
				value = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				value = CallLinkage.keep(3, null, error);
			}
		}
		try {
			// Slot 3 serves the flag name that evaluate attaches to the FlagInfo.
			return (String) ((CallSite) value.get()).getTarget().invokeExact(n, n2);
		} catch (Throwable err2) {
			throw CallLinkage.pass(err2);
		}
	}

	private static MethodHandle targetHandle() {
		CallLinkage instance3 = CallLinkage.cells.get(4);
		if (instance3 == null) {
			try {
				// Slot 4 caches the handle that bootstrapCallSite wraps as each site's first
				// target.
				instance3 = CallLinkage.keep(4, MethodHandles.lookup().findStatic(PrefixFlagCheck.class, "", targetType()), null);
			} catch (ReflectiveOperationException ex2) {
				instance3 = CallLinkage.keep(4, null, CallLinkage.failure(ex2));
			} catch (LinkageError ex3) {
				instance3 = CallLinkage.keep(4, null, ex3);
			}
		}
		return (MethodHandle) instance3.get();
	}

	private static MethodType targetType() {
		return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
	}

	/**
	 * Holds a lazily computed value or the LinkageError met while computing it, one per array
	 * cell.
	 */
	private static final class CallLinkage {
		static final AtomicReferenceArray<CallLinkage> cells;
		final Object value;
		final LinkageError error;

		CallLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallLinkage keep(final int n, final Object o, final LinkageError error) {
			// compareAndSet makes the first stored result win when threads race, and each caller
			// gets the stored winner back.
			CallLinkage.cells.compareAndSet(n, null, new CallLinkage(o, error));
			return CallLinkage.cells.get(n);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle methodHandle, final Object... args) {
			try {
				final Object invokeWithArguments = methodHandle.invokeWithArguments(args);
				if (!(invokeWithArguments instanceof CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the requested MethodType, and the new site's target type must equal
				// it.
				if (!((CallSite) invokeWithArguments).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return invokeWithArguments;
			} catch (Error err) {
				throw err;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(final MethodHandle methodHandle, final Object... args) {
			try {
				// The handle needs at least two parameters with a Lookup first; the identity call
				// below then casts its result to the class in args[2].
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class) args[2]).invoke(methodHandle.invokeWithArguments(args));
			} catch (Error err) {
				throw err;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(final ReflectiveOperationException ex) {
			// A LinkageError cause is returned as is. Otherwise each reflective exception maps to
			// its matching error, with IncompatibleClassChangeError as the default, and the
			// original cause is kept.
			if (ex.getCause() instanceof LinkageError) {
				return (LinkageError) ex.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
			if (ex instanceof IllegalAccessException) {
				err = new IllegalAccessError(ex.getMessage());
			}
			if (ex instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(ex.getMessage());
			}
			if (ex instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(ex.getMessage());
			}
			err.initCause((ex.getCause() == null) ? ex : ex.getCause());
			return err;
		}

		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			throw (T) t;
		}

		static {
			// Five cells, one for each slot from 0 to 4.
			cells = new AtomicReferenceArray<CallLinkage>(5);
		}
	}

}

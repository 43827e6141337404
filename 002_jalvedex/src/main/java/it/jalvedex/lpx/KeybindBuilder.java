/*
 * Builds keybind text components: keybind(name) stores a non-null name and build() combines it
 * with the inherited children and style into a component. The text for the two exception messages
 * is not stored in plain form; it is produced by decrypt, which runs DES/CBC over strings unpacked
 * once in the static initializer and caches each result. The messages are reached through mutable
 * call sites that are linked lazily through method handles, and the Linkage holder records the
 * first outcome of each link. The static block must complete before decrypt is usable, because
 * decrypt reads encryptedStrings and seed-derived keys.
 */
package it.jalvedex.lpx;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.text.AbstractKeybindBuilder;
import it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent;

public final class KeybindBuilder extends AbstractKeybindBuilder<KeybindComponent, KeybindComponent.Builder> implements KeybindComponent.Builder {
	/**
	 * Holds the name given by keybind or copied from a source component; build reads it as it
	 * stands.
	 */
	private @Nullable String keybindName;

	private static final long seed;
	/**
	 * Filled once by the static block with the decrypted chunks of the packed literal; decrypt
	 * decrypts these a second time, by slot.
	 */
	private static final String[] encryptedStrings;
	/**
	 * Memo table parallel to encryptedStrings; a null slot means that entry has not been decrypted
	 * yet.
	 */
	private static final String[] decryptedStrings;
	// per-thread cipher, key factory and IV, keyed by thread id
	private static final Map cipherCache;

	static {
		try {
			seed = 6087426636155L;
			cipherCache = new HashMap<>(13);
			// The key used to unpack the literal is the seed mixed with a constant, so changing
			// seed changes every derived key.
			final long keyBase = seed ^ 0x5bb7495ab086L;
			final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			final byte[] keyBytes = new byte[8];
			// Splits the long into eight key bytes, most significant first; for 0x0102030405060708
			// the bytes come out as 01, 02, ... 08.
			keyBytes[0] = (byte) (int) (keyBase >>> 56);
			int keyIndex = 1;
			while (keyIndex < 8) {
				keyBytes[keyIndex] = (byte) (int) (keyBase << keyIndex * 8 >>> 56);
				++keyIndex;
			}
			// Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte zero IV.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			int index = 0;
			final String[] encrypted = new String[2];
			final String packed = "";
			final int packedLength = packed.length();
			char chunkLength = '(';
			int offset = -1;
			// each chunk is prefixed by its length, the first one is fixed
			while (true) {
				++offset;
				// offset was advanced past the length character at the top of the loop, so the
				// chunk starts right after it; the first chunk has no length character and uses
				// the initial chunkLength value.
				final String chunk = packed.substring(offset, offset + chunkLength);
				// ISO-8859-1 maps each char to one byte, so the chunk's chars come back as the
				// exact ciphertext bytes.
				encrypted[index++] = decodeChars(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
				offset += chunkLength;
				if (offset >= packedLength) {
					break;
				}
				// The char right after a chunk is read as the numeric length of the next chunk.
				chunkLength = packed.charAt(offset);
			}
			encryptedStrings = encrypted;
			decryptedStrings = new String[2];
		} catch (final Throwable thrown) {
			// Rethrows the original throwable without wrapping it, so a checked exception escapes
			// the initializer unchanged.
			throw throwErr(thrown);
		}
	}

	KeybindBuilder() {
	}

	public KeybindBuilder(final @NotNull KeybindComponent source) {
		super(source);
		this.keybindName = source.keybind();
	}

	@Override
	public @NotNull KeybindComponent.Builder keybind(final @NotNull String name) {
		final long key = seed ^ 0x424ded9d8c65L;
		// The null-check message is only computed when this line runs; its text comes from decrypt
		// through the call site behind keybindNullMessage.
		this.keybindName = Objects.requireNonNull(name, keybindNullMessage(29469, 0x68f339bd431cc4fcL ^ key));
		return this;
	}

	@Override
	public @NotNull KeybindComponent build() {
		final long key = seed ^ 0x5d91522f5977L;
		final StyleRegistry[] tmp = StyleRegistries.registries();
		// The missing-name check is nested under a null result from StyleRegistries.registries(),
		// so a null keybindName reaches create when that call returns non-null.
		if (tmp == null) {
			if (keybindName == null) {
				throw new IllegalStateException(missingKeybindMessage(21184, 0x74957292e2a0b032L ^ key));
			}
		}
		return it.jalvedex.check.KeybindComponent.create(children, buildStyle(), keybindName);
	}

	// turns decrypted bytes back into chars, reading two- and three-byte sequences
	private static String decodeChars(final byte[] bytes) {
		int count = 0;
		final int length = bytes.length;
		final char[] chars = new char[length];
		for (int i = 0; i < length; i++) {
			// Masking with 0xff turns the signed byte into 0..255 before it is compared with the
			// lead-byte ranges.
			final int value = 0xff & bytes[i];
			if (value < 192) {
				chars[count++] = (char) value;
			} else if (value < 224) {
				final char high = (char) ((char) (value & 0x1f) << 6);
				++i;
				final char combined = (char) (high | (char) (bytes[i] & 0x3f));
				chars[count++] = combined;
			} else if (i < length - 2) {
				final char high = (char) ((char) (value & 0xf) << 12);
				++i;
				final char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
				++i;
				final char combined = (char) (middle | (char) (bytes[i] & 0x3f));
				chars[count++] = combined;
			}
		}
		// The array was sized for one char per byte, so only the first count chars are used.
		return new String(chars, 0, count);
	}

	private static String decrypt(final int id, final long key) {
		try {
			// The slot index is the id mixed with the low 15 bits of the key and a fixed constant;
			// it must land in 0 or 1, the length of both tables.
			final int index = id ^ (int) (key & 0x7fffL) ^ 0x42fe;
			if (decryptedStrings[index] == null) {
				Object[] cached;
				try {
					// Cipher objects carry init state, so each thread gets its own triple of
					// cipher, factory and IV, looked up by thread id.
					final Long threadId = Thread.currentThread().getId();
					cached = (Object[]) cipherCache.get(threadId);
					if (cached == null) {
						cached = new Object[3];
						cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cached[1] = SecretKeyFactory.getInstance("DES");
						cached[2] = new IvParameterSpec(new byte[8]);
						cipherCache.put(threadId, cached);
					}
				} catch (final Exception exception) {
					throw new RuntimeException("", exception);
				}
				final byte[] keyBytes = new byte[8];
				// Same most-significant-first byte split as in the static block, here applied to
				// the caller's key.
				keyBytes[0] = (byte) (int) (key >>> 56);
				int keyIndex = 1;
				while (keyIndex < 8) {
					keyBytes[keyIndex] = (byte) (int) (key << keyIndex * 8 >>> 56);
					++keyIndex;
				}
				final DESKeySpec spec = new DESKeySpec(keyBytes);
				final SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
				((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
				final byte[] encrypted = encryptedStrings[index].getBytes("ISO-8859-1");
				// The result is stored before returning, so later calls for the same slot skip the
				// cipher.
				decryptedStrings[index] = decodeChars(((Cipher) cached[0]).doFinal(encrypted));
			}
			return decryptedStrings[index];
		} catch (final Throwable thrown) {
			throw throwErr(thrown);
		}
	}

	// first call decrypts, then the call site is rebound to a constant
	private static Object resolve(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final Object[] arguments) {
		final String value = decrypt(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
		// Rebinding the site to a constant that ignores its int and long arguments makes later
		// calls return the cached text directly.
		site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
		return value;
	}

	private static CallSite bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		final MutableCallSite site = new MutableCallSite(type);
		try {
			// asCollector packs the site's (int, long) arguments into an Object array for resolve,
			// and the cast adapts its Object result to the site's String return type.
			site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle()
					.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
			return site;
		} catch (final Exception exception) {
			throw new RuntimeException("" + " : " + name + " : " + type.toString(), exception);
		}
	}

	/**
	 * Declaring T lets a checked throwable leave without a throws clause, and the RuntimeException
	 * return type lets callers write throw throwErr(...).
	 */
	private static <T extends Throwable> RuntimeException throwErr(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String keybindNullMessage(final int id, final long key) {
		// Cells 0 and 2 hold the two message call sites, and cells 1 and 3 hold the bootstrap and
		// resolver handles.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (final LinkageError error) {
				// A link failure is recorded in the cell, so every later call rethrows the same
				// error instead of relinking.
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long)String shape that siteType describes.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(KeybindBuilder.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		// Throws the stored LinkageError if the lookup failed.
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType siteType() {
		final Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String missingKeybindMessage(final int id, final long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (final LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (final Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle resolverHandle() {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, MethodHandles.lookup().findStatic(KeybindBuilder.class, "", resolverType()), null);
			} catch (final ReflectiveOperationException error) {
				linked = Linkage.keep(3, null, Linkage.failure(error));
			} catch (final LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType resolverType() {
		final Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static final class Linkage {
		/**
		 * One slot per lazily linked value; a slot stays null until keep first fills it.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet keeps only the first result, and reading the cell back makes racing
			// threads use that same result.
			Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
			return Linkage.cells.get(cell);
		}

		Object get() {
			// A failed link is replayed on every access rather than retried.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the expected MethodType, so the bootstrap must return a site
				// whose target has exactly that type.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (final Error error) {
				// Errors pass through unchanged, while any other throwable is wrapped as
				// BootstrapMethodError.
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				// Requires a Lookup as the first parameter and at least two parameters, then
				// passes the bootstrap result through identity on the class in arguments[2], which
				// casts it to that type.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (final Error error) {
				throw error;
			} catch (final Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(final ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			// The checks run in order, so a later match replaces the generic
			// IncompatibleClassChangeError picked earlier.
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// Keeps the deepest known cause: the exception's own cause if present, otherwise the
			// exception itself.
			error.initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);
			return error;
		}

		/**
		 * Same unchecked rethrow as throwErr, used for failures thrown by the linked call sites.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}

/*
 * Builds a configuration section whose enabled flag and three long settings are read using strings
 * and longs kept as DES-encrypted tables and recovered at run time. The static initializer
 * decrypts the packed string table into decodedStrings and the packed long table into longKeys.
 * Each stringSiteN or longSiteN method links a MutableCallSite on first use through CallLinkage;
 * its target calls bootstrapString or bootstrapLong, which decrypt one slot with a per-call key,
 * cache it and rebind the site to a constant. The constructor derives those per-call keys from
 * seed and its three numeric arguments.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.ConfigSection;
import it.jalvedex.lpx.api.LPXPlugin;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedSettings extends ConfigSection {

	/**
	 * Set in the static initializer from string slot access through stringSite0, after
	 * decodedStrings and decodedCache exist.
	 */
	private static final String label;

	/**
	 * Filled once in the constructor; the four getters return these values unchanged.
	 */
	private final boolean enabled;
	private final long limitValue;
	private final long countValue;
	private final long ratioValue;

	/**
	 * XORed into every key: with a constant for classKey, and with the packed constructor
	 * arguments for mixedKey.
	 */
	static final private long seed = 132629487235294l;

	/**
	 * Per-slot ciphertext, still encrypted under each call site's own key; decodedCache holds the
	 * plaintext for the same slot once decryptString has run.
	 */
	private static final String[] decodedStrings;
	private static final String[] decodedCache;
	/**
	 * Maps a thread id to {Cipher, SecretKeyFactory, IvParameterSpec} so each thread reuses its
	 * own Cipher; it is a plain HashMap with no locking.
	 */
	private static final Map cipherByThread;
	/**
	 * Three longs from the packed long table; longCache holds each slot's decoded value once
	 * decryptLong has run.
	 */
	private static final long[] longKeys;
	private static final Long[] longCache;
	/**
	 * Same per-thread layout as cipherByThread, but for the DES/CBC/NoPadding cipher used by
	 * decryptLong.
	 */
	private static final Map noPadCipherByThread;

	// Decrypts the packed string table, then the packed long table
	static {
		try {
			cipherByThread = new HashMap<>(13);
			// Both tables are decrypted with this class key under a zero IV.
			long classKey = seed ^ 0x5b78de4eca36l;
			Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			// Splits the key big-endian into eight bytes, most significant first:
			// 0x0102030405060708 gives bytes 01, 02, …, 08.
			keyBytes[0] = (byte) (int) (classKey >>> 56);
			for (int shift = 1; shift < 8; shift++) {
				keyBytes[shift] = (byte) (int) (classKey << shift * 8 >>> 56);
			}
			stringCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			String[] localArray = new String[6];
			int count = 0;
			String packed = "";
			int length = "".length();
			// The first chunk has a fixed length of 16 chars; every later chunk is preceded by one
			// char that gives its length.
			char chunkLength = '\u0010';
			int offset = -1;
			// Two packed strings are read in turn: stage -1 (the default branch) walks the first,
			// stage 0 walks the second, and each decrypted chunk fills the next of the six slots.
			outer: while (true) {
				offset++;
				String chunk = packed.substring(offset, offset + chunkLength);
				int stage = -1;
				while (true) {
					// doFinal resets the cipher, so each chunk is decrypted on its own; ISO-8859-1
					// turns every char 0–255 back into exactly one byte.
					String decrypted = EncryptedSettings.decodeBytes(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
					switch (stage) {
					case 0: {
						localArray[count++] = decrypted;
						// Moves past the chunk; if data remains, the char there is the next
						// chunk's length, and the code after the switch steps over it.
						if ((offset += chunkLength) < length) {
							chunkLength = packed.charAt(offset);
							break;
						}
						// Publishes the tables only after the second packed string is consumed;
						// label must come after this because stringSite0 reads both arrays.
						decodedStrings = localArray;
						decodedCache = new String[6];
						label = EncryptedSettings.stringSite0(2370, 0x520e5a4b96de521cl ^ classKey);
						noPadCipherByThread = new HashMap<>(13);
						// NoPadding fits because every long entry is exactly one 8-byte DES block.
						Cipher longCipher = Cipher.getInstance("DES/CBC/NoPadding");
						SecretKeyFactory longKeyFactory = SecretKeyFactory.getInstance("DES");
						byte[] longKeyBytes = new byte[8];
						longKeyBytes[0] = (byte) (int) (classKey >>> 56);
						for (int shift = 1; shift < 8; shift++) {
							longKeyBytes[shift] = (byte) (int) (classKey << shift * 8 >>> 56);
						}
						longCipher.init(Cipher.DECRYPT_MODE, longKeyFactory.generateSecret(new DESKeySpec(longKeyBytes)),
								new IvParameterSpec(new byte[8]));
						long[] localArray1 = new long[3];
						int longCount = 0;
						String packedLongs = "";
						int longLength = "".length();
						int position = 0;
						// Walks the packed long table in steps of 8 chars, one long per step.
						do {
							int start = position;
							position += 8;
							byte[] localArray3 = packedLongs.substring(start, position).getBytes("ISO-8859-1");
							int slot = longCount++;
							long packedValue = (localArray3[0] & 0xffl) << 56 | (localArray3[1] & 0xffl) << 48 | (localArray3[2] & 0xffl) << 40 | (localArray3[3] & 0xffl) << 32 | (localArray3[4] & 0xffl) << 24 | (localArray3[5] & 0xffl) << 16 | (localArray3[6] & 0xffl) << 8 | localArray3[7] & 0xffl;
							byte[] localArray2 = longCipher.doFinal(new byte[]{});
							// Reassembles the first eight decrypted bytes, big-endian, into this
							// slot's long.
							localArray1[slot] = (localArray2[0] & 0xffl) << 56 | (localArray2[1] & 0xffl) << 48 | (localArray2[2] & 0xffl) << 40 | (localArray2[3] & 0xffl) << 32 | (localArray2[4] & 0xffl) << 24 | (localArray2[5] & 0xffl) << 16 | (localArray2[6] & 0xffl) << 8 | localArray2[7] & 0xffl;
						} while (position < longLength);
						longKeys = localArray1;
						longCache = new Long[3];
						// Leaves both loops once the long table is built.
						break outer;
					}
					default:
						localArray[count++] = decrypted;
						if ((offset += chunkLength) < length) {
							chunkLength = packed.charAt(offset);
							continue outer;
						}
						// The first packed string is exhausted: this switches to the second one,
						// whose first chunk is ' ' (32) chars long.
						packed = "";
						length = "".length();
						chunkLength = ' ';
						offset = -1;
						// Leaves only the switch; the lines below read the next chunk and set
						// stage 0 so the second string's chunks go through case 0.
						break;
					}
					offset++;
					chunk = packed.substring(offset, offset + chunkLength);
					stage = 0;
				}
			}
		} catch (Throwable thrown) {
			// rethrow passes the throwable on unwrapped, so a failure here surfaces as
			// ExceptionInInitializerError.
			throw EncryptedSettings.rethrow(thrown);
		}
	}


	public EncryptedSettings(short s1, LPXPlugin lpxInstance, String name, short s2, EncryptedStringHolder messageHolder, int s3) {
		// The same key packing as mixedKey is written inline because the super call must come
		// first; the section name gets a decrypted suffix.
		super(lpxInstance, name + (String) EncryptedSettings.stringSite1(13280, seed ^ 0xcdbaec9b831475dl ^ ((long) s1 << 48 | (long) s2 << 48 >>> 16 | (long) s3 << 32 >>> 32)), messageHolder);

		// s1 fills bits 48–63, s2 bits 32–47 and s3 the low 32 bits: s1=1, s2=2, s3=3 gives
		// 0x0001000200000003 before XOR with seed.
		long mixedKey = seed ^ ((long) s1 << 48 | (long) s2 << 48 >>> 16 | (long) s3 << 32 >>> 32);
		String sessionKey = AccessFilter.getSessionKey();
		try {
			// Each inherited reader gets a two-element array: a string from a string site, then
			// either true or a long from a long site.
			this.enabled = isEnabledFlag(new Object[]{EncryptedSettings.stringSite2(25607, mixedKey ^ 0x2f4007f354b490b9l), true});
			this.limitValue = decryptEntryValue(new Object[]{EncryptedSettings.stringSite3(26006, mixedKey ^ 0x7bece3652f48912al), EncryptedSettings.longSite4(8662, mixedKey ^ 0x48c0f4e00b1021e7l)});
			this.countValue = decryptEntryValue(new Object[]{EncryptedSettings.stringSite5(547, mixedKey ^ 0x58c558f8cc97f699l), EncryptedSettings.longSite6(9205, mixedKey ^ 0x389e33d76b1ba3c6l)});
			this.ratioValue = decryptEntryValue(new Object[]{EncryptedSettings.stringSite7(11091, mixedKey ^ 0x77b86ec27deb5fecl), EncryptedSettings.longSite8(1339, mixedKey ^ 0x29fb29027d1b050bl)});

			// When PacketWrapper.TY() returns null, the session key held by AccessFilter is set to
			// an empty string.
			if (PacketWrapper.TY() == null) {
				AccessFilter.setSessionKey("");
			}
		} catch (RuntimeException localRuntimeException) {
			// unwrapRuntime returns its argument, so the exception is rethrown unchanged.
			throw EncryptedSettings.unwrapRuntime(localRuntimeException);
		}
	}

	/**
	 * The argument array is ignored here and in the other three getters.
	 */
	public boolean isEnabled(Object[] args) {
		return this.enabled;
	}

	public long getMaxStallMillis(Object[] args) {
		return this.limitValue;
	}

	public long getReportCooldown(Object[] args) {
		return this.countValue;
	}

	public long getCheckInterval(Object[] args) {
		return this.ratioValue;
	}

	private static RuntimeException unwrapRuntime(RuntimeException localRuntimeException){
		return localRuntimeException;
	}

	// Decodes modified UTF-8 style bytes into a string
	static private String decodeBytes(byte[] bytes) {
		int idx = 0;
		int length;
		// One output char per input byte is the most possible, so the array never overflows; only
		// the first idx chars are returned.
		char[] chars = new char[length = bytes.length];
		for (int readIdx = 0; readIdx < length; readIdx++) {
			int value;
			if ((value = 0xff & bytes[readIdx]) < 192) {
				chars[idx++] = (char) value;
			} else if (value < 224) {
				char high = (char) ((char) (value & 0x1f) << 6);
				readIdx++;
				chars[idx++] = (char) (high | (char) (bytes[readIdx] & 0x3f));
			} else if (readIdx < length - 2) {
				char high = (char) ((char) (value & 0xf) << 12);
				readIdx++;
				char mid = (char) (high | (char) (bytes[readIdx] & 0x3f) << 6);
				readIdx++;
				chars[idx++] = (char) (mid | (char) (bytes[readIdx] & 0x3f));
			}
		}
		return new String(chars, 0, idx);
	}


	// Decrypts and caches the string stored at the slot derived from code and key
	static private String decryptString(int code, long key) {
		try {
			// The slot is code XOR the low 15 bits of key XOR 0x21b3, and it must fall in 0–5. For
			// example, code 0x21b1 with low key bits 0 gives 1^3 = 2, so slot 2.
			int i2 = code ^ (int) (key & 0x7fffl) ^ 0x21b3;
			// The check is unsynchronized; two threads may both decrypt a slot, but they store the
			// same text.
			if (decodedCache[i2] == null) {
				Object[] cipherParts;
				try {
					Long threadId = Thread.currentThread().getId();
					cipherParts = (Object[]) cipherByThread.get(threadId);
					if (cipherParts == null) {
						cipherParts = new Object[3];
						cipherParts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cipherParts[1] = SecretKeyFactory.getInstance("DES");
						cipherParts[2] = new IvParameterSpec(new byte[8]);
						cipherByThread.put(threadId, cipherParts);
					}
				} catch (Exception e) {
					throw new RuntimeException("", e);
				}
				// Splits the full 64-bit key big-endian into the 8-byte DES key, as in the static
				// initializer.
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (int) (key >>> 56);
				for (int shift = 1; shift < 8; shift++) {
					keyBytes[shift] = (byte) (int) (key << shift * 8 >>> 56);
				}
				DESKeySpec spec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
				Cipher cipher = (Cipher) cipherParts[0];
				// The cipher is re-initialized on every miss because each slot has its own key.
				cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
				byte[] result = decodedStrings[i2].getBytes("ISO-8859-1");
				byte[] decrypted = cipher.doFinal(result);
				decodedCache[i2] = decodeBytes(decrypted);
			}
			return decodedCache[i2];
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	static private Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
		// The arguments are the boxed int code and long key passed through the call site.
		String decrypted = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
		// Rebinds the site to a constant that ignores its (int, long) arguments, so later calls
		// through it skip decryption.
		callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, decrypted), 0, Integer.TYPE, Long.TYPE));
		return decrypted;
	}

	static private CallSite linkString(MethodHandles.Lookup lookup, String name, MethodType methodType) {
		// The initial target gathers (int, long) into an Object[] and calls bootstrapString with
		// lookup, site and name already bound; explicitCastArguments converts the Object result to
		// the site's String type.
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			MethodHandle collector = bootstrapStringHandle().asCollector(Object[].class, methodType.parameterCount());
			MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, callSite, name);
			callSite.setTarget(MethodHandles.explicitCastArguments(bound, methodType));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append("").append(name)
					.append("").append(methodType.toString()).toString(), e);
		}
	}

	// Decrypts and caches the long stored at the slot derived from code and key
	static private long decryptLong(int code, long key) {
		// Same slot derivation as decryptString, but XORed with 0x553c and kept within 0–2.
		int i2 = code ^ (int) (key & 0x7fffl) ^ 0x553c;
		if (longCache[i2] == null) {
			byte[] keyBytes = {};
			long value = longKeys[i2];
			byte[] emptyInput = {};
			// Per-thread cipher parts are created once per thread, as in decryptString.
			Long threadId = Thread.currentThread().getId();
			Object[] cipherParts = (Object[]) noPadCipherByThread.get(threadId);
			byte[] result;
			try {
				if (cipherParts == null) {
					cipherParts = new Object[3];
					cipherParts[0] = Cipher.getInstance("DES/CBC/NoPadding");
					cipherParts[1] = SecretKeyFactory.getInstance("DES");
					cipherParts[2] = new IvParameterSpec(new byte[8]);
					noPadCipherByThread.put(threadId, cipherParts);
				}
				DESKeySpec spec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) cipherParts[1]).generateSecret(spec);
				Cipher cipher = (Cipher) cipherParts[0];
				cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cipherParts[2]);
				result = cipher.doFinal(emptyInput);
			} catch (Exception e) {
				throw new RuntimeException("", e);
			}
			// Packs the first eight output bytes big-endian into the long, which is then cached
			// per slot.
			long decoded = (result[0] & 0xffl) << 56 | (result[1] & 0xffl) << 48 | (result[2] & 0xffl) << 40 | (result[3] & 0xffl) << 32 | (result[4] & 0xffl) << 24 | (result[5] & 0xffl) << 16 | (result[6] & 0xffl) << 8 | result[7] & 0xffl;
			longCache[i2] = decoded;
		}
		return longCache[i2];
	}

	static private long bootstrapLong(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
		long value = decryptLong(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
		// Rebinds the site to a constant long that ignores its (int, long) arguments, so later
		// calls skip decryptLong.
		callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Long.TYPE, Long.valueOf(value)), 0, Integer.TYPE, Long.TYPE));
		return value;
	}

	static private CallSite linkLong(MethodHandles.Lookup lookup, String name, MethodType methodType) {
		MutableCallSite callSite = new MutableCallSite(methodType);
		try {
			// Built like linkString's site, with bootstrapLong behind it and a long return type.
			MethodHandle collector = bootstrapLongHandle().asCollector(Object[].class, methodType.parameterCount());
			MethodHandle bound = MethodHandles.insertArguments(collector, 0, lookup, callSite, name);
			callSite.setTarget(MethodHandles.explicitCastArguments(bound, methodType));
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append("").append(name)
					.append("").append(methodType.toString()).toString(), e);
		}
	}

	/**
	 * The generic cast is erased, so any throwable, checked or not, leaves unwrapped; the
	 * RuntimeException return type only lets callers write throw rethrow(...).
	 */
	static private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String stringSite0(int n, long k) {
		// Cell 0 holds this site. The first caller links it through linkString, and a LinkageError
		// is stored so that every later call rethrows that same error.
		AtomicReferenceArray<CallLinkage> space = CallLinkage.cells;
		CallLinkage cell = space.get(0);
		if (cell == null) {
			try {
				cell = CallLinkage.keep(0, CallLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSignature()), null);
			} catch (LinkageError err) {
				cell = CallLinkage.keep(0, null, err);
			}
		}
		MethodHandle lnk;
		CallSite cs = (CallSite) cell.get();
		lnk = cs.getTarget();
		try {
			// invokeExact needs the exact (int, long)String type, which stringSignature supplies
			// when the site is linked.
			String decrypted = (String) lnk.invokeExact(n, k);
			return decrypted;
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	static private MethodHandle linkStringHandle() {
		// Cell 1 caches the handle to the static link method found with linkSignature; reflective
		// failures are stored as LinkageErrors via failure.
		AtomicReferenceArray<CallLinkage> slots = CallLinkage.cells;
		CallLinkage ent = slots.get(1);
		if (ent == null) {
			try {
				ent = CallLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedSettings.class, "", linkSignature()), null);
			} catch (ReflectiveOperationException re) {
				ent = CallLinkage.keep(1, null, CallLinkage.failure(re));
			} catch (LinkageError le) {
				ent = CallLinkage.keep(1, null, le);
			}
		}
		return (MethodHandle) ent.get();
	}

	static private MethodType linkSignature() {
		Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, types);
	}

	static private MethodType stringSignature() {
		Class<?>[] types = new Class<?>[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, types);
	}

	private static String stringSite1(int n, long k) {
		// Same pattern as stringSite0, using cell 2.
		AtomicReferenceArray<CallLinkage> table = CallLinkage.cells;
		CallLinkage lnkg = table.get(2);
		if (lnkg == null) {
			try {
				lnkg = CallLinkage.keep(2, CallLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSignature()), null);
			} catch (LinkageError err) {
				lnkg = CallLinkage.keep(2, null, err);
			}
		}
		MethodHandle lnk;
		CallSite cs = (CallSite) lnkg.get();
		lnk = cs.getTarget();
		try {
			String decrypted = (String) lnk.invokeExact(n, k);
			return decrypted;
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	private static String stringSite2(int n, long k) {
		// Same pattern, cell 3.
		AtomicReferenceArray<CallLinkage> table = CallLinkage.cells;
		CallLinkage lnkg = table.get(3);
		if (lnkg == null) {
			try {
				lnkg = CallLinkage.keep(3, CallLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSignature()), null);
			} catch (LinkageError err) {
				lnkg = CallLinkage.keep(3, null, err);
			}
		}
		MethodHandle lnk;
		CallSite cs = (CallSite) lnkg.get();
		lnk = cs.getTarget();
		try {
			String decrypted = (String) lnk.invokeExact(n, k);
			return decrypted;
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	private static String stringSite3(int n, long k) {
		// Same pattern, cell 4.
		AtomicReferenceArray<CallLinkage> table = CallLinkage.cells;
		CallLinkage lnkg = table.get(4);
		if (lnkg == null) {
			try {
				lnkg = CallLinkage.keep(4, CallLinkage.site(linkStringHandle(), MethodHandles.lookup(), "", stringSignature()), null);
			} catch (LinkageError err) {
				lnkg = CallLinkage.keep(4, null, err);
			}
		}
		MethodHandle lnk;
		CallSite cs = (CallSite) lnkg.get();
		lnk = cs.getTarget();
		try {
			String decrypted = (String) lnk.invokeExact(n, k);
			return decrypted;
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	private static long longSite4(int n, long k) {
		// Cell 5. Same pattern as the string sites, but linked through linkLong with a (int,
		// long)long type.
		AtomicReferenceArray<CallLinkage> slots = CallLinkage.cells;
		CallLinkage stored = slots.get(5);
		if (stored == null) {
			try {
				stored = CallLinkage.keep(5, CallLinkage.site(linkLongHandle(), MethodHandles.lookup(), "", longSignature()), null);
			} catch (LinkageError linkErr) {
				stored = CallLinkage.keep(5, null, linkErr);
			}
		}
		MethodHandle lnk;
		CallSite cs = (CallSite) stored.get();
		lnk = cs.getTarget();
		try {
			long value = (long) lnk.invokeExact(n, k);
			return value;
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	static private MethodHandle linkLongHandle() {
		// Cell 6 caches the handle used to link long sites.
		AtomicReferenceArray<CallLinkage> slots = CallLinkage.cells;
		CallLinkage slot = slots.get(6);
		if (slot == null) {
			try {
				slot = CallLinkage.keep(6, MethodHandles.lookup().findStatic(EncryptedSettings.class, "", linkSignature()), null);
			} catch (ReflectiveOperationException e) {
				slot = CallLinkage.keep(6, null, CallLinkage.failure(e));
			} catch (LinkageError e) {
				slot = CallLinkage.keep(6, null, e);
			}
		}
		return (MethodHandle) slot.get();
	}

	static private MethodType longSignature() {
		Class<?>[] types = new Class<?>[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(Long.TYPE, types);
	}

	private static String stringSite5(int n, long k) {
		// Cell 7, string site.
		AtomicReferenceArray<CallLinkage> space = CallLinkage.cells;
		CallLinkage entry = space.get(7);
		if (entry == null) {
			try {
				MethodHandle base = linkStringHandle();
				entry = CallLinkage.keep(7, CallLinkage.site(base, MethodHandles.lookup(), "", stringSignature()), null);
			} catch (LinkageError err) {
				entry = CallLinkage.keep(7, null, err);
			}
		}
		MethodHandle lnk;
		CallSite cs = (CallSite) entry.get();
		lnk = cs.getTarget();
		try {
			String decrypted = (String) lnk.invokeExact(n, k);
			return decrypted;
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	private static long longSite6(int n, long k) {
		// Cell 8, long site.
		AtomicReferenceArray<CallLinkage> store = CallLinkage.cells;
		CallLinkage entry = store.get(8);
		if (entry == null) {
			try {
				MethodHandle base = linkLongHandle();
				entry = CallLinkage.keep(8, CallLinkage.site(base, MethodHandles.lookup(), "", longSignature()), null);
			} catch (LinkageError e) {
				entry = CallLinkage.keep(8, null, e);
			}
		}
		MethodHandle lnk;
		CallSite cs = (CallSite) entry.get();
		lnk = cs.getTarget();
		try {
			long decrypted = (long) lnk.invokeExact(n, k);
			return decrypted;
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	private static String stringSite7(int n, long k) {
		// Cell 9, string site.
		AtomicReferenceArray<CallLinkage> rt = CallLinkage.cells;
		CallLinkage che = rt.get(9);
		if (che == null) {
			try {
				MethodHandle base = linkStringHandle();
				che = CallLinkage.keep(9, CallLinkage.site(base, MethodHandles.lookup(), "", stringSignature()), null);
			} catch (LinkageError ex) {
				che = CallLinkage.keep(9, null, ex);
			}
		}
		MethodHandle lhs;
		CallSite cs = (CallSite) che.get();
		lhs = cs.getTarget();
		try {
			String decrypted = (String) lhs.invokeExact(n, k);
			return decrypted;
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	private static long longSite8(int n, long k) {
		// Cell 10, long site.
		AtomicReferenceArray<CallLinkage> clRegistry = CallLinkage.cells;
		CallLinkage linked = clRegistry.get(10);
		if (linked == null) {
			try {
				MethodHandle base = linkLongHandle();
				linked = CallLinkage.keep(10, CallLinkage.site(base, MethodHandles.lookup(), "", longSignature()), null);
			} catch (LinkageError ex) {
				linked = CallLinkage.keep(10, null, ex);
			}
		}
		MethodHandle lnk;
		CallSite cs = (CallSite) linked.get();
		lnk = cs.getTarget();
		try {
			long decrypted = (long) lnk.invokeExact(n, k);
			return decrypted;
		} catch (Throwable ex) {
			throw CallLinkage.pass(ex);
		}
	}

	static private MethodHandle bootstrapStringHandle() {
		// Cell 11 caches the handle, with bootstrapStringSignature, that linkString wraps.
		AtomicReferenceArray<CallLinkage> cache = CallLinkage.cells;
		CallLinkage ent = cache.get(11);
		if (ent == null) {
			try {
				ent = CallLinkage.keep(11, MethodHandles.lookup().findStatic(EncryptedSettings.class, "", bootstrapStringSignature()), null);
			} catch (ReflectiveOperationException re) {
				ent = CallLinkage.keep(11, null, CallLinkage.failure(re));
			} catch (LinkageError le) {
				ent = CallLinkage.keep(11, null, le);
			}
		}
		return (MethodHandle) ent.get();
	}

	static private MethodType bootstrapStringSignature() {
		Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
		return MethodType.methodType(Object.class, types);
	}

	static private MethodHandle bootstrapLongHandle() {
		// Cell 12 caches the long counterpart used by linkLong.
		AtomicReferenceArray<CallLinkage> table = CallLinkage.cells;
		CallLinkage linked = table.get(12);
		if (linked == null) {
			try {
				linked = CallLinkage.keep(12, MethodHandles.lookup().findStatic(EncryptedSettings.class, "", bootstrapLongSignature()), null);
			} catch (ReflectiveOperationException re) {
				linked = CallLinkage.keep(12, null, CallLinkage.failure(re));
			} catch (LinkageError le) {
				linked = CallLinkage.keep(12, null, le);
			}
		}
		return (MethodHandle) linked.get();
	}

	static private MethodType bootstrapLongSignature() {
		Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
		return MethodType.methodType(Long.TYPE, types);
	}

	// Lazily linked call sites and handles, one cell per slot
	private static final class CallLinkage {

		/**
		 * Thirteen cells, indices 0–12; every index is claimed by exactly one method of the
		 * enclosing class.
		 */
		static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(13);
		final Object value;
		final LinkageError error;

		CallLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet writes only into an empty cell and then returns whatever the cell holds,
		 * so racing first callers all get the same entry, and a stored error stays for good.
		 */
		static CallLinkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallLinkage(value, error));
			return cells.get(index);
		}

		/**
		 * A stored LinkageError is thrown on every access instead of returning a value.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments are (lookup, name, type), so arguments[2] is the type that the new site's
		 * target must match exactly. Errors pass through, and anything else is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object symbol = bootstrap.invokeWithArguments(arguments);
				if (!(symbol instanceof CallSite)) {
					throw new ClassCastException();
				}
				CallSite site = (CallSite) symbol;
				if (!site.getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return symbol;
			} catch (Error error) {
				throw error;
			} catch (Throwable ex) {
				throw new BootstrapMethodError(ex);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... constants) {
			try {
				MethodType sig = bootstrap.type();
				// Requires a bootstrap with at least two parameters and Lookup first; the identity
				// handle on constants[2] casts the produced value to that class.
				if (sig.parameterCount() < 2 || sig.parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				MethodHandle id = MethodHandles.identity((Class<?>) constants[2]);
				Object produced = bootstrap.invokeWithArguments(constants);
				return id.invoke(produced);
			} catch (Error error) {
				throw error;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * A LinkageError cause is returned as-is. Otherwise the result defaults to
		 * IncompatibleClassChangeError, and the instanceof checks below replace it with the
		 * matching error; its cause is the original cause, or the exception itself if there is
		 * none.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				err = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(thrown.getMessage());
			}
			err.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return err;
		}

		/**
		 * Same unchecked rethrow as rethrow in the enclosing class.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}

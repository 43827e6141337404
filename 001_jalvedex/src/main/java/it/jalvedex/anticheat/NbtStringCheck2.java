/*
 * Screens the strings of one NBT string list, found at a run-time-resolved name inside a decoded
 * NBT compound, against an allowed character set made of one half-open range plus six single
 * values. checkNbt walks the list and sends each string with a character outside that set to
 * handleViolation. A true answer denies the event; otherwise, if the option read by loadOptions is
 * on, the bad characters are stripped in place and the event is reported as changed. The config
 * name, list name, flag labels and every bound of the character set come from stringSiteN and
 * intSiteN. These link call sites once, cache them in CallSiteLinker cells, and draw on
 * DES-decrypted tables filled by the static initializer and cached per index. Keys travel between
 * methods in Object[] params and are XORed with the seed and a per-call constant at each hop.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.NBTDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBT;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;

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

import org.bukkit.configuration.file.FileConfiguration;

/**
 * One instance per player; the player and options go straight to AbstractCheck, and this class
 * only adds option loading and the NBT string check.
 */
public class NbtStringCheck2 extends AbstractCheck<NBTDecodeEvent> {
	
	/**
	 * Set only by loadOptions; when true, checkNbt strips bad characters from a flagged entry that
	 * handleViolation did not deny.
	 */
	private boolean checkEnabled;
	
	/**
	 * XORed into the key at the entry of loadOptions, checkNbt, filterChars, isAllowedChar,
	 * allCharsAllowed and the static block, so every derived key and table index depends on it.
	 */
	private static final long seed = 131658169559434L;

	/**
	 * Output of the static block's first decryption pass, one byte per char; decryptString
	 * decrypts an entry a second time with a key taken from its caller's long.
	 */
	private static final String[] strings;

	/**
	 * Plaintext cache indexed like strings; a non-null slot is returned without touching any
	 * cipher.
	 */
	private static final String[] decryptedStrings = new String[5];
	/**
	 * Maps a thread id to that thread's Cipher, key factory and zero IV, because a Cipher holds
	 * state between init and doFinal and so cannot serve two threads at once.
	 */
	private static final Map cipherStates = new HashMap(13);

    /**
     * Turns a caller id and long into a table index, decrypts that entry on first use with a key
     * built from the same long, and caches the plaintext.
     */
    private static String decryptString(int id, long thisRef) {
    	try {
    		// Only the low 15 bits of thisRef take part, and the result must land in 0..4 or the
    		// array access throws ArrayIndexOutOfBoundsException.
    		id = (id ^ (int) (thisRef & 32767) ^ 21795);
    		if (decryptedStrings[id] == null) {
    			Object[] cipherData;
    			try {
    				Long threadId = Thread.currentThread().getId();
    				cipherData = (Object[]) cipherStates.get(threadId);
    				if (cipherData == null) {
    					cipherData = new Object[] { 
    						javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding"), 
    						javax.crypto.SecretKeyFactory.getInstance("DES"), 
    						new javax.crypto.spec.IvParameterSpec(new byte[8])
    					};
    					cipherStates.put(threadId, cipherData);
    				}
    			} catch (final Exception e) {
    				// Lookup failures for the algorithm are wrapped here; the outer catch rethrows
    				// the wrapper unchanged.
    				throw new RuntimeException("", e);
    			}
    			// The key is thisRef in big-endian order; for 0x0102030405060708, key[0] is 0x01
    			// and key[3] is (thisRef << 24) >>> 56 = 0x04.
    			byte[] key = new byte[8];
    			key[0] = (byte) (thisRef >>> 56);
    			for (int i = 1; i < 8; i++) {
    				key[i] = (byte) (thisRef << i * 8 >>> 56);
    			}
    			javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(key);
    			java.security.Key realKey = ((javax.crypto.SecretKeyFactory) cipherData[1]).generateSecret(keySpec);
    			((javax.crypto.Cipher) cipherData[0]).init(javax.crypto.Cipher.DECRYPT_MODE, realKey, (IvParameterSpec) cipherData[2]);
    			// ISO-8859-1 maps chars 0 to 255 to single bytes, so each stored char carries one
    			// raw ciphertext byte.
    			byte[] bytes = strings[id].getBytes("ISO-8859-1");
    			// doFinal strips the PKCS5 padding before the bytes are decoded into text.
    			decryptedStrings[id] = decodeModifiedUtf8(((javax.crypto.Cipher) cipherData[0]).doFinal(bytes));
    		}
    		return decryptedStrings[id];
    	} catch (Throwable thrown) {
    		// Rethrows checked exceptions as they are, without declaring them.
    		throw sneakyThrow(thrown);
    	}
    }

    // Lenient modified UTF-8 decoding; a lead byte of 0xE0 or above too close to the end is skipped.
    private static String decodeModifiedUtf8(byte[] bytes) {
    	int length = bytes.length;
    	// Each output char uses up at least one input byte, so the input length bounds the output.
    	char[] chars = new char[length];
    	int countChar = 0;
    	for (int count = 0; count < length; count++) {
    		int c = 0xff & bytes[count];
    		// Bytes below 0xC0 are copied as-is, including stray continuation bytes 0x80 to 0xBF.
    		if (c < 192) {
    			chars[countChar++] = (char) c;
    		} else if (c < 224) {
    			char high = (char) ((char) (c & 0x1f) << 6);
    			count++;
    			chars[countChar++] = (char) (high | (char) (bytes[count] & 0x3f));
    		} else if (count < length - 2) {
    			char high = (char) ((char) (c & 0xf) << 12);
    			count++;
    			char mid = (char) (high | (char) (bytes[count] & 0x3f) << 6);
    			count++;
    			chars[countChar++] = (char) (mid | (char) (bytes[count] & 0x3f));
    		}
    	}
    	// Only the filled prefix becomes the string.
    	return new String(chars, 0, countChar);
    }

	/**
	 * Eight longs filled by the static block; decryptInt indexes them.
	 */
	private static final long[] keys;

    /**
     * Maps its id to a table index in the same way as decryptString but with its own constant,
     * fills the cache slot on first use through a per-thread DES/NoPadding cipher, and returns the
     * cached int.
     */
    private static int decryptInt(int num, long thisRef) {
    	// Only the low 15 bits of thisRef count, and the index must land in 0..7 to fit the
    	// caches.
    	num = (num ^ (int) (thisRef & 32767) ^ 8924);
    	// Integer rather than int slots, so a decoded 0 still counts as filled.
    	if (decryptedInts[num] == null) {
    		byte[] key = {};
    		long l = keys[num];
    		byte[] decoded = {};
    		Long threadId = Thread.currentThread().getId();
    		// Kept apart from cipherStates because this cipher runs without padding.
    		Object[] cipherData = (Object[]) intCipherStates.get(threadId);
    		try {
    			if (cipherData == null) {
    				cipherData = new Object[] { 
    					javax.crypto.Cipher.getInstance("DES/CBC/NoPadding"), 
    					javax.crypto.SecretKeyFactory.getInstance("DES"), 
    					new javax.crypto.spec.IvParameterSpec(new byte[8])
    				};
    				intCipherStates.put(threadId, cipherData);
    			}
    			javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(key);
    			java.security.Key realKey = ((javax.crypto.SecretKeyFactory) cipherData[1]).generateSecret(keySpec);
    			((javax.crypto.Cipher) cipherData[0]).init(javax.crypto.Cipher.DECRYPT_MODE, realKey, (IvParameterSpec) cipherData[2]);
    			decoded = ((javax.crypto.Cipher) cipherData[0]).doFinal(decoded);
    		} catch (final Exception e) {
    			throw new RuntimeException("", e);
    		}
    		// Bytes 4 to 7 form a big-endian int: 00 00 01 2C gives 300.
    		int intVal = ((decoded[4] & 0xff) << 24) | ((decoded[5] & 0xff) << 16) | ((decoded[6] & 0xff) << 8) | ((decoded[7] & 0xff) << 0); 
    		decryptedInts[num] = intVal;
    	}
    	return decryptedInts[num];
    }
    
	/**
	 * Both initializers sit above the static block and run before it in textual order.
	 */
	private static final Integer[] decryptedInts = new Integer[8];
	private static final Map intCipherStates = new HashMap(13);

	// Fills the encrypted string table and the encrypted number table from their blobs.
	static {
		try {
			// One key serves both the string pass and the number pass.
			long keyMaterial = seed ^ 0x35d2900085d6L;
			Cipher stringCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory stringKeyFactory = SecretKeyFactory.getInstance("DES");
			// Big-endian byte order, as in decryptString.
			byte[] stringKeyBytes = new byte[8];
			stringKeyBytes[0] = (byte) (keyMaterial >>> 56);
			for (int i = 1; i < 8; i++) {
				stringKeyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
			}
			SecretKey stringKey = stringKeyFactory.generateSecret(new DESKeySpec(stringKeyBytes));
			stringCipher.init(Cipher.DECRYPT_MODE, stringKey, new IvParameterSpec(new byte[8]));
			// Five slots, matching the sizes of strings and decryptedStrings.
			String[] decoded = new String[5];
			int count = 0;

			// Each blob is a run of chunks; the first has a fixed length, every later one follows its length char.
			String blob = "";
			int blobLength = blob.length();
			// pos starts at -1 and is bumped before each substring so that the length char is
			// skipped: the first chunk is chars 0 to 23, the char at 24 gives the next length L,
			// and the next chunk is chars 25 to 24 + L.
			int chunkLength = 24;
			int pos = -1;
			do {
				pos++;
				String chunk = blob.substring(pos, pos + chunkLength);
				// Interning lets equal plaintexts share one String instance.
				decoded[count++] = decodeModifiedUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
				pos += chunkLength;
				if (pos < blobLength) {
					chunkLength = blob.charAt(pos);
				}
			} while (pos < blobLength);

			// The second blob keeps writing into the same array after the first, so together the
			// two blobs must yield exactly five chunks.
			blob = "";
			blobLength = blob.length();
			// This blob's first chunk is 32 chars long instead of 24.
			chunkLength = 32;
			pos = -1;
			do {
				pos++;
				String chunk = blob.substring(pos, pos + chunkLength);
				decoded[count++] = decodeModifiedUtf8(stringCipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
				pos += chunkLength;
				if (pos < blobLength) {
					chunkLength = blob.charAt(pos);
				}
			} while (pos < blobLength);

			// Assigned only after both passes succeed; any exception goes to the catch below.
			strings = decoded;

			// NoPadding fits blocks of exactly 8 bytes.
			Cipher intCipher = Cipher.getInstance("DES/CBC/NoPadding");
			SecretKeyFactory intKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] intKeyBytes = new byte[8];
			intKeyBytes[0] = (byte) (keyMaterial >>> 56);
			for (int i = 1; i < 8; i++) {
				intKeyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
			}
			intCipher.init(Cipher.DECRYPT_MODE, intKeyFactory.generateSecret(new DESKeySpec(intKeyBytes)), new IvParameterSpec(new byte[8]));
			// Eight slots, matching the sizes of keys and decryptedInts.
			long[] decodedKeys = new long[8];
			int keyCount = 0;

			// Both number blobs are read in blocks of 8 chars.
			String keyBlob = "";
			int keyBlobLength = keyBlob.length();
			// These blobs carry no length chars, so reading starts at 0 and moves in steps of 8.
			int keyPos = 0;
			do {
				byte[] bytes = keyBlob.substring(keyPos, keyPos + 8).getBytes("ISO-8859-1");
				keyPos += 8;
				// Eight chars pack big-endian into a long: 00 00 00 00 00 00 01 00 gives 256.
				long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
						| (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16 | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
				byte[] block = intCipher.doFinal(new byte[] {});
				decodedKeys[keyCount++] = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40 | (block[3] & 0xffL) << 32
						| (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16 | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
			} while (keyPos < keyBlobLength);

			// The second number blob keeps appending to decodedKeys after the first.
			keyBlob = "";
			keyBlobLength = keyBlob.length();
			keyPos = 0;
			do {
				byte[] bytes = keyBlob.substring(keyPos, keyPos + 8).getBytes("ISO-8859-1");
				keyPos += 8;
				long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
						| (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16 | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
				byte[] block = intCipher.doFinal(new byte[] {});
				decodedKeys[keyCount++] = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40 | (block[3] & 0xffL) << 32
						| (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16 | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
			} while (keyPos < keyBlobLength);

			keys = decodedKeys;
		} catch (Throwable thrown) {
			// Any failure escapes the static initializer unchanged, so class initialization fails.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Passes the player and options to AbstractCheck unchanged.
	 */
	public NbtStringCheck2(ProtocolPlayer player, CheckOptions checkOptions) {
		super(player, checkOptions);
	}

	/**
	 * Reads the boolean that switches stripping on, at the path that buildPath builds from a
	 * derived key and the name resolved through stringSite0; under Bukkit's getBoolean a missing
	 * entry reads as false.
	 */
	@Override
	public void loadOptions() {
		long key = seed ^ 0x2fb62958972L;
		long pathKey = key ^ 0x12b60861d41cL;
		FileConfiguration config = getConfig(new Object[0]);
		String name = stringSite0(8378, 0x60b72e2fc8195562L ^ key);
		this.checkEnabled = config.getBoolean(buildPath(new Object[] { pathKey, name }));
	}

	@Override public boolean isPreVia() {
		return true;
	}

	/**
	 * Unpacks the player, a Long key and the event from params[0..2], XORs the key with a constant
	 * and hands all three to checkNbt in a new order; a wrong element type throws
	 * ClassCastException.
	 */
	@Override
	public CheckResult performCheck(Object[] params) {
		ProtocolPlayer player = (ProtocolPlayer) params[0];
		long key = (Long) params[1];
		Object event = params[2];
		return checkNbt(new Object[] { key ^ 0x3ce754066ee1L, player, (NBTDecodeEvent) event });
	}

	/**
	 * Result rule: ALLOW when there is nothing to inspect or nothing was changed, DENY as soon as
	 * handleViolation returns true for a bad entry, and CHANGE when at least one entry was
	 * stripped.
	 */
	public CheckResult checkNbt(Object[] params) {
long key = seed ^ (Long) params[0];
ProtocolPlayer player = (ProtocolPlayer) params[1];
NBTDecodeEvent event = (NBTDecodeEvent) params[2];
// every helper below receives its own key derived from this one
long charsKey = key ^ 0x7e33f66e7ce1L;
long filterKey = key ^ 0x35b1130a8060L;
long flagKey = key ^ 0x9d67f6086e9L;
NBT nbt = event.getNbt();
// A root that is not a compound passes untouched.
if (!(nbt instanceof NBTCompound)) return CheckResult.ALLOW;
// The list name comes from stringSite1; a null result, meaning no such string list, also allows
// the event.
NBTList<NBTString> tagList = ((NBTCompound) nbt).getStringListTagOrNull(stringSite1(11301, 0x4f4b196a79d11a09L ^ key));
if (tagList == null) return CheckResult.ALLOW;
boolean changed = false;
// Entries are handled in order, so a DENY at entry k leaves later entries unchecked while earlier
// ones may already be stripped.
for (int i = 0; i < tagList.size(); i++) {
	NBTString section = tagList.getTag(i);
	// Captured before any rewrite, so the flag length and the filter both see the original text.
	String value = section.getValue();
	if (!allCharsAllowed(new Object[] { charsKey, section.getValue() })) {
		// Flag details in order: list size, entry index and entry length, each labelled by a
		// resolved string.
		FlagInfo[] infos = new FlagInfo[] { FlagInfo.of(stringSite2(32676, 0x78dc9c7f0306498bL ^ key), tagList.size()), FlagInfo.of(stringSite3(11366, 0x58e3bb826cfb9a4cL ^ key), i), FlagInfo.of(stringSite4(29728, 0x76aaa085b864420eL ^ key), value.length())};
		if (handleViolation(new Object[] { flagKey, event, infos })) {
			return CheckResult.DENY;
		}
		// With the option off, the entry is only flagged and the event can still end as ALLOW.
		if (checkEnabled) {
			// Rewrites the decoded tag in place; CHANGE tells the caller that the NBT now differs
			// from what arrived.
			section.setValue(filterChars(new Object[] { value, filterKey }));
			changed = true;
		}
	}
}
// Example: three entries, entry 1 holds a bad char, handleViolation returns false and the option
// is on, so entry 1 is stripped and the result is CHANGE.
return changed ? CheckResult.CHANGE : CheckResult.ALLOW;

	}

	/**
	 * On the first call through a string site, decrypts with the caller's id and long, then
	 * repoints the site at a constant that ignores its (int, long) arguments, so later calls
	 * return the cached text without decrypting.
	 */
	private static Object bootstrapStringSite(MethodHandles.Lookup caller, MutableCallSite callSite, String name, Object[] args) {
    	final String value = decryptString(((Integer)args[0]), ((Long)args[1]));
    	
    	callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
    	return value;
    }

	/**
	 * Builds a mutable call site whose first target routes the site's own arguments into the
	 * string constant bootstrap, which then relinks the site to a constant.
	 */
	private static CallSite bootstrapStringSiteLink(MethodHandles.Lookup caller, String name, MethodType type) {
		final MutableCallSite callSite = new MutableCallSite(type);
		try {
			// Collects as many trailing arguments into an Object[] as the site type has
			// parameters.
			MethodHandle collectingHandle = stringConstantBootstrap().asCollector(Object[].class, type.parameterCount());
			// Fixes the lookup, the site and the name as leading arguments, so the remaining
			// parameters line up with the site type.
			MethodHandle boundHandle = MethodHandles.insertArguments(collectingHandle, 0, new Object[] { caller, callSite, name });
			// Boxes the int and long into the array and casts the Object result to the site's
			// return type.
			MethodHandle castedTarget = MethodHandles.explicitCastArguments(boundHandle, type);
			callSite.setTarget(castedTarget);
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException("" + "" + name + "" + type.toString(), e);
		}
	}

	/**
	 * Int counterpart of bootstrapStringSite: decrypts through decryptInt, then pins the site to a
	 * constant int.
	 */
	private static int bootstrapIntSite(MethodHandles.Lookup caller, MutableCallSite callSite, String name, Object[] args) {
    	final int value = decryptInt(((Integer)args[0]), ((Long)args[1]));
    	
    	callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, value), 0, int.class, long.class));
    	return value;
    }

	/**
	 * Int counterpart of bootstrapStringSiteLink, routing through intConstantBootstrap.
	 */
	private static CallSite bootstrapIntSiteLink(MethodHandles.Lookup caller, String name, MethodType type) {
		final MutableCallSite callSite = new MutableCallSite(type);
		try {
			MethodHandle collectingHandle = intConstantBootstrap().asCollector(Object[].class, type.parameterCount());
			MethodHandle boundHandle = MethodHandles.insertArguments(collectingHandle, 0, new Object[] { caller, callSite, name });
			MethodHandle castedTarget = MethodHandles.explicitCastArguments(boundHandle, type);
			callSite.setTarget(castedTarget);
			return callSite;
		} catch (Exception e) {
			throw new RuntimeException("" + "" + name + "" + type.toString(), e);
		}
	}

	/**
	 * Erasure turns the cast into a no-op, so checked throwables escape undeclared; the return
	 * type lets callers write throw sneakyThrow(x).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

/**
 * Seventeen write-once cells: 0 and 2 to 8 hold the int sites, 9 and 11 to 14 the string sites, 1
 * and 10 the link bootstrap handles, and 15 and 16 the constant bootstrap handles.
 */
private static final class CallSiteLinker {
	static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(17);

	/**
	 * Exactly one of value and error is meaningful, depending on whether linking succeeded.
	 */
	final Object value;
	final LinkageError error;

	CallSiteLinker(Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}

	/**
	 * The first writer wins the compareAndSet; racing callers get the stored winner back, and a
	 * stored error is kept, so a failed link is never retried.
	 */
	static CallSiteLinker keep(int cell, Object value, LinkageError error) {
		cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
		return cells.get(cell);
	}

	/**
	 * Throws the cached error again on every use, otherwise returns the linked value.
	 */
	Object get() {
		if (error != null) {
			throw error;
		}
		return value;
	}

	/**
	 * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
	 * CallSite whose target type equals the requested type; Errors pass through and other
	 * throwables become BootstrapMethodError.
	 */
	static Object site(MethodHandle bootstrap, Object... arguments) {
		try {
			Object made = bootstrap.invokeWithArguments(arguments);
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
	 * Requires a bootstrap whose first of at least two parameters is a Lookup, then casts its
	 * result to the class in arguments[2] through an identity handle; a bad cast surfaces as
	 * BootstrapMethodError.
	 */
	static Object constant(MethodHandle bootstrap, Object... arguments) {
		try {
			if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
	 * Maps a reflective failure to the matching linkage error, reuses a cause that already is a
	 * LinkageError, and falls back to IncompatibleClassChangeError; the new error's cause is the
	 * original cause, or the exception itself when it has none.
	 */
	static LinkageError failure(ReflectiveOperationException thrown) {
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
	 * Same undeclared rethrow as sneakyThrow, for use inside this class.
	 */
	@SuppressWarnings("unchecked")
	static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
		throw (T) thrown;
	}
}

	/**
	 * Looks up a static handle of stringConstantType once, caching it or its linkage error in cell
	 * 15.
	 */
	private static MethodHandle stringConstantBootstrap() {
		var value = CallSiteLinker.cells.get(15);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(15, MethodHandles.lookup().findStatic(NbtStringCheck2.class, "", stringConstantType()), null);
			} catch (ReflectiveOperationException thrown) {
				value = CallSiteLinker.keep(15, null, CallSiteLinker.failure(thrown));
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(15, null, thrown);
			}
		}
		return (MethodHandle) value.get();
	}

	/**
	 * The shape (Lookup, MutableCallSite, String, Object[])Object, which matches
	 * bootstrapStringSite.
	 */
	private static MethodType stringConstantType() {
		final Class<?>[] parameters = new Class<?>[4];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = MutableCallSite.class;
		parameters[2] = String.class;
		parameters[3] = Object[].class;
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * Links cell 0 on first use through intBootstrap and then calls the cached site's target;
	 * invokeExact needs exactly (int, long)int, which site already checked.
	 */
	private static int intSite0(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(0);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(0, CallSiteLinker.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(0, null, thrown);
			}
		}
		try {
			return (int) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as intSite0, but with cell 2.
	 */
	private static int intSite1(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(2);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(2, CallSiteLinker.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(2, null, thrown);
			}
		}
		try {
			return (int) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as intSite0, but with cell 3.
	 */
	private static int intSite2(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(3);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(3, CallSiteLinker.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(3, null, thrown);
			}
		}
		try {
			return (int) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as intSite0, but with cell 4.
	 */
	private static int intSite3(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(4);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(4, CallSiteLinker.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(4, null, thrown);
			}
		}
		try {
			return (int) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as intSite0, but with cell 5.
	 */
	private static int intSite4(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(5);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(5, CallSiteLinker.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(5, null, thrown);
			}
		}
		try {
			return (int) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as intSite0, but with cell 6.
	 */
	private static int intSite5(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(6);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(6, CallSiteLinker.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(6, null, thrown);
			}
		}
		try {
			return (int) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as intSite0, but with cell 7.
	 */
	private static int intSite6(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(7);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(7, CallSiteLinker.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(7, null, thrown);
			}
		}
		try {
			return (int) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as intSite0, but with cell 8.
	 */
	private static int intSite7(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(8);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(8, CallSiteLinker.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(8, null, thrown);
			}
		}
		try {
			return (int) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * String version of intSite0 on cell 9, linked through stringBootstrap; loadOptions uses it
	 * for the config name.
	 */
	private static String stringSite0(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(9);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(9, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(9, null, thrown);
			}
		}
		try {
			return (String) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as stringSite0 on cell 11; resolves the list name in checkNbt.
	 */
	private static String stringSite1(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(11);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(11, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(11, null, thrown);
			}
		}
		try {
			return (String) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as stringSite0 on cell 12; resolves the list-size flag label.
	 */
	private static String stringSite2(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(12);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(12, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(12, null, thrown);
			}
		}
		try {
			return (String) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as stringSite0 on cell 13; resolves the index flag label.
	 */
	private static String stringSite3(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(13);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(13, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(13, null, thrown);
			}
		}
		try {
			return (String) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Same as stringSite0 on cell 14; resolves the length flag label.
	 */
	private static String stringSite4(int arg_0, long arg_1) {
		var value = CallSiteLinker.cells.get(14);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(14, CallSiteLinker.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(14, null, thrown);
			}
		}
		try {
			return (String) ((CallSite) value.get()).getTarget().invokeExact(arg_0, arg_1);
		} catch (Throwable thrown) {
			throw CallSiteLinker.pass(thrown);
		}
	}

	/**
	 * Looks up a handle of linkType once, caching it or its error in cell 1.
	 */
	private static MethodHandle intBootstrap() {
		var value = CallSiteLinker.cells.get(1);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(NbtStringCheck2.class, "", linkType()), null);
			} catch (ReflectiveOperationException thrown) {
				value = CallSiteLinker.keep(1, null, CallSiteLinker.failure(thrown));
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(1, null, thrown);
			}
		}
		return (MethodHandle) value.get();
	}

	/**
	 * Same lookup as intBootstrap but cached apart in cell 10.
	 */
	private static MethodHandle stringBootstrap() {
		var value = CallSiteLinker.cells.get(10);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(10, MethodHandles.lookup().findStatic(NbtStringCheck2.class, "", linkType()), null);
			} catch (ReflectiveOperationException thrown) {
				value = CallSiteLinker.keep(10, null, CallSiteLinker.failure(thrown));
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(10, null, thrown);
			}
		}
		return (MethodHandle) value.get();
	}

	/**
	 * (Lookup, String, MethodType)CallSite, the shape of both site link methods.
	 */
	private static MethodType linkType() {
		final Class<?>[] parameters = new Class<?>[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * (int, long)int, the exact type each int site must have.
	 */
	private static MethodType intSiteType() {
		final Class<?>[] parameters = new Class<?>[2];
		parameters[0] = int.class;
		parameters[1] = long.class;
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * (int, long)String, the exact type each string site must have.
	 */
	private static MethodType stringSiteType() {
		final Class<?>[] parameters = new Class<?>[2];
		parameters[0] = int.class;
		parameters[1] = long.class;
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Looks up a handle of intConstantType once, caching it or its error in cell 16.
	 */
	private static MethodHandle intConstantBootstrap() {
		var value = CallSiteLinker.cells.get(16);
		if (value == null) {
			try {
				value = CallSiteLinker.keep(16, MethodHandles.lookup().findStatic(NbtStringCheck2.class, "", intConstantType()), null);
			} catch (ReflectiveOperationException thrown) {
				value = CallSiteLinker.keep(16, null, CallSiteLinker.failure(thrown));
			} catch (LinkageError thrown) {
				value = CallSiteLinker.keep(16, null, thrown);
			}
		}
		return (MethodHandle) value.get();
	}

	/**
	 * Same parameters as stringConstantType but returning int, which matches bootstrapIntSite.
	 */
	private static MethodType intConstantType() {
		final Class<?>[] parameters = new Class<?>[4];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = MutableCallSite.class;
		parameters[2] = String.class;
		parameters[3] = Object[].class;
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Takes the text first and the key second, the reverse of its sibling helpers, and keeps the
	 * allowed chars in order: if X is disallowed and a and b are allowed, "aXb" becomes "ab", and
	 * empty text stays empty.
	 */
	private static String filterChars(Object[] params) {
String value = (String) params[0];
long key = seed ^ (Long) params[1];
long charKey = key ^ 0x4c11cc5314f2L;
// Tests each UTF-16 unit on its own, so the two halves of a surrogate pair are checked separately.
StringBuilder sb = new StringBuilder(); for (int i = 0; i < value.length(); i++) { char c = value.charAt(i); if (isAllowedChar(new Object[] {charKey, (int) c})) sb.append(c); }
return sb.toString();
	}

	// A char is allowed inside the first decrypted range or when it equals one of the other decrypted values.
	private static boolean isAllowedChar(Object[] params) {
	long key = seed ^ (Long) params[0];
	int i = (Integer) params[1];
	// The range is half-open: with bounds 10 and 20, 19 passes but 20 passes only if it equals one
	// of the six single values.
	if (i >= intSite0(566, 0x3949806349ec5777L ^ key) && i < intSite1(19732, 0x5e3b4186dc469852L ^ key)) return true;
	// Each call site is linked once and pinned to a constant, so repeated checks cost only the
	// comparisons.
	return i == intSite2(20022, 0x4ad8ae902ccd9b73L ^ key)
			|| i == intSite3(1071, 0x6bcff6157a71d16cL ^ key)
			|| i == intSite4(14597, 0x4ed80c8aba146c45L ^ key)
			|| i == intSite5(17570, 0x73fee330d89491e0L ^ key)
			|| i == intSite6(24078, 0x22bacc8164338b4aL ^ key)
			|| i == intSite7(17746, 0x4d9a5c91fd119015L ^ key);
	}

	/**
	 * Returns false at the first disallowed char, and true for an empty string.
	 */
	private static boolean allCharsAllowed(Object[] params) {
long key = (Long) params[0];
String value = (String) params[1];
// Derives the per-char key for isAllowedChar, which XORs the seed in once more.
long charKey = (seed ^ key) ^ 0x7932937e873L;
for (int i = 0; i < value.length(); i++) { char c = value.charAt(i); if (!isAllowedChar(new Object[] { charKey, (int) c })) return false; }
return true;
	}

}

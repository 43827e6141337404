/*
 * Inspects each item stack decoded from a client packet, looks up a list of NBT string tags on it,
 * and lets the item pass, shortens oversized entries, or flags the player and denies the item,
 * according to three configured limits. loadOptions must run before check, because check reads the
 * limits it stores. performCheck mixes a value into the caller's key and hands off to check, which
 * mixes it again with KEY, and the sign of that result selects which branch of the loop runs.
 * Every configuration path, tag name and flag label comes from a static helper that links a
 * mutable call site once, DES-decrypts a table entry, and then pins the result as a constant.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTList;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTString;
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

import org.bukkit.configuration.file.FileConfiguration;

public class ItemNbtStringCheck extends AbstractCheck<ItemStackDecodeEvent> {

	/**
	 * maxLength is the byte limit for a string entry, lengthFactor multiplies that limit for
	 * tagged items, and allowTruncate lets an over-limit entry that is not flagged be cut down to
	 * maxLength bytes.
	 */
	private int maxLength, lengthFactor;
	private boolean allowTruncate;
	/**
	 * Every key passed to the string helpers and to check is derived from KEY by XOR, so changing
	 * KEY changes which strings all of them resolve.
	 */
	private static final long KEY;
	private static final String[] encodedStrings;
	/**
	 * Holds one slot per entry of encodedStrings, filled the first time decryptString resolves
	 * that index.
	 */
	private static final String[] decodedCache;
	/**
	 * Maps a thread id to that thread's own Cipher, SecretKeyFactory and zero IV, because a Cipher
	 * instance holds state between init and doFinal.
	 */
	private static final Map threadCache;

	public ItemNbtStringCheck(ProtocolPlayer player, CheckOptions options) {
		super(player, options);
	}

	@Override
	public void loadOptions() {
		// key and pathKey are derived fresh on each load; each helper below takes its own constant
		// XORed with key and uses it to choose and decrypt its string.
		long key = KEY ^ 0x1bb2c7d3ef6L;
		long pathKey = key ^ 0x12b60861d41cL;
		FileConfiguration config = getConfig(new Object[0]);
		maxLength = config.getInt(buildPath(new Object[]{pathKey, maxLengthPath(17721, 0x64376c9cdc5dad27L ^ key)}));
		FileConfiguration config1 = getConfig(new Object[0]);
		lengthFactor = config1.getInt(buildPath(new Object[]{pathKey, lengthFactorPath(32544, 0x5cf8fcfc4815973bL ^ key)}));
		FileConfiguration config2 = getConfig(new Object[0]);
		allowTruncate = config2.getBoolean(buildPath(new Object[]{pathKey, allowTruncatePath(28737, 0x142d3bd5cfc31859L ^ key)}));
	}

	/**
	 * Takes the player, a long key and the decode event, and returns ALLOW, CHANGE or DENY.
	 */
	public CheckResult check(Object[] args) {
		ProtocolPlayer player = (ProtocolPlayer) args[0];
		long key = (Long) args[1];
		ItemStackDecodeEvent event = (ItemStackDecodeEvent) args[2];
		// The sign of the combined key decides the path: negative returns at the first list entry,
		// positive applies the configured limits, and zero flags only empty entries.
		key = KEY ^ key;
		long itemKey = key ^ 0x500cb97b485L;
		long flagKey = key ^ 0x52d07f119eabL;
		PacketWrapper[] wrappers = PacketWrappers.getWrappers();
		NBTCompound compound = event.getItemStack().getNBT();
		// An item without NBT passes untouched as long as the wrapper table is present.
		if (wrappers != null && compound == null) {
			return CheckResult.ALLOW;
		}
		NBTList<NBTString> nbtList = compound.getStringListTagOrNull(listTagName(8012, 0x2be7e21b0066ace4L ^ key));
		if (nbtList == null) {
			return CheckResult.ALLOW;
		}
		boolean changed = false;
		ItemStack itemStack = event.getItemStack();
		// Computed once per item; it both raises the limit in the positive branch and is reported
		// in the flag details.
		boolean tagged = ItemStackUtils.isTaggedNBT(new Object[]{itemKey, itemStack});
		for (int i = 0; i < nbtList.size(); ++i) {
			NBTString nbtString = nbtList.getTag(i);
			// Length is counted in bytes of the platform default charset, so a character that
			// encodes to several bytes counts several times against maxLength.
			byte[] byArray = nbtString.getValue().getBytes();
			int length = byArray.length;
			// the call key and the wrapper table select which path is taken
			if (key < 0L || wrappers == null) {
				// The decision rests only on the first entry: a non-empty first string gives
				// CHANGE and an empty one gives ALLOW.
				return length != 0 ? CheckResult.CHANGE : CheckResult.ALLOW;
			}
			boolean exceeded;
			if (key > 0L) {
				if (length <= maxLength) continue;
				// Example with maxLength 100 and lengthFactor 4: a 250-byte entry is flagged on an
				// untagged item but passes on a tagged one, since 250 ≤ 400; on a tagged item, 401
				// bytes is flagged.
				exceeded = !tagged || length > maxLength * lengthFactor;
			} else {
				exceeded = length == 0;
			}
			if (exceeded) {
				// The flag carries the list size, the index of the offending entry, its byte
				// length and the tagged state, each under a label resolved by its own helper.
				FlagInfo[] flagInfos = new FlagInfo[]{FlagInfo.of(listSizeLabel(23171, 0x522d8ce84b26e92eL ^ key), nbtList.size()), FlagInfo.of(indexLabel(1166, 0x2793a017d8933724L ^ key), i), FlagInfo.of(lengthLabel(31206, 0x262abeb758ce4a4dL ^ key), length), FlagInfo.of(taggedLabel(17150, 0x1e91a9995abb7150L ^ key), tagged)};
				this.handleViolation(new Object[]{flagKey, event, flagInfos});
				// Denial stops at the first violating entry, and entries shortened earlier in the
				// loop keep their new values.
				return CheckResult.DENY;
			}
			// In the positive branch an entry is shortened only when allowTruncate is set; in the
			// zero branch every entry that reaches this point is shortened, whatever the setting.
			if (key <= 0L || allowTruncate) {
				nbtString.setValue(new String(byArray, 0, maxLength));
				changed = true;
			}
		}
		// With a zero key the result is ALLOW even when entries were rewritten, so the CHANGE
		// signal is given only in the positive branch.
		if (key <= 0L) {
			return CheckResult.ALLOW;
		}
		return changed ? CheckResult.CHANGE : CheckResult.ALLOW;
	}

	@Override
	public boolean isPreVia() {
		return true;
	}

	@Override
	public CheckResult performCheck(Object[] args) {
		ProtocolPlayer player = (ProtocolPlayer) args[0];
		long key = (Long) args[1];
		Object object = args[2];
		long checkKey = key ^ 0x64a11a9fc127L;
		ItemStackDecodeEvent event = (ItemStackDecodeEvent) object;
		return check(new Object[]{player, checkKey, event});
	}

	/**
	 * The cache index is n XOR the low 15 bits of l XOR a constant, so it must land within the
	 * eight-slot tables. The eight bytes of l, most significant first, form the DES key: for
	 * example, byte 0 is l >>> 56 and byte 1 is (l << 8) >>> 56.
	 */
	private static String decryptString(int n, long l) {
		try {
			int n2 = n ^ (int) (l & Short.MAX_VALUE) ^ 0x48E0;
			if (decodedCache[n2] == null) {
				Object[] objectArray;
				try {
					long l2 = Thread.currentThread().getId();
					objectArray = (Object[]) threadCache.get(l2);
					if (objectArray == null) {
						objectArray = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
						threadCache.put(l2, objectArray);
					}
				} catch (Exception exception) {
					throw new RuntimeException("", exception);
				}
				byte[] byArray = new byte[8];
				byArray[0] = (byte) (l >>> 56);
				for (n = 1; n < 8; ++n) {
					byArray[n] = (byte) (l << n * 8 >>> 56);
				}
				DESKeySpec dESKeySpec = new DESKeySpec(byArray);
				SecretKey secretKey = ((SecretKeyFactory) objectArray[1]).generateSecret(dESKeySpec);
				((Cipher) objectArray[0]).init(2, secretKey, (IvParameterSpec) objectArray[2]);
				// ISO-8859-1 turns each char of the stored string back into exactly one byte
				// before it is decrypted.
				byte[] byArray2 = encodedStrings[n2].getBytes("ISO-8859-1");
				decodedCache[n2] = decodeModifiedUtf810(((Cipher) objectArray[0]).doFinal(byArray2));
			}
			return decodedCache[n2];
		} catch (Throwable throwable) {
			// Rethrows the original throwable unchanged, checked or not, without wrapping it.
			throw rethrowChecked(throwable);
		}
	}

	/**
	 * After the first resolution, the call site target is replaced with a constant that ignores
	 * the int and long arguments, so later calls return the cached string without decrypting.
	 */
	private static Object constantBootstrap(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, Object[] objectArray) {
		String string2 = decryptString((Integer) objectArray[0], (Long) objectArray[1]);
		mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, string2), 0, Integer.TYPE, Long.TYPE));
		return string2;
	}

	/**
	 * The initial target gathers the call's int and long into an Object[] and calls
	 * constantBootstrap with the lookup, this call site and the name already bound, cast to the
	 * site's exact type.
	 */
	private static CallSite stringBootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
		MutableCallSite mutableCallSite = new MutableCallSite(methodType);
		try {
			mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(ItemNbtStringCheck.constantBootstrapHandle().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, mutableCallSite, string), methodType));
			return mutableCallSite;
		} catch (Exception exception) {
			throw new RuntimeException("" + "" + string + "" + methodType.toString(), exception);
		}
	}

	/**
	 * Throws any throwable as unchecked; the RuntimeException return type only lets callers write
	 * it after throw.
	 */
	private static <T extends Throwable> RuntimeException rethrowChecked(Throwable throwable) throws T {
		throw (T) throwable;
	}

	/**
	 * Decodes a byte sequence in the modified UTF-8 layout: bytes below 192 become one char, lead
	 * bytes 192 to 223 take one continuation byte, and higher bytes take two. Example: 0xC3 0xA9
	 * gives (3 << 6) | 0x29 = 0xE9.
	 */
	private static String decodeModifiedUtf810(byte[] byArray) {
		int n = 0;
		char[] cArray = new char[byArray.length];
		for (int i = 0; i < byArray.length; ++i) {
			int n2 = 0xFF & byArray[i];
			if (n2 < 192) {
				cArray[n++] = (char) n2;
				continue;
			}
			if (n2 < 224) {
				cArray[n++] = (char) ((char) (n2 & 0x1F) << 6 | (char) (byArray[++i] & 0x3F));
				continue;
			}
			if (i >= cArray.length - 2) continue;
			cArray[n++] = (char) ((char) (n2 & 0xF) << 12 | (char) ((byArray[++i] & 0x3F) << 6) | (char) (byArray[++i] & 0x3F));
		}
		return new String(cArray, 0, n);
	}

	/**
	 * Slot 0 of CallSiteLinker.cells caches this helper's call site. The next seven helpers follow
	 * the same pattern with slots 2 to 8, linking once and then invoking the target with (n, l).
	 */
	private static String maxLengthPath(int n, long l) {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(0);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(ItemNbtStringCheck.stringBootstrapHandle(), MethodHandles.lookup(), "", ItemNbtStringCheck.decryptStringType()), null);
			} catch (LinkageError linkageError) {
				// A linkage failure is stored in the slot, so every later call rethrows the same
				// error instead of linking again.
				callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String type, which matches
			// decryptStringType and the type checked in CallSiteLinker.site.
			return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	/**
	 * Slot 1 caches the handle to the bootstrap that builds each string call site.
	 */
	private static MethodHandle stringBootstrapHandle() {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(1);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ItemNbtStringCheck.class, "", ItemNbtStringCheck.stringBootstrapType()), null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				// A reflective failure is converted to the matching LinkageError so that it can be
				// stored and rethrown like the others.
				callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) callSiteLinker.get();
	}

	private static MethodType stringBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static MethodType decryptStringType() {
		return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
	}

	private static String lengthFactorPath(int n, long l) {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(2);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(ItemNbtStringCheck.stringBootstrapHandle(), MethodHandles.lookup(), "", ItemNbtStringCheck.decryptStringType()), null);
			} catch (LinkageError linkageError) {
				callSiteLinker = CallSiteLinker.keep(2, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String allowTruncatePath(int n, long l) {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(3);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site(ItemNbtStringCheck.stringBootstrapHandle(), MethodHandles.lookup(), "", ItemNbtStringCheck.decryptStringType()), null);
			} catch (LinkageError linkageError) {
				callSiteLinker = CallSiteLinker.keep(3, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String listTagName(int n, long l) {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(4);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.site(ItemNbtStringCheck.stringBootstrapHandle(), MethodHandles.lookup(), "", ItemNbtStringCheck.decryptStringType()), null);
			} catch (LinkageError linkageError) {
				callSiteLinker = CallSiteLinker.keep(4, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String listSizeLabel(int n, long l) {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(5);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(5, CallSiteLinker.site(ItemNbtStringCheck.stringBootstrapHandle(), MethodHandles.lookup(), "", ItemNbtStringCheck.decryptStringType()), null);
			} catch (LinkageError linkageError) {
				callSiteLinker = CallSiteLinker.keep(5, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String indexLabel(int n, long l) {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(6);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(6, CallSiteLinker.site(ItemNbtStringCheck.stringBootstrapHandle(), MethodHandles.lookup(), "", ItemNbtStringCheck.decryptStringType()), null);
			} catch (LinkageError linkageError) {
				callSiteLinker = CallSiteLinker.keep(6, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String lengthLabel(int n, long l) {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(7);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(7, CallSiteLinker.site(ItemNbtStringCheck.stringBootstrapHandle(), MethodHandles.lookup(), "", ItemNbtStringCheck.decryptStringType()), null);
			} catch (LinkageError linkageError) {
				callSiteLinker = CallSiteLinker.keep(7, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static String taggedLabel(int n, long l) {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(8);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(8, CallSiteLinker.site(ItemNbtStringCheck.stringBootstrapHandle(), MethodHandles.lookup(), "", ItemNbtStringCheck.decryptStringType()), null);
			} catch (LinkageError linkageError) {
				callSiteLinker = CallSiteLinker.keep(8, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(n, l);
		} catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	/**
	 * Slot 9 caches the handle that the string call sites use for their first resolution.
	 */
	private static MethodHandle constantBootstrapHandle() {
		CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(9);
		if (callSiteLinker == null) {
			try {
				callSiteLinker = CallSiteLinker.keep(9, MethodHandles.lookup().findStatic(ItemNbtStringCheck.class, "", ItemNbtStringCheck.constantBootstrapType()), null);
			} catch (ReflectiveOperationException reflectiveOperationException) {
				callSiteLinker = CallSiteLinker.keep(9, null, CallSiteLinker.failure(reflectiveOperationException));
			} catch (LinkageError linkageError) {
				callSiteLinker = CallSiteLinker.keep(9, null, linkageError);
			}
		}
		return (MethodHandle) callSiteLinker.get();
	}

	private static MethodType constantBootstrapType() {
		return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
	}

	static {
		// Builds a DES key from KEY XOR a constant, then splits the stored text into chunks and
		// decrypts each one. The first chunk is 16 chars long, and every later chunk's length is
		// read from the char just before it. Each decoded chunk is interned into stringArray.
		try {
			KEY = 128635352981006L;
			threadCache = new HashMap(13);
			long l2 = KEY ^ 0x5af41dea7b44L;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			byte[] byArray = new byte[8];
			byArray[0] = (byte) (l2 >>> 56);
			for (int i = 1; i < 8; ++i) {
				byArray[i] = (byte) (l2 << i * 8 >>> 56);
			}
			DESKeySpec dESKeySpec = new DESKeySpec(byArray);
			SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
			cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
			String[] stringArray = new String[8];
			int n2 = 0;
			String string = "";
			int n = string.length();
			char c = '\u0010';
			int n3 = -1;
			block16:
			while (true) {
				// The pre-increment skips the length char, so that substring starts at the chunk's
				// first character.
				++n3;
				String string2 = string.substring(n3, n3 + c);
				int n4 = -1;
				while (true) {
					String string3 = decodeModifiedUtf810(cipher.doFinal(string2.getBytes("ISO-8859-1"))).intern();
					switch (n4) {
						case 0: {
							stringArray[n2++] = string3;
							if ((n3 += c) < n) {
								c = string.charAt(n3);
								break;
							}
							// Exhausting the second table leaves the loop, and stringArray then
							// holds one entry per chunk in order.
							break block16;
						}
						default: {
							// In the first table, running past its end switches to a second table
							// whose first chunk is 24 chars, and n4 is then set to 0 so that case
							// 0 handles the rest.
							stringArray[n2++] = string3;
							if ((n3 += c) < n) {
								c = string.charAt(n3);
								continue block16;
							}
							string = "";
							n = string.length();
							c = '\u0018';
							n3 = -1;
							break;
						}
					}
					++n3;
					string2 = string.substring(n3, n3 + c);
					n4 = 0;
				}
			}
			encodedStrings = stringArray;
			// Its eight slots match the size of encodedStrings, and decryptString fills them
			// lazily.
			decodedCache = new String[8];
		} catch (Throwable throwable) {
			throw ItemNbtStringCheck.rethrowChecked(throwable);
		}
	}

	/**
	 * Holds, for one slot, either a linked value or the LinkageError from trying to link it, and
	 * get rethrows the stored error on every call.
	 */
	private static final class CallSiteLinker {
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(10);
		final Object value;
		final LinkageError error;

		CallSiteLinker(Object object, LinkageError linkageError) {
			value = object;
			error = linkageError;
		}

		static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
			// compareAndSet keeps the first entry stored in a slot; a thread that loses the race
			// gets the winner's entry back instead of its own.
			cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
			return (CallSiteLinker) cells.get(n);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Runs a bootstrap handle and accepts the result only if it is a CallSite whose target
		 * type equals the third argument. Errors pass through as they are, and any other throwable
		 * is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle methodHandle, Object... objectArray) {
			try {
				Object object = methodHandle.invokeWithArguments(objectArray);
				if (!(object instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) object).getTarget().type().equals(objectArray[2])) {
					throw new WrongMethodTypeException();
				}
				return object;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle methodHandle, Object... objectArray) {
			try {
				// Requires a bootstrap with at least two parameters whose first is a Lookup, and
				// casts its result through an identity handle for the class given as the third
				// argument.
				if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * A LinkageError cause is returned directly. Otherwise the most specific error type wins,
		 * because the later instanceof checks overwrite the general IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
			if (reflectiveOperationException.getCause() instanceof LinkageError) {
				return (LinkageError) reflectiveOperationException.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
			if (reflectiveOperationException instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
			}
			if (reflectiveOperationException instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
			}
			// The cause is the exception's own cause when it has one, and the exception itself
			// when it does not.
			linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
			return linkageError;
		}

		/**
		 * Rethrows the throwable unchanged; callers write throw pass(...) so the compiler sees the
		 * method end there.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}

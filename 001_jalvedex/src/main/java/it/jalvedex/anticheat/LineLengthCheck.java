/*
 * Checks sign-update packets by measuring each text line in UTF-8 bytes against a configured
 * maximum; an over-long line is reported with its text and byte count, and the packet is denied.
 * loadOptions reads the maximum from configuration, and performCheck reorders its arguments and
 * hands off to checkLines. Text constants such as the option name and flag labels come from a
 * DES-encrypted table through lazily linked call sites, which decrypt each entry once and then
 * return it as a constant. Methods pass Object arrays carrying long keys that each step XORs with
 * the static seed or a fixed value.
 */
package it.jalvedex.anticheat;

import it.jalvedex.check.BlockBreakDistanceCheck;
import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUpdateSign;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public class LineLengthCheck extends AbstractCheck<WrapperPlayClientUpdateSign> {
	/**
	 * Byte limit per line, set by loadOptions; it stays 0.0 if checkLines runs first, so any
	 * non-empty line would then exceed it.
	 */
	private double maxLineLength;
	private static final long
			seed;
	private static final String[]
			  strings;
	private static final String[]
			  decodedStrings;
	private static final Map
			 initializedClasses;

	// Decrypts the packed string table with a DES key derived from the seed
	static {
		// Any failure, including a checked crypto exception, leaves through sneakyThrow without
		// being wrapped.
		try {
			seed = 57539390103724L;
			initializedClasses = new HashMap<>(13);
			final long _lkey = seed ^ 0x37e58e1d23eaL;
			final Cipher _cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			final SecretKeyFactory _secretKeyFactory = SecretKeyFactory.getInstance("DES");
			final byte[] _keyBytes = new byte[8];
			_keyBytes[0] = (byte) (int) (_lkey >>> 56);
			// Spreads the long into eight big-endian key bytes: byte i takes bits 63-8i down to
			// 56-8i, so byte 1 holds bits 55..48.
			for (int _i = 1; _i < 8; _i++) _keyBytes[_i] = (byte) (int) (_lkey << (_i << 3) >>> 56);
			_cipher.init(Cipher.DECRYPT_MODE, _secretKeyFactory.generateSecret(new DESKeySpec(_keyBytes)), new IvParameterSpec(new byte[8]));
			final String[] _decrypted = new String[3];
			int _index = 0;
			final String _packed = "";
			final int _packedLength = "".length();
			char _chunkLength = '\u0010';
			// The packed form is a run of chunks; the first is 16 chars long, and each later one
			// is preceded by a char giving its length, which the increment at the top of the loop
			// steps over.
			int _offset = -1;
			while (true) {
				_offset++;
				// ISO-8859-1 maps each char to one byte, so the chunk's bytes reach the cipher
				// unchanged before decodeBytes turns the plaintext back into text.
				final String _string = decodeBytes(_cipher.doFinal(_packed.substring(_offset, _offset + _chunkLength).getBytes("ISO-8859-1"))).intern();
				_decrypted[_index++] = _string;
				// Advancing past the chunk either ends the table or lands on the next length char.
				if ((_offset += _chunkLength) >= _packedLength) {
					break;
				}
				_chunkLength = _packed.charAt(_offset);
			}
			strings = _decrypted;
			decodedStrings = new String[3];
		} catch (Throwable _Throwable) {throw sneakyThrow(_Throwable);}
	}

	public LineLengthCheck(ProtocolPlayer player, CheckOptions options) {
		super(player, options);
	}
	@Override
	public void loadOptions() {
		final long _seed = seed ^ 0x411182104054L;
		final long _pathKey = _seed ^ 0x12b60861d41cL;
		final FileConfiguration _configuration = getConfig(new Object[0]);
		final String _optionName = optionKeyString(22308, 0x407fe58146b225d5L ^ _seed);
		// buildPath receives the derived key at index 0 and the decoded option name at index 1;
		// getDouble on the built path gives 0 when the path is absent.
		final Object[] _kParams = new Object[2];
		_kParams[1] = _optionName;
		_kParams[0] = _pathKey;
		final String _kPath = buildPath(_kParams);
		maxLineLength = _configuration.getDouble(_kPath);
	}
	protected CheckResult checkLines(final Object[] _param) {
		final ProtocolPlayer player = (ProtocolPlayer) _param[0];
		final WrapperPlayClientUpdateSign packet = (WrapperPlayClientUpdateSign) _param[1];
		long key = (Long) _param[2];
		// The key reaching here was already XORed in performCheck, so it is that result XORed
		// again with the seed.
		key = seed ^ key;
		final long flagKey = key ^ 0x941d4c1332bL;
		final String[] guard = BlockBreakDistanceCheck.getGuardArray();
		// Lines are checked in order, and the first one over the limit ends the scan, so later
		// lines go unchecked.
		final String[] lines = packet.getTextLines();
		int i = 0, length = lines.length;
		while (i < length) {
			String line = lines[i];
			// Counts UTF-8 bytes, not chars: "é" is 2 bytes, so a 10-char line with five of them
			// measures 15.
			long lengthInBytes = line.getBytes(StandardCharsets.UTF_8).length;
			String[] state = guard;
			// Obfuscator guard: a negative key or a missing guard array changes the flow
			while (true) {
				// With a non-negative key and a non-null guard, each pass checks one line,
				// advances i and breaks back to the outer loop.
				if (key >= 0L) {
					if (state != null) {
						// The comparison is strict, so with a limit of 30 a 30-byte line passes
						// and a 31-byte line is flagged.
						if (lengthInBytes > maxLineLength) {
							try {
								final FlagInfo[] infos = {FlagInfo.of(lineInfoName(2093, 0x76ddd59d16fd0ce9L ^ key), line),
										FlagInfo.of(lengthInfoName(14933, 0x5d958e56c08b3e92L ^ key), lengthInBytes)};
								// handleViolation receives the derived flag key at index 0, the
								// packet at 1 and the two flag entries at 2.
								final Object[] _flagParams = new Object[3];
								_flagParams[2] = infos;
								_flagParams[1] = packet;
								_flagParams[0] = flagKey;
								handleViolation(_flagParams);
								return CheckResult.DENY;
							} catch (RuntimeException _exception) {
								// passException returns the exception it is given, so it is
								// rethrown unchanged.
								throw passException(_exception);
							}
						}
						i++;
					}
					state = guard;
				}
				if (state != null) {
					break;
				}
				// Reached only when the guard array is null; with a non-negative key the fresh
				// array goes to PacketWrapper.JJ and the packet is allowed.
				state = new String[2];
				if (key >= 0L) {
					PacketWrapper.JJ(state);
					return CheckResult.ALLOW;
				}
			}
		}
		return CheckResult.ALLOW;
	}
	@Override
	protected CheckResult performCheck(final Object[] _param) {
		// Incoming layout is player, key, packet; checkLines expects player, packet, key.
		final ProtocolPlayer player = (ProtocolPlayer) _param[0];
		final long key = (Long) _param[1];
		final Object _packet = _param[2];
		final long _checkKey = key ^ 0x7f9a1f221205L;
		final WrapperPlayClientUpdateSign packet = (WrapperPlayClientUpdateSign) _packet;
		final Object[] _kParams = new Object[3];
			_kParams[2] = _checkKey;
			_kParams[1] = packet;
			_kParams[0] = player;
		return checkLines(_kParams);
	}
	private static RuntimeException passException(RuntimeException appError) {return appError;}
	/**
	 * Decodes UTF-8-style sequences: bytes below 192 are copied as chars, 192–223 begin a two-byte
	 * char, and 224 and above begin a three-byte char only when two bytes follow, otherwise that
	 * byte is dropped. Example: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9, "é".
	 */
	private static String decodeBytes(final byte[] bytes) {
		int _count = 0;
		final int _length = bytes.length;
		final char[] _chars = new char[_length];
		for (int _index = 0; _index < _length; _index++) {
			final int _value = 0xff & bytes[_index];
			if (_value < 192) {
				_chars[_count++] = (char) _value;
			} else if (_value < 224) {
				char _high = (char) ((char) (_value & 0x1f) << 6);
				_index++;
				char _combined = (char) (_high | (char) (bytes[_index] & 0x3f));
				_chars[_count++] = _combined;
			} else if (_index < _length - 2) {
				char _high = (char) ((char) (_value & 0xf) << 12);
				_index++;
				char _middle = (char) (_high | (char) (bytes[_index] & 0x3f) << 6);
				_index++;
				char _combined = (char) (_middle | (char) (bytes[_index] & 0x3f));
				_chars[_count++] = _combined;
			}
		}
		return new String(_chars, 0, _count);
	}
	private static String decryptString(final int key1, final long key2) {
		try {
			// Folds both keys with a fixed value into the table slot, so the same (key1, key2)
			// pair always reads the same entry.
			final int _opaqueKey = key1^(int)(key2&0x7fffL)^0x5209;
			if(decodedStrings[_opaqueKey]==null){
				Object[] _cipherData;
				try {
					Long _threadID = Thread.currentThread().getId();
					_cipherData = (Object[])initializedClasses.get(_threadID);
					// Cipher objects are created on a thread's first use and cached for its later
					// calls.
					if(_cipherData == null){
						  _cipherData = new Object[3];
						  _cipherData[0] = Cipher.getInstance("DES" + "/CBC/PKCS5Padding");
						  _cipherData[1] = SecretKeyFactory.getInstance("DES");
						  _cipherData[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
						  initializedClasses.put(_threadID, _cipherData);
					}
				} catch (Exception _exception) {
					 throw new RuntimeException("", _exception);
				}
				final byte[] _keyArray = new byte[8];
				// Same big-endian byte split as in the static block, applied to key2 to form this
				// entry's DES key.
				_keyArray[0] = (byte) (key2>>>56);
				for (int _shift = 1; _shift < 8; _shift++) {
					 _keyArray[_shift] = (byte) (key2<<(_shift<<3)>>>56);
				}
				final DESKeySpec _keySpec = new DESKeySpec(_keyArray);
				final SecretKey _secretKey = ((SecretKeyFactory)_cipherData[1]).generateSecret(_keySpec);
				((Cipher)_cipherData[0]).init(Cipher.DECRYPT_MODE, _secretKey, (IvParameterSpec)_cipherData[2]);
				final byte[] _cipherStr = strings[_opaqueKey].getBytes("ISO-8859-1");
				final byte[] _clearStr = ((Cipher)_cipherData[0]).doFinal(_cipherStr);
				// Caches the plaintext, so later calls with the same slot return it without
				// decrypting again.
				decodedStrings[_opaqueKey] = decodeBytes(_clearStr);
			}
			return decodedStrings[_opaqueKey];
		} catch (Throwable _Throwable){throw sneakyThrow(_Throwable);}
	}
	// Resolves the string once, then pins the call site to the constant result
	private static Object resolveString(final MethodHandles.Lookup caller, final MutableCallSite callSite, final String method, final Object[] args) {
		// After the first call, the call site is rebound to a constant that ignores its (int,
		// long) arguments, so it never decrypts again.
		final String _value = decryptString(((Integer) args[0]).intValue(), ((Long) args[1]).longValue());
		callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, _value), 0, int.class, long.class));
		return _value;
	}
	private static CallSite bootstrap(final MethodHandles.Lookup caller,	final String method, final MethodType methodType) {
		final MutableCallSite _callSite = new MutableCallSite(methodType);
		try {
			// The initial target gathers the call's arguments into an Object[], prefixes the
			// lookup, the call site and the name, and routes them to resolveString;
			// explicitCastArguments adapts its Object result to the site's String return type.
			final MethodHandle _methodHandle = MethodHandles.insertArguments(resolverHandle().asCollector(Object[].class, methodType.parameterCount()), 0, caller, _callSite, method);
			_callSite.setTarget(MethodHandles.explicitCastArguments(_methodHandle, methodType));
		} catch (Exception _exception) {
			throw new RuntimeException("" + " : " + method + " : " + methodType.toString(), _exception);
		}
		return _callSite;
	}
	/**
	 * The unchecked generic cast lets checked throwables escape undeclared; the return type lets
	 * callers write "throw sneakyThrow(t)".
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	private static String optionKeyString(int key, long salt) {
		// Slot 0 holds this method's linked call site, or the linkage error that arose on the
		// first try, which is then rethrown on each later call.
		CallSiteCell linked = CallSiteCell.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError linkageE) {
				linked = CallSiteCell.keep(0, null, linkageE);
			}
		}
		try {
			// invokeExact needs the exact (int, long)String shape, which matches stringSiteType
			// and the key and salt argument types.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, salt);
		} catch (Throwable _throw) {
			throw CallSiteCell.pass(_throw);
		}
	}
	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the bootstrap handle; a reflective failure is stored as the matching
		// LinkageError.
		CallSiteCell retEntryPoint = CallSiteCell.cells.get(1);
		if (retEntryPoint == null) try {
			retEntryPoint = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(LineLengthCheck.class, "", bootstrapType()), null);
		} catch (ReflectiveOperationException reflectiveE) {
			retEntryPoint = CallSiteCell.keep(1, null, CallSiteCell.failure(reflectiveE));
		} catch (LinkageError linkageE) {retEntryPoint = CallSiteCell.keep(1, null, linkageE);}
		return (MethodHandle) retEntryPoint.get();
	}
	private static MethodType bootstrapType() {
		final Class<?>[] _parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, _parameters);
	}
	private static MethodType stringSiteType() {
		final Class<?>[] _parameters = {int.class, long.class};
		return MethodType.methodType(String.class, _parameters);
	}
	private static String lineInfoName(int key, long salt) {
		// Same lazy linking as optionKeyString, using slot 2.
		CallSiteCell linked = CallSiteCell.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError linkageE) {
				linked = CallSiteCell.keep(2, null, linkageE);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, salt);
		} catch (Throwable _throw) {
			throw CallSiteCell.pass(_throw);
		}
	}
	private static String lengthInfoName(int key, long salt) {
		// Same lazy linking as optionKeyString, using slot 3.
		CallSiteCell linked = CallSiteCell.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError linkageE) {
				linked = CallSiteCell.keep(3, null, linkageE);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, salt);
		} catch (Throwable _throw) {
			throw CallSiteCell.pass(_throw);
		}
	}
	private static MethodHandle resolverHandle() {
		// Slot 4 caches the resolver handle that bootstrap adapts into each call site's first
		// target.
		CallSiteCell retEntryPoint = CallSiteCell.cells.get(4);
		if (retEntryPoint == null) try {
			retEntryPoint = CallSiteCell.keep(4, MethodHandles.lookup().findStatic(LineLengthCheck.class, "", resolverType()), null);
		} catch (ReflectiveOperationException reflectiveE) {
			retEntryPoint = CallSiteCell.keep(4, null, CallSiteCell.failure(reflectiveE));
		} catch (LinkageError linkageE) {retEntryPoint = CallSiteCell.keep(4, null, linkageE);}
		return (MethodHandle) retEntryPoint.get();
	}
	private static MethodType resolverType() {
		final Class<?>[] _parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
		return MethodType.methodType(Object.class, _parameters);
	}
	private static final class CallSiteCell {
		/**
		 * Holds either a linked value or the LinkageError from linking it; the five slots
		 * correspond to the indices used above.
		 */
		static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(5); final Object value; final LinkageError error;
		CallSiteCell(Object value, LinkageError error) {this.value = value;this.error = error;}
		/**
		 * compareAndSet lets only the first writer fill a slot, so threads racing through first
		 * use all get back the same stored cell.
		 */
		static CallSiteCell keep(int cell, Object value, LinkageError error) {cells.compareAndSet(cell, null, new CallSiteCell(value, error));return cells.get(cell);}
		Object get() {if (error != null) throw error; return value;}
		static Object constant(MethodHandle bootstrapper, Object... args) {
			// Rejects bootstrappers whose first parameter is not a Lookup, then casts the result
			// to the class passed at args[2].
			try {if (bootstrapper.type().parameterCount() < 2 || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				Object c = bootstrapper.invokeWithArguments(args); return MethodHandles.identity((Class<?>) args[2]).invoke(c);
			} catch (Error _error) {throw _error;} catch (Throwable _throw) {throw new BootstrapMethodError(_throw);}
		}
		static Object site(MethodHandle bootstrapper, Object... args) {
			try {Object c = bootstrapper.invokeWithArguments(args);
				if (!(c instanceof CallSite)) throw new ClassCastException();
				// The linked site's target type must equal the requested type at args[2],
				// otherwise linking fails.
				if (!((CallSite) c).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return c;
			} catch (Error _error) {throw _error;} catch (Throwable _throw) {throw new BootstrapMethodError(_throw);}
		}
		static LinkageError failure(ReflectiveOperationException reason) {
			// A LinkageError cause is reused directly; otherwise the reflective exception maps to
			// its matching error, for example NoSuchMethodException to NoSuchMethodError, with
			// IncompatibleClassChangeError as the fallback.
			if (reason.getCause() instanceof LinkageError) return (LinkageError) reason.getCause();
			LinkageError _reflective = new IncompatibleClassChangeError(reason.getMessage());
			if (reason instanceof NoSuchMethodException) _reflective = new NoSuchMethodError(reason.getMessage());
			if (reason instanceof IllegalAccessException) _reflective = new IllegalAccessError(reason.getMessage());
			if (reason instanceof NoSuchFieldException) _reflective = new NoSuchFieldError(reason.getMessage());
			_reflective.initCause(reason.getCause() == null ? reason : reason.getCause());
			return _reflective;
		}
		
		/**
		 * Rethrows any throwable unchecked, the same way sneakyThrow does.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable e) throws T {throw ((T) e);}
	}
}

/*
 * Turns class, method and field names into stored replacement names by hashing a lookup key and
 * finding it in a table of hash-to-name entries. The three public map methods each build a key
 * from an internal class name plus separator-joined member parts, then hand it to lookupMapping,
 * which hashes it with the shared digest, finds the encoded name in hashToName and recovers it
 * with xorDecode. Hits and misses alike are kept in resultCache, and member lookups that miss on
 * the class are retried on each supertype from getHierarchy, which caches per class name. When
 * digest is null or any step throws, the public methods return their input unchanged.
 */
package it.jalvedex.anticheat;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class NameMapper {

	private static int unusedCounter;
	/**
	 * Appended to the lookup key only when deriving the XOR keystream in xorDecode; the hash that
	 * selects the table entry uses the key alone.
	 */
	private static String salt;
	/**
	 * Encoding used to turn keys into bytes in both hashing steps, so it must match the one the
	 * table entries were built with.
	 */
	private static String charsetName;
	/**
	 * Shared by lookupMapping and xorDecode, each of which resets it first; while it is null every
	 * public map method returns its argument as given.
	 */
	private static MessageDigest digest;
	/**
	 * Keys are BigIntegers, built from base-36 text in loadEntries and from signed digest bytes in
	 * lookupMapping, so the two forms must agree numerically; values are the still-encoded names.
	 */
	private static ConcurrentHashMap hashToName;
	/**
	 * Class to internal-name pairs that mapClassName returns instead of the class's own name,
	 * affecting only the parameter part of method keys.
	 */
	private static ConcurrentHashMap classNameOverrides;

	private final static boolean verbose = false;

	/**
	 * Joins class name, member name and parameter names inside every lookup key.
	 */
	private static String separator;
	/**
	 * Lookup key to decoded name, or to the literal "" for a key already known to have no entry.
	 */
	private static ConcurrentHashMap resultCache;

	// class names to their supertype lists
	private static ConcurrentHashMap hierarchyCache;

	// The hidden string table is blank in this copy (see README): nothing is decoded from it.
	private final static String[] encodedTable = null;
	private final static String[] decodedTable = null;

	/**
	 * Fills the given map from two strings of the decoded table, each parsed by loadEntries.
	 */
	private static void loadDefaults(ConcurrentHashMap mapping) {
		loadEntries(mapping, decodeEntry(8450, -5013));
		loadEntries(mapping, decodeEntry(8451, -465));
	}

	// reserved mapping tables

	private static void reservedB(ConcurrentHashMap mapping) {
	}

	private static void reservedC(ConcurrentHashMap mapping) {
	}

	private static void reservedD(ConcurrentHashMap mapping) {
	}

	private static void reservedE(ConcurrentHashMap mapping) {
	}

	private static void reservedF(ConcurrentHashMap mapping) {
	}

	private static void reservedG(ConcurrentHashMap mapping) {
	}

	private static void reservedH(ConcurrentHashMap mapping) {
	}

	private static void reservedI(ConcurrentHashMap mapping) {
	}

	private static void reservedJ(ConcurrentHashMap mapping) {
	}

	private static void reservedK(ConcurrentHashMap mapping) {
	}

	/**
	 * Reads length-prefixed name/hash pairs and stores them keyed by the
	 * base-36 hash.
	 */
	private static void loadEntries(ConcurrentHashMap mapping, String entry) {
		int top = entry.length();
		int i, holder;
		String key, value;

		i = 0;
		// Each record is a length char and that many name chars, then a length char and that many
		// base-36 hash chars; e.g. the chars [3]"abc"[2]"1z" store 1*36+35 = 71 mapped to "abc".
		// The do-while reads before testing, so an empty string throws, as does a length running
		// past the end.
		do {
			holder = entry.charAt(i++);
			key = entry.substring(i, i + holder);
			i += key.length();
			holder = entry.charAt(i++);
			value = entry.substring(i, i + holder);
			i += value.length();
			mapping.put(new BigInteger(value, 36), key);
		} while (i < top);
	}

	/**
	 * Maps the class name in the given type name or descriptor, keeping array
	 * dimensions and the object type notation.
	 */
	public static String mapDescriptor(String src) {
		if (digest == null)
			return src;
		try {
			boolean descriptor;
			StringBuilder mapped;
			int arrayDim;
			// k is the index just past the last '[', which equals the array dimension count;
			// "[[Ljava/lang/String;" gives k = 2 and name "Ljava/lang/String;", and a plain name
			// gives k = 0.
			int k = src.lastIndexOf("[") + 1; // array dimensions
			String name = src.substring(k);

			// A single char left after the brackets is a primitive element type such as "[I",
			// which has no class to look up.
			if (k > 0 && name.length() == 1) {
				return src;
			}

			// Only the L...; form is stripped and rebuilt; an empty src throws here and falls
			// through to returning src.
			if (name.charAt(0) == 'L'
					&& name.charAt(name.length() - 1) == ';') {
				descriptor = true;
				name = name.substring(1, name.length() - 1);
			} else {
				descriptor = false;
			}

			// Dotted names like "a.b.C" are looked up as "a/b/C" and the result is turned back to
			// dots, so callers get the same style they passed in.
			boolean dotted = (name.indexOf('.')) > -1;
			if (dotted)
				name = name.replace('.', '/');

			// look up the mapped class name
			name = lookupMapping(name + separator);
			if (name == null)
				return src;

			// restore package separator
			if (dotted)
				name = name.replace('/', '.');

			// append array and class type notations
			mapped = new StringBuilder();
			// Rebuilds the prefix from k, so "[Lp/A;" whose class maps to "x" returns "[Lx;".
			for (arrayDim = 0; arrayDim < k; arrayDim++) {
				mapped.append('[');
			}

			if (descriptor) {
				mapped.append('L');
			}

			mapped.append(name);

			if (descriptor) {
				mapped.append(';');
			}

			return mapped.toString();
		} catch (Throwable e) {
		}
		return src;
	}

	/**
	 * Returns the mapped name of the given method, looking it up in the given
	 * class and then in its supertypes.
	 */
	public static String mapMethodName(String src, Class clazz, Class[] params) {
		if (digest == null || clazz == null) {
			return src;
		}
		try {
			String internalName, result;
			StringBuilder signature;
			int parameterCount, i;

			// get the internal class name
			internalName = clazz.getName().replace('.', '/');

			// signature
			signature = new StringBuilder();
			// Key layout is class + sep + name + sep + each parameter + sep; e.g. run(String) on
			// p.Foo gives "p/Foo" sep "run" sep "java/lang/String" sep.
			signature.append(separator);
			signature.append(src);
			signature.append(separator);

			// param types
			if (params != null && (parameterCount = params.length) > 0) {
				for (i = 0; i < parameterCount; i++) {
					// Parameter names go through mapClassName, so registered overrides change the
					// key; array parameters keep their descriptor form such as
					// "[Ljava/lang/String;".
					signature.append(mapClassName(params[i]));
					signature.append(separator);
				}
			}

			result = signature.toString();

			// lookup
			String mapped = lookupMapping(internalName + result);
			if (mapped != null)
				return mapped;

			// recurse supertypes
			mapped = searchHierarchy(clazz, result);
			if (mapped == null) {
				return src;
			}
			return mapped;
		} catch (Throwable e) {
		}
		return src;
	}

	/**
	 * Returns the mapped name of the given field, looking it up in the given
	 * class and then in its supertypes.
	 */
	public static String mapFieldName(Class clazz, String src) {
		if (digest == null || clazz == null) {
			return src;
		}
		try {
			String internalName, result;
			StringBuilder signature;

			// get the internal class name
			internalName = clazz.getName().replace('.', '/');

			// signature
			signature = new StringBuilder();
			// Field keys end right after the name with no trailing separator, which keeps them
			// distinct from a no-argument method key of the same name.
			signature.append(separator);
			signature.append(src);
			result = signature.toString();

			// lookup
			String mapped = lookupMapping(internalName + result);
			if (mapped != null)
				return mapped;

			// recurse supertypes
			mapped = searchHierarchy(clazz, result);
			if (mapped == null) {
				return src;
			}
			return mapped;
		} catch (Throwable e) {
		}
		return src;
	}

	/*
	 * The mapping logic
	 */

	/**
	 * Search in context and returns the mapped (obfuscated) name.
	 */
	private static String lookupMapping(String key) {
		// A cached value, including the "" miss marker, skips hashing entirely.
		String mapped = (String) resultCache.get(key);
		if (mapped == null && mapped != "") {
			// hash the key to find the stored entry
			digest.reset();
			try {
				digest.update(key.getBytes(charsetName));
			} catch (UnsupportedEncodingException e1) {
			}
			byte[] hashed = digest.digest();

			// hashed bytes to number and lookup mapping
			BigInteger hash = new BigInteger(hashed);
			String name = (String) hashToName.get(hash);
			if (name != null) {
				// The entry is decoded with the same full key, so the stored text is only readable
				// for the key that located it.
				mapped = xorDecode(key, name);
				resultCache.put(key, mapped);
			} else {
				// Recording the miss as "" spares later calls for the same key from hashing again.
				resultCache.put(key, "");
			}
		}
		// The comparison is by reference and matches the "" literal stored on a miss, turning it
		// back into null for callers.
		return mapped != "" ? mapped : null;
	}

	/**
	 * Recover the stored names.
	 */
	private static String xorDecode(String key, String encoded) {
		NameMapper.digest.reset();
		byte[] keyed = null;
		try {
			// The keystream is the digest of the key followed by salt, one byte per char position.
			keyed = (key + NameMapper.salt).getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {
		}
		NameMapper.digest.update(keyed);
		byte[] hashed = NameMapper.digest.digest();
		char[] encodedBits = encoded.toCharArray();
		StringBuilder result = new StringBuilder(encodedBits.length);
		for (int i = 0; i < encodedBits.length; i++) {
			char encodedBit = encodedBits[i];
			// maximum salt length is hash length
			byte salt = (i < hashed.length - 1) ? hashed[i] : hashed[i
					% hashed.length];
			// The byte sign-extends before the XOR, so a negative byte such as -1 flips all 16
			// bits of the char, not just the low 8.
			result.append((char) (encodedBit ^ salt));
		}
		return result.toString();
	}

	/**
	 * Searches a class and its hierarchy doing lookups with the desired suffix.
	 */
	private static String searchHierarchy(Class clazz, String suffix) {
		// lookup supertypes
		ArrayList affectedClasses = getHierarchy(clazz);
		int total = affectedClasses.size();
		// Supertypes are tried in getHierarchy order and the first hit wins, so a name stored for
		// a nearer superclass hides one stored for an interface later in the list.
		for (int i = 0; i < total; i++) {
			String ancestor = (String) affectedClasses.get(i);
			// lookup
			String result = lookupMapping(ancestor + suffix);
			if (result != null)
				return result;
		}
		return null;
	}

	/**
	 * Returns the internal name of the given class, or its override if one is
	 * registered.
	 */
	private static String mapClassName(Class clazz) {
		// Overrides take precedence over the class's own internal name.
		if (classNameOverrides.containsKey(clazz)) {
			return (String) classNameOverrides.get(clazz);
		}
		return clazz.getName().replace('.', '/');
	}

	/**
	 * Returns the internal names of all supertypes of the given class, cached
	 * by class name.
	 */
	private static ArrayList getHierarchy(Class clazz) {
		String className = clazz.getName();
		// Keyed by getName alone, and the returned list is the cached instance itself, shared by
		// every caller.
		ArrayList names = (ArrayList) hierarchyCache.get(className);
		if (names != null) {
			return names;
		}
		names = new ArrayList();

		// append supertypes hierarchy
		collectSupertypes(clazz, names, new ConcurrentHashMap());

		// cache and return
		hierarchyCache.put(className, names);
		return names;
	}

	/**
	 * Collect the hierarchy of a class, including inherited interfaces and
	 * superclasses.
	 */
	private static void collectSupertypes(Class clazz, ArrayList names,
			ConcurrentHashMap visitedMap) {
		// Walks depth-first: the superclass and all of its supertypes come before the class's own
		// interfaces. For C extends B implements I, J, with B implements I, the list is B, Object,
		// I, J.
		Class superClass = clazz.getSuperclass();
		// visitedMap keeps each type once, so an interface reached through several paths is listed
		// at its first position only.
		if (superClass != null && !visitedMap.containsKey(superClass)) {
			names.add(internalName(superClass));
			visitedMap.put(superClass, superClass);
			collectSupertypes(superClass, names, visitedMap);
		}
		// Interfaces report a null superclass, so for them only their superinterfaces are added.
		Class[] interfaces = clazz.getInterfaces();
		int interfaceCount = interfaces.length;
		for (int i = 0; i < interfaceCount; i++) {
			Class current = interfaces[i];
			if (!visitedMap.containsKey(current)) {
				names.add(internalName(current));
				visitedMap.put(current, current);
				collectSupertypes(current, names, visitedMap);
			}
		}
	}

	private static String internalName(Class c) {
		return c.getName().replace('.', '/');
	}

	/**
	 * Decodes an encoded string and caches the result.
	 * 
	 * @param slot
	 *            internal position in table
	 * @param rootKey
	 *            key for decoding
	 */
	private static String decodeEntry(int slot, int rootKey) {
		// The incoming slot is scrambled by an XOR and cut to 16 bits before it indexes the
		// tables.
		slot = (slot ^ 8451) & 65535;
		// Each slot is decoded once and then served from decodedTable.
		if (decodedTable[slot] == null) {
			// get base chars
			char[] rawEntry = NameMapper.encodedTable[slot].toCharArray();

			// get base index
			int baseIndex = (rawEntry[0] & 0xFF);
			int base;
			switch (baseIndex) {

			case 0:
				base = 17;
				break;

			case 1:
				base = 241;
				break;

			case 2:
				base = 124;
				break;

			case 3:
				base = 248;
				break;

			case 4:
				base = 202;
				break;

			case 5:
				base = 159;
				break;

			case 6:
				base = 14;
				break;

			case 7:
				base = 118;
				break;

			case 8:
				base = 107;
				break;

			case 9:
				base = 131;
				break;

			case 10:
				base = 229;
				break;

			case 11:
				base = 133;
				break;

			case 12:
				base = 58;
				break;

			case 13:
				base = 150;
				break;

			case 14:
				base = 93;
				break;

			case 15:
				base = 92;
				break;

			case 16:
				base = 43;
				break;

			case 17:
				base = 83;
				break;

			case 18:
				base = 44;
				break;

			case 19:
				base = 13;
				break;

			case 20:
				base = 220;
				break;

			case 21:
				base = 146;
				break;

			case 22:
				base = 231;
				break;

			case 23:
				base = 238;
				break;

			case 24:
				base = 197;
				break;

			case 25:
				base = 30;
				break;

			case 26:
				base = 158;
				break;

			case 27:
				base = 216;
				break;

			case 28:
				base = 181;
				break;

			case 29:
				base = 225;
				break;

			case 30:
				base = 103;
				break;

			case 31:
				base = 94;
				break;

			case 32:
				base = 137;
				break;

			case 33:
				base = 200;
				break;

			case 34:
				base = 245;
				break;

			case 35:
				base = 155;
				break;

			case 36:
				base = 1;
				break;

			case 37:
				base = 134;
				break;

			case 38:
				base = 27;
				break;

			case 39:
				base = 47;
				break;

			case 40:
				base = 35;
				break;

			case 41:
				base = 11;
				break;

			case 42:
				base = 168;
				break;

			case 43:
				base = 207;
				break;

			case 44:
				base = 112;
				break;

			case 45:
				base = 12;
				break;

			case 46:
				base = 31;
				break;

			case 47:
				base = 219;
				break;

			case 48:
				base = 240;
				break;

			case 49:
				base = 223;
				break;

			case 50:
				base = 212;
				break;

			case 51:
				base = 182;
				break;

			case 52:
				base = 63;
				break;

			case 53:
				base = 175;
				break;

			case 54:
				base = 81;
				break;

			case 55:
				base = 178;
				break;

			case 56:
				base = 56;
				break;

			case 57:
				base = 125;
				break;

			case 58:
				base = 8;
				break;

			case 59:
				base = 5;
				break;

			case 60:
				base = 213;
				break;

			case 61:
				base = 191;
				break;

			case 62:
				base = 29;
				break;

			case 63:
				base = 170;
				break;

			case 64:
				base = 102;
				break;

			case 65:
				base = 195;
				break;

			case 66:
				base = 176;
				break;

			case 67:
				base = 25;
				break;

			case 68:
				base = 22;
				break;

			case 69:
				base = 166;
				break;

			case 70:
				base = 217;
				break;

			case 71:
				base = 70;
				break;

			case 72:
				base = 20;
				break;

			case 73:
				base = 84;
				break;

			case 74:
				base = 97;
				break;

			case 75:
				base = 130;
				break;

			case 76:
				base = 151;
				break;

			case 77:
				base = 234;
				break;

			case 78:
				base = 42;
				break;

			case 79:
				base = 117;
				break;

			case 80:
				base = 33;
				break;

			case 81:
				base = 177;
				break;

			case 82:
				base = 0;
				break;

			case 83:
				base = 139;
				break;

			case 84:
				base = 251;
				break;

			case 85:
				base = 121;
				break;

			case 86:
				base = 243;
				break;

			case 87:
				base = 114;
				break;

			case 88:
				base = 237;
				break;

			case 89:
				base = 55;
				break;

			case 90:
				base = 148;
				break;

			case 91:
				base = 163;
				break;

			case 92:
				base = 236;
				break;

			case 93:
				base = 132;
				break;

			case 94:
				base = 161;
				break;

			case 95:
				base = 189;
				break;

			case 96:
				base = 221;
				break;

			case 97:
				base = 143;
				break;

			case 98:
				base = 190;
				break;

			case 99:
				base = 144;
				break;

			case 100:
				base = 54;
				break;

			case 101:
				base = 206;
				break;

			case 102:
				base = 38;
				break;

			case 103:
				base = 32;
				break;

			case 104:
				base = 6;
				break;

			case 105:
				base = 253;
				break;

			case 106:
				base = 187;
				break;

			case 107:
				base = 52;
				break;

			case 108:
				base = 45;
				break;

			case 109:
				base = 129;
				break;

			case 110:
				base = 203;
				break;

			case 111:
				base = 116;
				break;

			case 112:
				base = 165;
				break;

			case 113:
				base = 153;
				break;

			case 114:
				base = 123;
				break;

			case 115:
				base = 156;
				break;

			case 116:
				base = 138;
				break;

			case 117:
				base = 167;
				break;

			case 118:
				base = 18;
				break;

			case 119:
				base = 171;
				break;

			case 120:
				base = 162;
				break;

			case 121:
				base = 193;
				break;

			case 122:
				base = 68;
				break;

			case 123:
				base = 64;
				break;

			case 124:
				base = 192;
				break;

			case 125:
				base = 215;
				break;

			case 126:
				base = 46;
				break;

			case 127:
				base = 59;
				break;

			case 128:
				base = 250;
				break;

			case 129:
				base = 41;
				break;

			case 130:
				base = 214;
				break;

			case 131:
				base = 65;
				break;

			case 132:
				base = 24;
				break;

			case 133:
				base = 110;
				break;

			case 134:
				base = 76;
				break;

			case 135:
				base = 230;
				break;

			case 136:
				base = 37;
				break;

			case 137:
				base = 57;
				break;

			case 138:
				base = 34;
				break;

			case 139:
				base = 67;
				break;

			case 140:
				base = 157;
				break;

			case 141:
				base = 9;
				break;

			case 142:
				base = 208;
				break;

			case 143:
				base = 199;
				break;

			case 144:
				base = 172;
				break;

			case 145:
				base = 89;
				break;

			case 146:
				base = 3;
				break;

			case 147:
				base = 72;
				break;

			case 148:
				base = 10;
				break;

			case 149:
				base = 74;
				break;

			case 150:
				base = 173;
				break;

			case 151:
				base = 82;
				break;

			case 152:
				base = 127;
				break;

			case 153:
				base = 23;
				break;

			case 154:
				base = 233;
				break;

			case 155:
				base = 235;
				break;

			case 156:
				base = 188;
				break;

			case 157:
				base = 86;
				break;

			case 158:
				base = 75;
				break;

			case 159:
				base = 147;
				break;

			case 160:
				base = 90;
				break;

			case 161:
				base = 101;
				break;

			case 162:
				base = 19;
				break;

			case 163:
				base = 164;
				break;

			case 164:
				base = 60;
				break;

			case 165:
				base = 71;
				break;

			case 166:
				base = 224;
				break;

			case 167:
				base = 7;
				break;

			case 168:
				base = 98;
				break;

			case 169:
				base = 244;
				break;

			case 170:
				base = 252;
				break;

			case 171:
				base = 104;
				break;

			case 172:
				base = 149;
				break;

			case 173:
				base = 194;
				break;

			case 174:
				base = 184;
				break;

			case 175:
				base = 16;
				break;

			case 176:
				base = 141;
				break;

			case 177:
				base = 183;
				break;

			case 178:
				base = 88;
				break;

			case 179:
				base = 226;
				break;

			case 180:
				base = 95;
				break;

			case 181:
				base = 115;
				break;

			case 182:
				base = 109;
				break;

			case 183:
				base = 100;
				break;

			case 184:
				base = 145;
				break;

			case 185:
				base = 51;
				break;

			case 186:
				base = 246;
				break;

			case 187:
				base = 62;
				break;

			case 188:
				base = 186;
				break;

			case 189:
				base = 96;
				break;

			case 190:
				base = 218;
				break;

			case 191:
				base = 120;
				break;

			case 192:
				base = 209;
				break;

			case 193:
				base = 15;
				break;

			case 194:
				base = 99;
				break;

			case 195:
				base = 136;
				break;

			case 196:
				base = 91;
				break;

			case 197:
				base = 180;
				break;

			case 198:
				base = 239;
				break;

			case 199:
				base = 169;
				break;

			case 200:
				base = 78;
				break;

			case 201:
				base = 49;
				break;

			case 202:
				base = 111;
				break;

			case 203:
				base = 48;
				break;

			case 204:
				base = 198;
				break;

			case 205:
				base = 4;
				break;

			case 206:
				base = 69;
				break;

			case 207:
				base = 119;
				break;

			case 208:
				base = 80;
				break;

			case 209:
				base = 185;
				break;

			case 210:
				base = 126;
				break;

			case 211:
				base = 201;
				break;

			case 212:
				base = 210;
				break;

			case 213:
				base = 174;
				break;

			case 214:
				base = 21;
				break;

			case 215:
				base = 106;
				break;

			case 216:
				base = 128;
				break;

			case 217:
				base = 85;
				break;

			case 218:
				base = 255;
				break;

			case 219:
				base = 50;
				break;

			case 220:
				base = 232;
				break;

			case 221:
				base = 160;
				break;

			case 222:
				base = 154;
				break;

			case 223:
				base = 105;
				break;

			case 224:
				base = 40;
				break;

			case 225:
				base = 39;
				break;

			case 226:
				base = 211;
				break;

			case 227:
				base = 140;
				break;

			case 228:
				base = 247;
				break;

			case 229:
				base = 113;
				break;

			case 230:
				base = 204;
				break;

			case 231:
				base = 254;
				break;

			case 232:
				base = 36;
				break;

			case 233:
				base = 249;
				break;

			case 234:
				base = 66;
				break;

			case 235:
				base = 79;
				break;

			case 236:
				base = 205;
				break;

			case 237:
				base = 227;
				break;

			case 238:
				base = 87;
				break;

			case 239:
				base = 108;
				break;

			case 240:
				base = 61;
				break;

			case 241:
				base = 122;
				break;

			case 242:
				base = 77;
				break;

			case 243:
				base = 26;
				break;

			case 244:
				base = 222;
				break;

			case 245:
				base = 242;
				break;

			case 246:
				base = 196;
				break;

			case 247:
				base = 53;
				break;

			case 248:
				base = 228;
				break;

			case 249:
				base = 152;
				break;

			case 250:
				base = 135;
				break;

			case 251:
				base = 73;
				break;

			case 252:
				base = 179;
				break;

			case 253:
				base = 2;
				break;

			case 254:
				base = 142;
				break;

			default:
				base = 28;
				break;
			}
			// Two 8-bit keys come from rootKey's low byte and bits 8 to 15, each minus base and
			// wrapped into 0..255; e.g. a low byte of 10 with base 17 gives 10 - 17 + 256 = 249.
			int xorKey1FromBase = (rootKey & 0xFF) - base;
			if (xorKey1FromBase < 0) {
				xorKey1FromBase += 256;
			}
			int xorKey2FromBase = (((rootKey & 0xFFFF) >>> 8) - base);
			if (xorKey2FromBase < 0) {
				xorKey2FromBase += 256;
			}

			// decrypt
			for (int i = 0; i < rawEntry.length; i++) {
				// Even positions use the first key and odd positions the second. After each char,
				// its key is rotated right by 3 within 8 bits (1 becomes 32) and XORed with the
				// char just decoded, so every key depends on earlier output and the chars must be
				// decoded in order from the start.
				if (i % 2 == 0) {
					rawEntry[i] = (char) (rawEntry[i] ^ xorKey1FromBase);
					xorKey1FromBase = ((xorKey1FromBase >>> 3 | xorKey1FromBase << 5) ^ rawEntry[i]) & 0xFF;
				} else {
					rawEntry[i] = (char) (rawEntry[i] ^ xorKey2FromBase);
					xorKey2FromBase = ((xorKey2FromBase >>> 3 | xorKey2FromBase << 5) ^ rawEntry[i]) & 0xFF;
				}
			}
			// Interning makes repeated decodes of equal text share one String instance.
			decodedTable[slot] = new String(rawEntry).intern();
		}
		return decodedTable[slot];
	}
}

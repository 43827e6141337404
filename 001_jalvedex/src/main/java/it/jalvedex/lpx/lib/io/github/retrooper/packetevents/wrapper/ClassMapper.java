/*
 * Translates class descriptors, method names and field names into replacement names by hashing a
 * lookup key with the shared MessageDigest and finding that hash in a table loaded from packed
 * strings. Each public remap method builds a key from an internal class name plus separator-joined
 * parts and asks lookupHash. Method and field lookups that miss on the owner itself retry with
 * each superclass and interface gathered by hierarchyOf. A found name is XOR-unmasked with a
 * digest of the key plus salt and memoized in cache, so later calls skip hashing. Every path
 * returns its input unchanged while digest is null, when nothing matches, or when anything throws.
 */
package it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ClassMapper {

    // The hidden string table is blank in this copy (see README): nothing is decoded from it.
    private static final String[] encoded = null;
    private static final boolean enabled = false;

    /**
     * Memo for decode, indexed by the same slot as encoded; a non-null slot is returned without
     * decoding again.
     */
    private static final String[] decoded = null;

    private static int counter;
    /**
     * Charset used to turn lookup keys into bytes, both for the table hash and for the unmasking
     * digest.
     */
    private static String charset;
    /**
     * Appended to the key before hashing in xorWithDigest, so the unmasking bytes differ from the
     * table hash of the same key.
     */
    private static String salt;
    /**
     * Joins the parts of every lookup key; class keys end with one separator, and member keys put
     * one between owner, member name and each argument type.
     */
    private static String separator;
    /**
     * One digest shared by every lookup; each use resets it first, so hashing in lookupHash and
     * xorWithDigest never mixes input.
     */
    private static MessageDigest digest;

    /**
     * Maps the signed BigInteger value of a key's hash to the still-masked replacement name;
     * filled by putEncodedEntries.
     */
    private static ConcurrentHashMap hashToName;
    /**
     * Class to name used for argument types in method keys; classes absent here use their internal
     * slash-separated name.
     */
    private static ConcurrentHashMap classNames;
    /**
     * Lookup key to unmasked result; a miss is stored as an empty string so a repeated miss also
     * skips hashing.
     */
    private static ConcurrentHashMap cache;
    /**
     * Class name to the ordered list of ancestor internal names built by collectHierarchy.
     */
    private static ConcurrentHashMap hierarchyCache;


    /**
     * Loads hashToName from fourteen packed strings, each produced by decode and split into
     * entries by putEncodedEntries.
     */
    private static void populateDefaults(ConcurrentHashMap map) {
        // @off
        putEncodedEntries(map, decode(-23554,-6347));
        putEncodedEntries(map, decode(-23564,21795));
        putEncodedEntries(map, decode(-23558,-14113));
        putEncodedEntries(map, decode(-23563,3174));
        putEncodedEntries(map, decode(-23557,19474));
        putEncodedEntries(map, decode(-23567,-10833));
        putEncodedEntries(map, decode(-23561,9906));
        putEncodedEntries(map, decode(-23556,7104));
        putEncodedEntries(map, decode(-23568,8772));
        putEncodedEntries(map, decode(-23555,20203));
        putEncodedEntries(map, decode(-23559,-23862));
        putEncodedEntries(map, decode(-23560,-17248));
        putEncodedEntries(map, decode(-23562,14811));
        putEncodedEntries(map, decode(-23553,-29317));
        // @on
    }

    private static void populateB(ConcurrentHashMap map) {
    }

    private static void populateC(ConcurrentHashMap map) {
    }

    private static void populateD(ConcurrentHashMap map) {
    }

    private static void populateE(ConcurrentHashMap map) {
    }

    private static void populateF(ConcurrentHashMap map) {
    }

    private static void populateG(ConcurrentHashMap map) {
    }

    private static void populateH(ConcurrentHashMap map) {
    }

    private static void populateI(ConcurrentHashMap map) {
    }

    private static void populateJ(ConcurrentHashMap map) {
    }

    private static void populateK(ConcurrentHashMap map) {
    }



    /**
     * Parses back-to-back records, each made of a char holding the name length, the name, a char
     * holding the hash length, and the hash as base-36 digits. For example, the chars
     * 3,'a','b','c',2,'1','z' store "abc" under 1*36+35 = 71. The loop is do-while, so an empty
     * string throws at the first charAt, and a record cut short throws from substring.
     */
    private static void putEncodedEntries(ConcurrentHashMap map, String s) {
        int pos = 0;
        int len = s.length();
        do {
            // The length is the char's numeric value, so one name can be up to 65535 chars long.
            final int nameLen = s.charAt(pos++);
            final String name = s.substring(pos, pos + nameLen);
            pos += name.length();
            final int hashLen = s.charAt(pos++);
            final String hash = s.substring(pos, pos + hashLen);
            pos += hash.length();
            // A leading minus in the digits gives a negative key, which is how hashes whose top
            // bit is set can match the signed value built in lookupHash. The stored name is still
            // masked; lookupHash unmasks it.
            map.put(new BigInteger(hash, 36), name);
        } while (pos < len);
    }
    
    /**
     * Remap a type descriptor to its mapped value.
     * @param descriptor Java descriptor value ex: <code>Ljava/lang/Object;</code>
     * @return remapped descriptor
     */
    public static String remapDescriptor(String descriptor) {
        // Without a digest nothing can be hashed, so the descriptor passes through.
        if (digest == null) return descriptor;
        try {
            // handle any array prefixes
            final int arrayPrefixIndex = descriptor.lastIndexOf("[") + 1;
            // For "[[I" the last '[' sits at 1, so the prefix length is 2 and the suffix is "I".
            String suffix = descriptor.substring(arrayPrefixIndex);
            // Arrays of primitives have a one-char suffix and are returned as is; a bare one-char
            // descriptor has no prefix, so it still goes on to a lookup.
            if (arrayPrefixIndex > 0 && suffix.length() == 1) {
                return descriptor;
            }
            
            boolean isomitted = false;
            // "Ljava/lang/Object;" becomes "java/lang/Object" for the lookup and is rewrapped
            // below. An empty descriptor throws at charAt(0) and comes back unchanged through the
            // catch.
            if (suffix.charAt(0) == 'L' && suffix.charAt(suffix.length() - 1) == ';') {
                isomitted = true;
                suffix = suffix.substring(1, suffix.length() - 1);
            }
            // Dotted class names are looked up in slash form and turned back to dots afterwards,
            // so the caller gets the same style it passed.
            boolean dotformat = suffix.indexOf('.') > -1;
            if (dotformat) suffix = suffix.replace('.', '/');
            // Class keys are the internal name followed by one separator.
            suffix = lookupHash(suffix + separator);
            if (suffix == null) return descriptor;
            if (dotformat) suffix = suffix.replace('/', '.');
            
            final StringBuilder sb = new StringBuilder();
            // Rebuilds the original shape around the new name: "[Lfoo/A;" with a mapping to "x/y"
            // gives prefix length 1 and returns "[Lx/y;".
            for (int i = 0; i < arrayPrefixIndex; i++) {
                sb.append('[');
            }
            if (isomitted) {
                sb.append('L');
            }
            sb.append(suffix);
            if (isomitted) {
                sb.append(';');
            }
            return sb.toString();
        } catch (Throwable t) {
            return descriptor;
        }
    }

    /**
     * Remap any method name to a mapped value.
     * @param methodName the method name
     * @param methodOwner the {@link Class} that owns the method being mapped
     * @param methodArguments list of {@link Class} that represents the method arguments for method mapping
     * @return method lookup name if found. Otherwise will return the passed in method name value.
     */
    public static String remapMethod(String methodName, Class methodOwner, Class methodArguments[]) {
        // A null owner leaves no key to build, so the name is returned unchanged.
        if (digest == null || methodOwner == null) {
            return methodName;
        }
        
        try {
            final String owner = methodOwner.getName().replace('.', '/');
            final StringBuilder sb = new StringBuilder();
            // Writing S for the separator, run(String) on owner a/B gives the key
            // "a/BSrunSjava/lang/StringS"; a method with no arguments still ends in S after its
            // name.
            sb.append(separator);
            sb.append(methodName);
            sb.append(separator);
            
            if (methodArguments != null && methodArguments.length > 0) {
                for (int i = 0; i < methodArguments.length; i++) {
                    // Argument types go through mappedClassName; a null element throws and the
                    // catch returns the original name.
                    sb.append(mappedClassName(methodArguments[i]));
                    sb.append(separator);
                }
            }

            final String suffix = sb.toString();
            // The owner's own entry wins; only on a miss is the same suffix tried against each
            // ancestor.
            final String lookupName = lookupHash(owner + suffix);
            if (lookupName != null) return lookupName;

            final String lookupName2 = lookupInHierarchy(methodOwner, suffix);
            if (lookupName2 == null) return methodName;
            return lookupName2;
        } catch (Throwable t) {
            return methodName;
        }
    }
    
    /**
     * Remap any field name to a mapped value.
     * @param fieldOwner the {@link Class} that owns the field being mapped
     * @param fieldName the field name
     * @return the lookup name if found. Otherwise will return the passed in field name value.
     */
    public static String remapField(Class fieldOwner, String fieldName) {
        if (digest == null || fieldOwner == null) {
            return fieldName;
        }
        
        try {
            final String owner = fieldOwner.getName().replace('.', '/');
            final StringBuilder sb = new StringBuilder();
            sb.append(separator);
            // Field keys have no trailing separator, so field "x" (key a/BSx) and no-argument
            // method "x" (key a/BSxS) never share a key.
            sb.append(fieldName);
            
            final String suffix = sb.toString();
            final String lookupName = lookupHash(owner + suffix);
            if (lookupName != null) return lookupName;
            
            // Lets a field declared in an ancestor be found through a subclass owner.
            final String lookupName2 = lookupInHierarchy(fieldOwner, suffix);
            if (lookupName2 == null) return fieldName;
            return lookupName2;            
        } catch (Throwable t) {
            return fieldName;
        }
    }

    private static String lookupHash(String key) {
        // A hit, including the empty-string miss marker, skips the digest entirely.
        String lookupName = (String) cache.get(key);
        if (lookupName == null && lookupName != "") {
            // Reset clears any bytes left from an earlier key, since the digest is shared with
            // xorWithDigest.
            digest.reset();
            try {
                digest.update(key.getBytes(charset));
            } catch (UnsupportedEncodingException e) {
                //Ignored
            }
            final byte[] hash = digest.digest();
            // The byte array is read as a signed two's-complement number, so any hash whose first
            // byte has its top bit set gives a negative key.
            final BigInteger bigint = new BigInteger(hash);
            lookupName = (String) hashToName.get(bigint);
            if (lookupName != null) {
                // xor the lookup hash cache value before caching
                lookupName = xorWithDigest(key, lookupName);
                cache.put(key, lookupName);
            } else {
                cache.put(key, "");
            }
        }
        
        // Turns the miss marker back into null for callers.
        if (lookupName == "") return null;
        return lookupName;
    }
    
    /**
     * Derives a mask from the digest of key plus salt and XORs it into the stored name char by
     * char. Applying it a second time with the same key restores the input.
     */
    private static String xorWithDigest(String key, String realvalue) {
        digest.reset();
        byte[] ksbytes = null;
        try {
            ksbytes = (key + salt).getBytes(charset);
        } catch (UnsupportedEncodingException ue) {
            //Ignored
        }
        digest.update(ksbytes);
        byte[] hash = digest.digest();
        
        char[] a1 = realvalue.toCharArray();
        StringBuilder sb = new StringBuilder(a1.length);
        
        for (int i = 0; i < a1.length; i++) {
            char c = a1[i];

            byte b = 0;
            // Both branches pick hash[i % hash.length]; with a 20-byte digest, char 25 uses byte
            // 5.
            if (i < hash.length - 1) {
                b = hash[i];
            } else {
                int index = i % (hash.length);
                b = hash[index];
            }
            
            // The byte is sign-extended before the XOR, so a negative byte also flips the char's
            // high bits: 'a' (0x61) XOR byte -1 gives 0xFF9E.
            sb.append((char) (c ^ b));
        }

        return sb.toString();

    }
    
    /**
     * Tries ancestors in the order hierarchyOf lists them and returns the first hit, so a
     * superclass entry is found before an interface entry. The class itself is not in the list;
     * callers check it before calling here.
     */
    private static String lookupInHierarchy(Class c, String methodKey) {
        final ArrayList arrayList = hierarchyOf(c);

        for (int i = 0, len = arrayList.size(); i < len; i++) {
            final String s = (String) arrayList.get(i);
            final String s2 = lookupHash(s + methodKey);
            if (s2 != null) return s2;
        }

        return null;
    }   
    
    /**
     * Supplies argument-type names for method keys, preferring a classNames entry over the
     * internal name.
     */
    private static String mappedClassName(Class c) {
        if (classNames.containsKey(c)) {
            return (String) classNames.get(c);
        }
        return c.getName().replace('.', '/');
    }
    
    /**
     * Builds each class's ancestor list once and then serves it from hierarchyCache. The cache is
     * keyed by name, so same-named classes from different loaders share one list. Two first calls
     * at once may both build it, and the later put replaces the earlier one.
     */
    private static ArrayList hierarchyOf(Class c) {
        final String className = c.getName();
        ArrayList hierarchy = (ArrayList) hierarchyCache.get(className);
        if (hierarchy == null) {
            hierarchy = new ArrayList();
            // A fresh skip map per build stops an interface reached by several paths from being
            // listed twice.
            collectHierarchy(c, hierarchy, new ConcurrentHashMap());
            hierarchyCache.put(className, hierarchy);
        }
        return hierarchy;
    }
    
    /**
     * Walks depth first: the superclass and all of its ancestors come before c's own interfaces.
     * For C extends B implements I, with B extending Object, the list is B, java/lang/Object, I.
     * Interfaces have no superclass, so only their super-interfaces are followed.
     */
    private static void collectHierarchy(Class c, ArrayList arrayList, ConcurrentHashMap skiplist) {
        final Class superclass = c.getSuperclass();
        if (superclass != null && !skiplist.containsKey(superclass)) {
            arrayList.add(internalName(superclass));
            skiplist.put(superclass, superclass);
            collectHierarchy(superclass, arrayList, skiplist);
        }

        Class[] interfaces = c.getInterfaces();

        for (int i = 0; i < interfaces.length; i++) {
            Class iface = interfaces[i];
            if (!skiplist.containsKey(iface)) {
                arrayList.add(internalName(iface));
                skiplist.put(iface, iface);
                collectHierarchy(iface, arrayList, skiplist);
            }
        }      
    }
    
    private static String internalName(Class c) {
        return c.getName().replace('.', '/');
    }

    /**
     * Unpacks one string from encoded and memoizes it in decoded. The low 16 bits of id, after the
     * fixed XOR, pick the slot. seed supplies the two starting key bytes.
     */
    private static String decode(int id, int seed) {
        int cache = (id ^ 0xffffa3fd) & 0xffff;
        // Only the first request for a slot pays for decoding; later calls return the interned
        // string.
        if (decoded[cache] == null) {
            char[] carray = encoded[cache].toCharArray();

            // The low byte of the first char selects the starting key from the table below; any
            // value without a case falls to the default.
            int initkey = -1;

            // @off
            switch(carray[0] & 255){case 0:initkey=47;break;case 1:initkey=78;break;case 2:initkey=131;break;case 3:initkey=192;break;case 4:initkey=32;break;
            case 5:initkey=97;break;case 6:initkey=153;break;case 7:initkey=123;break;case 8:initkey=183;break;case 9:initkey=96;break;case 10:initkey=23;break;
            case 11:initkey=44;break;case 12:initkey=113;break;case 13:initkey=26;break;case 14:initkey=238;break;case 15:initkey=146;break;case 16:initkey=20;break;
            case 17:initkey=90;break;case 18:initkey=48;break;case 19:initkey=75;break;case 20:initkey=81;break;case 21:initkey=77;break;case 22:initkey=155;break;
            case 23:initkey=181;break;case 24:initkey=210;break;case 25:initkey=21;break;case 26:initkey=203;break;case 27:initkey=243;break;case 28:initkey=164;break;
            case 29:initkey=106;break;case 30:initkey=194;break;case 31:initkey=71;break;case 32:initkey=176;break;case 33:initkey=209;break;case 34:initkey=4;break;
            case 35:initkey=37;break;case 36:initkey=253;break;case 37:initkey=151;break;case 38:initkey=227;break;case 39:initkey=74;break;case 40:initkey=134;break;
            case 41:initkey=28;break;case 42:initkey=7;break;case 43:initkey=79;break;case 44:initkey=34;break;case 45:initkey=221;break;case 46:initkey=109;break;
            case 47:initkey=255;break;case 48:initkey=111;break;case 49:initkey=53;break;case 50:initkey=149;break;case 51:initkey=122;break;case 52:initkey=38;break;
            case 53:initkey=138;break;case 54:initkey=3;break;case 55:initkey=166;break;case 56:initkey=29;break;case 57:initkey=61;break;case 58:initkey=120;break;
            case 59:initkey=110;break;case 60:initkey=87;break;case 61:initkey=167;break;case 62:initkey=245;break;case 63:initkey=211;break;case 64:initkey=12;break;
            case 65:initkey=15;break;case 66:initkey=230;break;case 67:initkey=179;break;case 68:initkey=16;break;case 69:initkey=22;break;case 70:initkey=76;break;
            case 71:initkey=239;break;case 72:initkey=95;break;case 73:initkey=85;break;case 74:initkey=127;break;case 75:initkey=186;break;case 76:initkey=58;break;
            case 77:initkey=213;break;case 78:initkey=107;break;case 79:initkey=70;break;case 80:initkey=173;break;case 81:initkey=214;break;case 82:initkey=69;break;
            case 83:initkey=25;break;case 84:initkey=86;break;case 85:initkey=13;break;case 86:initkey=206;break;case 87:initkey=56;break;case 88:initkey=129;break;
            case 89:initkey=54;break;case 90:initkey=207;break;case 91:initkey=248;break;case 92:initkey=35;break;case 93:initkey=249;break;case 94:initkey=36;break;
            case 95:initkey=115;break;case 96:initkey=132;break;case 97:initkey=98;break;case 98:initkey=94;break;case 99:initkey=244;break;case 100:initkey=228;break;
            case 101:initkey=231;break;case 102:initkey=223;break;case 103:initkey=19;break;case 104:initkey=117;break;case 105:initkey=191;break;case 106:initkey=185;break;
            case 107:initkey=198;break;case 108:initkey=89;break;case 109:initkey=147;break;case 110:initkey=67;break;case 111:initkey=62;break;case 112:initkey=222;break;
            case 113:initkey=219;break;case 114:initkey=55;break;case 115:initkey=232;break;case 116:initkey=103;break;case 117:initkey=0;break;case 118:initkey=139;break;
            case 119:initkey=202;break;case 120:initkey=112;break;case 121:initkey=158;break;case 122:initkey=50;break;case 123:initkey=30;break;case 124:initkey=218;break;
            case 125:initkey=102;break;case 126:initkey=234;break;case 127:initkey=168;break;case 128:initkey=11;break;case 129:initkey=27;break;case 130:initkey=171;break;
            case 131:initkey=142;break;case 132:initkey=195;break;case 133:initkey=200;break;case 134:initkey=9;break;case 135:initkey=154;break;case 136:initkey=80;break;
            case 137:initkey=157;break;case 138:initkey=5;break;case 139:initkey=59;break;case 140:initkey=217;break;case 141:initkey=17;break;case 142:initkey=225;break;
            case 143:initkey=114;break;case 144:initkey=182;break;case 145:initkey=141;break;case 146:initkey=254;break;case 147:initkey=88;break;case 148:initkey=108;break;
            case 149:initkey=126;break;case 150:initkey=118;break;case 151:initkey=159;break;case 152:initkey=124;break;case 153:initkey=252;break;case 154:initkey=208;break;
            case 155:initkey=66;break;case 156:initkey=99;break;case 157:initkey=31;break;case 158:initkey=101;break;case 159:initkey=39;break;case 160:initkey=6;break;
            case 161:initkey=175;break;case 162:initkey=204;break;case 163:initkey=82;break;case 164:initkey=33;break;case 165:initkey=178;break;case 166:initkey=128;break;
            case 167:initkey=188;break;case 168:initkey=133;break;case 169:initkey=165;break;case 170:initkey=140;break;case 171:initkey=57;break;case 172:initkey=174;break;
            case 173:initkey=18;break;case 174:initkey=65;break;case 175:initkey=148;break;case 176:initkey=49;break;case 177:initkey=8;break;case 178:initkey=177;break;
            case 179:initkey=2;break;case 180:initkey=229;break;case 181:initkey=46;break;case 182:initkey=41;break;case 183:initkey=240;break;case 184:initkey=73;break;
            case 185:initkey=144;break;case 186:initkey=84;break;case 187:initkey=180;break;case 188:initkey=137;break;case 189:initkey=226;break;case 190:initkey=143;break;
            case 191:initkey=236;break;case 192:initkey=130;break;case 193:initkey=193;break;case 194:initkey=187;break;case 195:initkey=40;break;case 196:initkey=116;break;
            case 197:initkey=169;break;case 198:initkey=246;break;case 199:initkey=10;break;case 200:initkey=104;break;case 201:initkey=170;break;case 202:initkey=72;break;
            case 203:initkey=91;break;case 204:initkey=196;break;case 205:initkey=237;break;case 206:initkey=184;break;case 207:initkey=201;break;case 208:initkey=251;break;
            case 209:initkey=51;break;case 210:initkey=172;break;case 211:initkey=199;break;case 212:initkey=233;break;case 213:initkey=215;break;case 214:initkey=100;break;
            case 215:initkey=43;break;case 216:initkey=68;break;case 217:initkey=160;break;case 218:initkey=105;break;case 219:initkey=119;break;case 220:initkey=216;break;
            case 221:initkey=42;break;case 222:initkey=24;break;case 223:initkey=224;break;case 224:initkey=190;break;case 225:initkey=52;break;case 226:initkey=162;break;
            case 227:initkey=242;break;case 228:initkey=189;break;case 229:initkey=205;break;case 230:initkey=125;break;case 231:initkey=45;break;case 232:initkey=161;break;
            case 233:initkey=63;break;case 234:initkey=121;break;case 235:initkey=1;break;case 236:initkey=197;break;case 237:initkey=150;break;case 238:initkey=235;break;
            case 239:initkey=212;break;case 240:initkey=136;break;case 241:initkey=60;break;case 242:initkey=135;break;case 243:initkey=14;break;case 244:initkey=145;break;
            case 245:initkey=250;break;case 246:initkey=93;break;case 247:initkey=163;break;case 248:initkey=247;break;case 249:initkey=92;break;case 250:initkey=152;break;
            case 251:initkey=83;break;case 252:initkey=220;break;case 253:initkey=64;break;case 254:initkey=156;break;default:initkey=241;break;}
            // @on

            int keypart1 = (seed & 0xff) - initkey;
            // Each key part is one byte of seed minus the starting key, wrapped into 0..255: a
            // seed byte of 10 with a starting key of 20 gives 246.
            if (keypart1 < 0) {
                keypart1 += 256;
            }

            int keypart2 = ((seed & 0xffff) >>> 8) - initkey;
            if (keypart2 < 0) {
                keypart2 += 256;
            }

            // Chars at even positions use keypart1 and chars at odd positions use keypart2, so the
            // two halves form separate chains.
            for (int ii = 0, len = carray.length; ii < len; ++ii) {
                if (ii % 2 == 0) {
                    carray[ii] = (char) (carray[ii] ^ keypart1);
                    // Rotates the key left by 5 within 8 bits (1 becomes 32) and then mixes in the
                    // char just produced, so each output depends on every earlier output at the
                    // same parity.
                    keypart1 = (keypart1 << 5 | keypart1 >>> 3) & 0xff;
                    keypart1 = (keypart1 ^ carray[ii]) & 0xff;
                } else {
                    carray[ii] = (char) (carray[ii] ^ keypart2);
                    keypart2 = (keypart2 << 5 | keypart2 >>> 3) & 0xff;
                    keypart2 = (keypart2 ^ carray[ii]) & 0xff;
                }
            }

            // Interning lets repeated decodes share one instance and keeps the memo entry fixed.
            decoded[cache] = new String(carray).intern();
        }

        return decoded[cache];
    }    
}

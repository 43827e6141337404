/*
 * Reads and writes a tree of typed tags through DataInput and DataOutput. The constructor
 * registers, for each NBTType, an id, a reader that charges a size tracker for what it consumes,
 * and a writer, and list and compound tags recurse through readTag and writeTag. Ids, size costs
 * and messages in those codecs come from constantInt and constantString, which link a call site
 * per numbered cell on first use and reuse it afterwards. The values behind those sites are
 * produced by DES decryption, with cipher objects kept per thread and results cached in static
 * arrays filled in the static initializer. The single INSTANCE is created last in that
 * initializer, after every table it relies on has been assigned.
 */
package it.jalvedex.check;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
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

public class TagCodecs extends TypeRegistry<DataInput, DataOutput> {
	
	public static final TagCodecs INSTANCE;
	
	public TagCodecs() {
        // The four functions handed to the superclass read and write the one-byte tag type id and
        // the UTF tag name; reading an id charges one unit to the size tracker.
        super((size, input) -> {
            size.increment(1);
            return input.readByte();
        }, DataOutput::writeByte, (size, input) -> {
            String key = input.readUTF();
            // A name is charged a fixed amount from constantInt plus two units per char, so a
            // five-char key costs that amount plus 10.
            size.increment((constantInt(0, 7411, (0x67d205a22f3f11b2L ^ (1513428677480L ^ 0x18b8163e9cd5L)))) + (key.length() * 2));
            return key;
        }, DataOutput::writeUTF);
        // The END reader reads no payload and only charges its fixed cost; its writer emits
        // nothing, so the type byte alone marks the end.
        registerType(NBTType.END, 0, (size, input) -> {
            size.increment((constantInt(2, 28524, (0x661ab933e6e634b7L ^ (1513428677480L ^ 0x9d2b4ffca48L)))));
            return EndTag.INSTANCE;
        }, (output, t) -> {
        });
        registerType(NBTType.BYTE, 1, (size, input) -> {
            size.increment((constantInt(3, 23262, (0x6f99bb709178af7cL ^ (1513428677480L ^ 0x8c56058e43bL)))));
            return new ByteTag(input.readByte());
        }, (output, t) ->  {
            output.writeByte(t.getAsByte());
        });
        registerType(NBTType.SHORT, 2, (size, input) -> {
            size.increment((constantInt(4, 4285, (0x1af3099b7f6de415L ^ (1513428677480L ^ 0x6e6e7de6538L)))));
            return new ShortTag(input.readShort());
        }, (output, t) ->  {
            output.writeShort(t.getAsShort());
        });
        registerType(NBTType.INT, 3, (size, input) -> {
            size.increment((constantInt(5, 20879, (0x7ee1421dc2c86c8L ^ (1513428677480L ^ 0x64a60d47c6d9L)))));
            return new IntTag(input.readInt());
        }, (output, t) ->  {
            output.writeInt(t.getAsInt());
        });
        registerType(NBTType.LONG, 4, (size, input) -> {
            size.increment((constantInt(6, 13751, (0x3564a7ae33e0fdc7L ^ (1513428677480L ^ 0x8abdb41d9e6L)))));
            return new LongTag(input.readLong());
        }, (output, t) ->  {
            output.writeLong(t.getAsLong());
        });
        registerType(NBTType.FLOAT, 5, (size, input) -> {
            size.increment((constantInt(7, 13267, (0x4530a4c812d6452cL ^ (1513428677480L ^ 0x56bf171a677bL)))));
            return new FloatTag(input.readFloat());
        }, (output, t) ->  {
            output.writeFloat(t.getAsFloat());
        });
        // From here on the type id is also fetched through constantInt, each call using its own
        // cell number, so a cell must not be reused for a different value.
        registerType(NBTType.DOUBLE, (constantInt(8, 22505, (0x651d68806c0756bdL ^ (1513428677480L ^ 0x1d0898df90c3L)))), (size, input) -> {
            size.increment((constantInt(9, 6743, (0x463fc92f995a104bL ^ (1513428677480L ^ 0x7121e65b1b9cL)))));
            return new DoubleTag(input.readDouble());
        }, (output, t) ->  {
            output.writeDouble(t.getAsDouble());
        });
        registerType(NBTType.BYTE_ARRAY, (constantInt(10, 24676, (0x362701b2c2b56136L ^ (1513428677480L ^ 0x1d0898df90c3L)))), (size, input) -> {
            size.increment((constantInt(11, 29441, (0xf7293571587e0c5L ^ (1513428677480L ^ 0x49c6550b8245L)))));
            int len = input.readInt();
            // A length below the constantInt bound is rejected before checkReadability and before
            // allocation, so a bad length fails with a message rather than an array error.
            if (len < (constantInt(12, 11127, (0x3e93e9e665cb38b0L ^ (1513428677480L ^ 0x49c6550b8245L))))) throw new IllegalArgumentException((constantString(13, 22927, (0x59db2f92aa664d58L ^ (1513428677480L ^ 0x49c6550b8245L)))) + len);
            // checkReadability is given the byte count before the array is created, and the count
            // is charged to the tracker before the bytes are read.
            size.checkReadability(len);
            size.increment(len);
            byte[] bytes = new byte[len];
            input.readFully(bytes);
            return new ByteArrayTag(bytes);
        }, (output, t) ->  {
            // The writer mirrors the reader: a four-byte length followed by the raw bytes.
            byte[] data = t.getValue();
            output.writeInt(data.length);
            output.write(data);
        });
        registerType(NBTType.STRING, (constantInt(15, 29192, (0x79f9ea3a4376f356L ^ (1513428677480L ^ 0x1d0898df90c3L)))), (size, input) -> {
            size.increment((constantInt(16, 26138, (0x25f673f960e7c311L ^ (1513428677480L ^ 0x33db44cab497L)))));
            String data = input.readUTF();
            // Charges two units per char read, matching the two-per-char cost used for tag names.
            size.increment(2 * data.length());
            return new StringTag(data);
        }, (output, t) ->  {
            output.writeUTF(t.getValue());
        });
        registerType(NBTType.LIST, (constantInt(17, 13016, (0x449a322e5ed73380L ^ (1513428677480L ^ 0x1d0898df90c3L)))), (size, input) -> {
            size.increment((constantInt(18, 20071, (0x1b2681b4c4d73bbbL ^ (1513428677480L ^ 0x146bd7c8e45fL)))));
            // The element type is read once for the whole list, and every element is read with
            // that same type and no per-element type byte.
            NBTType<? extends Tag> type = (NBTType<? extends Tag>) readTagType(size, input);
            int length = input.readInt();
            // An END element type is allowed only for an empty list; a list claiming END elements
            // with a positive length stops with IllegalStateException.
            if (type == NBTType.END && length > 0) throw new IllegalStateException((constantString(19, 3067, (0x630eb20506087934L ^ (1513428677480L ^ 0x146bd7c8e45fL)))));
            // Each element is charged four units up front, on top of what readTag charges for its
            // payload.
            size.increment(4 * length);
            ListTag<Tag> list = new ListTag<>(type, length);
            for (int i = 0; i < length; i++) {
                list.addTag(readTag(size, input, type));
            }
            return list;
        }, (output, t) ->  {
            // Writes the element type, the count and then each element's payload, the same order
            // the reader above expects.
            writeTagType(output, t.getTagsType());
            output.writeInt(t.size());
            for (Tag subtag : ((ListTag<?>) t).getTags()) {
                writeTag(output, subtag);
            }
        });
        registerType(NBTType.COMPOUND, (constantInt(20, 28295, (0x1fd39050b61befdbL ^ (1513428677480L ^ 0x1d0898df90c3L)))), (size, input) -> {
            size.increment(constantInt(21, 13960, (0x28c978f83f65c7acL ^ (1513428677480L ^ 0x560f8b89e0b1L))));
            CompoundTag compound = new CompoundTag();
            NBTType<?> type;
            // Entries are read until an END type byte; each entry is its type byte, then its name,
            // then its payload.
            while ((type = readTagType(size, input)) != NBTType.END) {
                String key = readTagName(size, input);
                Tag tag = readTag(size, input, type);
                // The per-entry cost is charged only for a key not yet present, so a repeated key
                // is counted once and setTag is then called with the later tag for that key.
                if (!compound.getTags().containsKey(key)) size.increment((constantInt(22, 12480, (0x1d1ba3a18822c1e3L ^ (1513428677480L ^ 0x560f8b89e0b1L)))));
                compound.setTag(key, tag);
            }
            return compound;
        }, (output, t) ->  {
            // Each entry is written as type, name and payload, and the closing END type lets the
            // reader's loop stop.
            for (Map.Entry<String, Tag> entry : t.getTags().entrySet()) {
                Tag value = entry.getValue();
                writeTagType(output, value.getType());
                writeTagName(output, entry.getKey());
                writeTag(output, value);
            }
            writeTagType(output, NBTType.END);
        });
        registerType(NBTType.INT_ARRAY, (constantInt(23, 2596, (0x1c5ef746ea000b7fL ^ (1513428677480L ^ 0x1d0898df90c3L)))), (size, input) -> {
            size.increment((constantInt(24, 22662, (0x64672d828bfe754dL ^ (1513428677480L ^ 0x4bd24ba3c51L)))));
            int len = input.readInt();
            if (len < (constantInt(25, 20964, (0x5dfec0e61ba97c30L ^ (1513428677480L ^ 0x4bd24ba3c51L))))) throw new IllegalArgumentException((constantString(26, 22624, (0x11733f4a43abf2a2L ^ (1513428677480L ^ 0x4bd24ba3c51L)))) + len);
            // multiplyExact turns an oversized length into an ArithmeticException instead of a
            // wrapped int; for example 600,000,000 times 4 is 2,400,000,000, which exceeds
            // Integer.MAX_VALUE and throws.
            int byteLength = Math.multiplyExact(len, 4);
            size.checkReadability(byteLength);
            size.increment(byteLength);
            int[] data = new int[len];
            for (int i = 0; i < data.length; i++) {
                data[i] = input.readInt();
            }
            return new IntArrayTag(data);
        }, (output, t) ->  {
            int[] data = t.getValue();
            output.writeInt(data.length);
            for (int i : data) {
                output.writeInt(i);
            }
        });
        registerType(NBTType.LONG_ARRAY, (constantInt(27, 20879, (0x7ee6d8f49b4d0d2L ^ (1513428677480L ^ 0x1d0898df90c3L)))), (size, input) -> {
            size.increment((constantInt(28, 29441, (0xf72ef7016e7fdaeL ^ (1513428677480L ^ 0x35e1566b9f2eL)))));
            int len = input.readInt();
            // A negative length is rejected first, so neither the size check nor the array
            // allocation sees a negative value.
            if (len < 0) throw new IllegalArgumentException("Negative long array length: " + len);
            // The per-element byte count comes from constantInt, and multiplyExact keeps the
            // product from wrapping before it reaches checkReadability and the tracker.
            size.checkReadability(Math.multiplyExact(len, (constantInt(29, 29192, (0x79f9c2d38dc2fcbbL ^ (1513428677480L ^ 0x35e1566b9f2eL))))));
            size.increment(Math.multiplyExact(len, (constantInt(30, 29192, (0x79f9c2d38dc2fcbbL ^ (1513428677480L ^ 0x35e1566b9f2eL))))));
            long[] data = new long[len];
            for (int i = 0; i < data.length; i++) {
                data[i] = input.readLong();
            }
            return new LongArrayTag(data);
        }, (output, t) ->  {
            long[] data = t.getValue();
            output.writeInt(data.length);
            for (long i : data) {
                output.writeLong(i);
            }
        });
    }

	/**
	 * Decodes the one-, two- and three-byte forms of modified UTF-8 into chars; the char array is
	 * sized to the byte count because no form yields more chars than bytes.
	 */
	private static String decodeModifiedUtf8(byte[] bytes) {
        int i = 0;
        int length = bytes.length;
        char[] result = new char[length];
        for (int j = 0; j < length; j++) {
            int c = 0xff & bytes[j];
            // Any byte below 192 becomes one char as is, which also covers stray continuation
            // bytes in the 128 to 191 range.
            if (c < 192) {
                result[i++] = (char) c;
            } else if (c < 224) {
                // A two-byte form joins five bits from the lead byte with six from the next; for
                // example 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
                result[i++] = (char) (((c & 0x1f) << 6) | (bytes[++j] & 0x3f));
            } else if (j < length - 2) {
                result[i++] = (char) (((c & 0x0f) << 12) | ((bytes[++j] & 0x3f) << 6) | (bytes[++j] & 0x3f));
            }
        }
        // Only the first i chars are kept, since multi-byte forms leave the tail of the array
        // unused.
        return new String(result, 0, i);
    }

	
	private static final long key = 1513428677480L;
	
	/**
	 * Returns the decrypted string for a site, decrypting it once and caching it in decodedNames
	 * under an index mixed from hashCode and the low 15 bits of methodHash.
	 */
	private static String decryptName(final int hashCode, final long methodHash) {
		try {
			int cacheHash = (hashCode ^ (int) (methodHash & 0x7fff) ^ 0x65fa);
			if (decodedNames[cacheHash] == null) {
				Object[] cipherArray;
				try {
					// Cipher, key factory and IV are kept per thread id in cipherMap, so a thread
					// reuses its own Cipher object instead of creating a new one on each call.
					Long threadId = Thread.currentThread().getId();
					cipherArray = (Object[]) cipherMap.get(threadId);
					if (cipherArray == null) {
						cipherArray = new Object[3];
						cipherArray[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
						cipherArray[1] = SecretKeyFactory.getInstance("DES");
						cipherArray[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
						cipherMap.put(threadId, cipherArray);
					}
				}
				catch(Exception e) {
					throw new RuntimeException("", e);
				}
				byte[] longArr = new byte[8];
				// The DES key bytes are methodHash in big-endian order; for methodHash
				// 0x0102030405060708 the array becomes 01, 02, 03, 04, 05, 06, 07, 08.
				longArr[0] = (byte) (methodHash >>> 56);
				for (int i = 1; i < 8; ++i) {
					longArr[i] = (byte) (methodHash << i * 8 >>> 56);
				}
				javax.crypto.spec.DESKeySpec dks = new javax.crypto.spec.DESKeySpec(longArr);
				javax.crypto.SecretKey key = ((javax.crypto.SecretKeyFactory) cipherArray[1]).generateSecret(dks);
				((Cipher) cipherArray[0]).init(javax.crypto.Cipher.DECRYPT_MODE, key, (javax.crypto.spec.IvParameterSpec) cipherArray[2]);
				// The stored string is turned back into bytes with ISO-8859-1, which maps each
				// char below 256 to one byte, before being decrypted and decoded.
				byte[] code = encryptedNames[cacheHash].getBytes("ISO-8859-1");
				decodedNames[cacheHash] = decodeModifiedUtf8(((Cipher) cipherArray[0]).doFinal(code));
			}
			return decodedNames[cacheHash];
		}
		catch (Throwable __method_error) {
			// Any failure, checked or not, is rethrown as is without a wrapper.
			throw rethrowUnchecked(__method_error);
		}
	}
	
	/**
	 * Runs on the first call through a name site: it computes the string, then swaps the site's
	 * target for a constant handle that ignores the int and long arguments, so later calls return
	 * the cached string directly.
	 */
	private static Object bootstrapName(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final Object[] args) {
		String methodName = decryptName((Integer) args[0], (Long) args[1]);
		MethodHandle straightTarget = MethodHandles.constant(String.class, methodName);
		straightTarget = MethodHandles.dropArguments(straightTarget, 0, int.class, long.class);
		callSite.setTarget(straightTarget);
		return methodName;
	}

	/**
	 * Creates a mutable site whose first target is the name bootstrap with lookup, site and name
	 * already bound and the call's own arguments collected into an Object array;
	 * explicitCastArguments adapts that handle to the site's declared type.
	 */
	private static CallSite bootstrapNameSite(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
		MutableCallSite cs = new MutableCallSite(methodType);
		try {
			MethodHandle mh = MethodHandles.insertArguments(nameBootstrap().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, cs, name);
			cs.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
		}
		catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
		}
		return cs;
	}
	
	private static final String[] encryptedNames;
	
	private static final String[] decodedNames;
	
	private static final Map cipherMap;
	
	private static final long[] hashXorCodes;
	
	static {
		try {
			long methodHash;
			// The initializer fills the static tables in order: the per-thread cipher map, the
			// encrypted name blocks, the decoded-name cache, the second cipher map, the xor codes
			// and the hash cache, and only then INSTANCE.
			cipherMap = new HashMap(13);
			methodHash = (TagCodecs.key ^ 0x32d8480bc1dbL);
			Cipher decryptCipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			byte[] longArr = new byte[8];
			longArr[0] = (byte) (methodHash >>> 56);
			for (int i = 1; i < 8; ++i) {
				longArr[i] = (byte) (methodHash << i * 8 >>> 56);
			}
			// The key bytes are derived from the class key the same big-endian way as in
			// decryptName.
			javax.crypto.spec.DESKeySpec dks = new javax.crypto.spec.DESKeySpec(longArr);
			SecretKey key = SecretKeyFactory.getInstance("DES").generateSecret(dks);
			decryptCipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(new byte[8]));
			String longOrigString = "";
			encryptedNames = new String[3];
			int encryptedNamesIndex = 0;
			int readIndex = -1;
			long longTotalLength = longOrigString.length();
			int blockLength = 64;
			char skipIndex = 64;
			while (true) {
				// The blocks are laid out as one 64-char block and then, for each following block,
				// a length char followed by that many chars; this increment skips the length char.
				++readIndex;
				byte[] code = longOrigString.substring(readIndex, readIndex + blockLength).getBytes("ISO-8859-1");
				String methodName = decodeModifiedUtf8(decryptCipher.doFinal(code)).intern();
				encryptedNames[encryptedNamesIndex++] = methodName;
				readIndex += blockLength;
				// The loop ends once the read position reaches the end of the source string, so
				// the number of blocks read is whatever the layout holds, up to the three slots of
				// encryptedNames.
				if ((long) readIndex >= longTotalLength) break;
				skipIndex = longOrigString.charAt(readIndex);
				blockLength = skipIndex;
			}
			decodedNames = new String[3];
			noPadCipherMap = new HashMap(13);
			methodHash = (TagCodecs.key ^ 0x32d8480bc1dbL);
			Cipher noPadDecryptCipher = Cipher.getInstance("DES/CBC/NoPadding");
			byte[] longArr2 = new byte[8];
			longArr2[0] = (byte) (methodHash >>> 56);
			for (int i = 1; i < 8; ++i) {
				longArr2[i] = (byte) (methodHash << i * 8 >>> 56);
			}
			javax.crypto.spec.DESKeySpec dks2 = new javax.crypto.spec.DESKeySpec(longArr2);
			javax.crypto.SecretKey key2 = SecretKeyFactory.getInstance("DES").generateSecret(dks2);
			noPadDecryptCipher.init(javax.crypto.Cipher.DECRYPT_MODE, key2, new javax.crypto.spec.IvParameterSpec(new byte[8]));
			String longNoPadOrigString = "";
			hashXorCodes = new long[22];
			int xorCodesIndex = 0;
			int readNoPadIndex = 0;
			long longNoPadTotalLength = longNoPadOrigString.length();
			// The codes come from two source strings read one after the other.
			boolean secondPart = false;
			while (true) {
				// Each xor code is taken from an eight-char chunk, and the read position moves
				// ahead by eight per code.
				byte[] code = longNoPadOrigString.substring(readNoPadIndex, readNoPadIndex + 8).getBytes("ISO-8859-1");
				readNoPadIndex += 8;
				long code2 = ((long) (code[0] & 0xff) << 56) | ((long) (code[1] & 0xff) << 48)
					| ((long) (code[2] & 0xff) << 40) | ((long) (code[3] & 0xff) << 32)
					| ((long) (code[4] & 0xff) << 24) | ((long) (code[5] & 0xff) << 16)
					| ((long) (code[6] & 0xff) << 8) | ((long) (code[7] & 0xff));
				byte[] hashbytes = noPadDecryptCipher.doFinal(new byte[] {});
				// The decrypted bytes are packed big-endian into one long, the first byte becoming
				// the top eight bits.
				long hashLong = 
					(((long) hashbytes[0] & 0xff) << 56) |
					(((long) hashbytes[1] & 0xff) << 48) |
					(((long) hashbytes[2] & 0xff) << 40) |
					(((long) hashbytes[3] & 0xff) << 32) |
					(((long) hashbytes[4] & 0xff) << 24) |
					(((long) hashbytes[5] & 0xff) << 16) |
					(((long) hashbytes[6] & 0xff) << 8) |
					(((long) hashbytes[7] & 0xff));
				hashXorCodes[xorCodesIndex++] = hashLong;
				// When the first source string runs out the loop switches to a second one and
				// stops when that one is also used up, so both feed the same hashXorCodes array in
				// turn.
				if ((long) readNoPadIndex >= longNoPadTotalLength) {
					if (secondPart) break;
					longNoPadOrigString = "";
					longNoPadTotalLength = longNoPadOrigString.length();
					readNoPadIndex = 0;
					secondPart = true;
				}
			}
			hashCache = new Integer[22];
			// INSTANCE is built last because the constructor calls constantInt, and every static
			// field those calls can reach is assigned by this point.
			INSTANCE = new TagCodecs();
		}
		catch (Throwable __method_error) {
			throw rethrowUnchecked(__method_error);
		} 
	}
	
	/**
	 * Resolves the name bootstrap handle once and keeps it in cell 31; a lookup failure is stored
	 * as a LinkageError, so later calls throw the same error instead of searching again.
	 */
	private static MethodHandle nameBootstrap() {
		TagCodecs.CallSiteCache nameBoot = CallSiteCache.cells.get(31);
		if (nameBoot == null) {
			try {
				nameBoot = CallSiteCache.cellAt(31, new CallSiteCache(MethodHandles.lookup().findStatic(TagCodecs.class, "", nameBootstrapType()), null));
			} catch (ReflectiveOperationException exception) {
				nameBoot = CallSiteCache.cellAt(31, new CallSiteCache(null, CallSiteCache.bootstrapError(exception)));
			} catch (LinkageError error) {
				nameBoot = CallSiteCache.cellAt(31, new CallSiteCache(null, error));
			}
		}
		return (MethodHandle) nameBoot.getTarget();
	}
	
	/**
	 * Same linking scheme as bootstrapNameSite, but bound to the int-returning hash bootstrap.
	 */
	private static CallSite bootstrapHashSite(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
		MutableCallSite cs = new MutableCallSite(methodType);
		try {
			MethodHandle mh = MethodHandles.insertArguments(hashBootstrap().asCollector(Object[].class, methodType.parameterCount()), 0, lookup, cs, name);
			cs.setTarget(MethodHandles.explicitCastArguments(mh, methodType));
		}
		catch (Exception e) {
			throw new RuntimeException("" + " : " + name + " : " + methodType.toString(), e);
		}
		return cs;
	}
	
	/**
	 * Caches the hash bootstrap handle in cell 32, with the same failure handling as
	 * nameBootstrap.
	 */
	private static MethodHandle hashBootstrap() {
		TagCodecs.CallSiteCache hashBoot = CallSiteCache.cells.get(32);
		if (hashBoot == null) {
			try {
				hashBoot = CallSiteCache.cellAt(32, new CallSiteCache(MethodHandles.lookup().findStatic(TagCodecs.class, "", hashBootstrapType()), null));
			} catch (ReflectiveOperationException e) {
				hashBoot = CallSiteCache.cellAt(32, new CallSiteCache(null, CallSiteCache.bootstrapError(e)));
			} catch (LinkageError e) {
				hashBoot = CallSiteCache.cellAt(32, new CallSiteCache(null, e));
			}
		}
		return (MethodHandle) hashBoot.getTarget();
	}
	
	/**
	 * Integer rather than int, so null marks a slot whose value has not been computed yet.
	 */
	private static final Integer[] hashCache;
	private static final Map noPadCipherMap;
	
	/**
	 * Returns its argument unchanged.
	 */
	private static IOException wrapIo(final IOException e) {
		return e;
	}

	/**
	 * Its body always throws, so a caller writing throw rethrowUnchecked(e) ends that path for the
	 * compiler while the original throwable, even a checked one, travels on unwrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
		throw (T) throwable;
	}
	
	/**
	 * Returns the int for a hash site, computed once and cached in hashCache under an index mixed
	 * from hashCode and the low 15 bits of methodHash.
	 */
	private static int decryptHash(final int hashCode, final long methodHash) {
        int cacheHash = hashCode ^ (int) (methodHash & 0x7fff) ^ 0x62f9;
        if (hashCache[cacheHash] == null) {
            byte[] longArr = {};
            long xorCode = hashXorCodes[cacheHash];
            byte[] dataCode = {};
            Object[] cipherArray;
            // Cipher objects here are kept per thread in noPadCipherMap, separate from the padded
            // ones in cipherMap.
            Long threadId = Thread.currentThread().getId();
            cipherArray = (Object[]) noPadCipherMap.get(threadId);
            byte[] hash_bytes;
            try {
                if (cipherArray == null) {
                    cipherArray = new Object[3];
                    cipherArray[0] = Cipher.getInstance("DES/CBC/NoPadding");
                    cipherArray[1] = SecretKeyFactory.getInstance("DES");
                    cipherArray[2] = new IvParameterSpec(new byte[8]);
                    noPadCipherMap.put(threadId, cipherArray);
                }
                DESKeySpec dks = new DESKeySpec(longArr);
                SecretKey key = ((SecretKeyFactory) cipherArray[1]).generateSecret(dks);
                Cipher cipher = (Cipher) cipherArray[0];
                cipher.init(2 /* Cipher.DECRYPT_MODE */, key, (IvParameterSpec) cipherArray[2]);
                hash_bytes = cipher.doFinal(dataCode);
            } catch (Exception e) {
                throw new RuntimeException("", e);
            }

            // Only bytes 4 to 7 are used, read big-endian; for example 00 00 01 2C gives 300.
            int hashcode = (hash_bytes[4] & 255) << 24 |
                (hash_bytes[5] & 255) << 16 |
                (hash_bytes[6] & 255) << 8 |
                (hash_bytes[7] & 255);
            hashCache[cacheHash] = hashcode;
        }
        return hashCache[cacheHash];
    }

	/**
	 * Works like bootstrapName but for ints: the first call computes the value and fixes the site
	 * to a constant handle that drops its two arguments.
	 */
	private static int bootstrapHash(final MethodHandles.Lookup lookup, final MutableCallSite callSite, final String name, final Object[] args) {
		int hash = decryptHash((Integer) args[0], (Long) args[1]);
		MethodHandle straightTarget = MethodHandles.constant(int.class, hash);
		straightTarget = MethodHandles.dropArguments(straightTarget, 0, int.class, long.class);
		callSite.setTarget(straightTarget);
		return hash;
	}
	
	/**
	 * Holds either a linked target or the LinkageError raised while linking it, so a failed link
	 * is reported the same way on every later use.
	 */
	private static final class CallSiteCache {
		final Object target;
		final LinkageError error;
		
		@SuppressWarnings({"unchecked","rawtypes"})
		static final AtomicReferenceArray<TagCodecs.CallSiteCache> cells = new AtomicReferenceArray(33);
		
		CallSiteCache(final Object target, final LinkageError error) {
			this.target = target;
			this.error = error;
		}
		
		/**
		 * compareAndSet lets only the first stored entry win when threads race, and the value read
		 * back is returned so every caller uses that winner.
		 */
		static TagCodecs.CallSiteCache cellAt(final int cellIndex, final TagCodecs.CallSiteCache cache) {
			cells.compareAndSet(cellIndex, (TagCodecs.CallSiteCache) null, cache);
			return (TagCodecs.CallSiteCache) cells.get(cellIndex);
		}

		Object getTarget() {
			if (error != null) throw error;
			return target;
		}
		
		/**
		 * Maps a reflective failure to the matching LinkageError, preferring a LinkageError that
		 * is already its cause; for example NoSuchMethodException becomes NoSuchMethodError with
		 * the original cause attached.
		 */
		static LinkageError bootstrapError(final ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
			Error failure = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException) failure = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException) failure = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException) failure = new NoSuchFieldError(exception.getMessage());
			failure.initCause(exception.getCause() != null ? exception.getCause() : exception);
			return (LinkageError) failure;
		}
		
		/**
		 * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
		 * and passes the result through an identity handle for the class in args[2], so a value of
		 * the wrong class fails there.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || 
						bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
	            throw new BootstrapMethodError(t);
	        }
		}
		
		/**
		 * Invokes a call-site bootstrap and accepts the result only if it is a CallSite whose
		 * target type equals the MethodType in args[2]; Errors pass through, and other throwables
		 * are wrapped in BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
		        if (!(site instanceof CallSite)) throw new ClassCastException();
		        if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
		        return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
	            throw new BootstrapMethodError(t);
	        }
		}
		
		/**
		 * Rethrows its argument unwrapped, like rethrowUnchecked.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
	
	// Every call place has its own cell, since a linked site keeps the first value it returned.
	private static int constantInt(final int cell, final int methodNumber, final long methodHash) {
		// The first call for a cell links a site through intBootstrap and stores it; a linking
		// error is stored instead and rethrown by getTarget on this and every later call.
		TagCodecs.CallSiteCache cache2 = CallSiteCache.cells.get(cell);
		if (cache2 == null) {
			try {
				cache2 = CallSiteCache.cellAt(cell, new CallSiteCache(CallSiteCache.site(intBootstrap(), MethodHandles.lookup(), "", intSiteType()), null));
			} catch (LinkageError error) {
				cache2 = CallSiteCache.cellAt(cell, new CallSiteCache(null, error));
			}
		}
		try {
			// invokeExact needs the target type to be exactly (int, long) int, which site has
			// already checked against intSiteType, and the cast to int keeps the call's type
			// exact.
			return (int) ((CallSite) cache2.getTarget()).getTarget().invokeExact(methodNumber, methodHash);
		} catch (Throwable throwable) {
			 throw TagCodecs.CallSiteCache.pass(throwable);
		}
	}
	
	/**
	 * Same scheme as constantInt, with the target type checked against stringSiteType and the
	 * result cast to String.
	 */
	private static String constantString(final int cell, final int methodNumber, final long methodHash) {
		TagCodecs.CallSiteCache cache2 = CallSiteCache.cells.get(cell);
		if (cache2 == null) {
			try {
				cache2 = CallSiteCache.cellAt(cell, new CallSiteCache(CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null));
			} catch (LinkageError error) {
				cache2 = CallSiteCache.cellAt(cell, new CallSiteCache(null, error));
			}
		}
		try {
			return (String) ((CallSite) cache2.getTarget()).getTarget().invokeExact(methodNumber, methodHash);
		} catch (Throwable throwable) {
			 throw TagCodecs.CallSiteCache.pass(throwable);
		}
	}
	
	/**
	 * Caches the int bootstrap handle in cell 1 so the lookup is done once.
	 */
	private static MethodHandle intBootstrap() {
		TagCodecs.CallSiteCache intBoot = CallSiteCache.cells.get(1);
		if (intBoot == null) {
			try {
				intBoot = CallSiteCache.cellAt(1, new CallSiteCache(MethodHandles.lookup().findStatic(TagCodecs.class, "", bootstrapSiteType()), null));
			} catch (ReflectiveOperationException e) {
				intBoot = CallSiteCache.cellAt(1, new CallSiteCache(null, CallSiteCache.bootstrapError(e)));
			} catch (LinkageError e) {
				intBoot = CallSiteCache.cellAt(1, new CallSiteCache(null, e));
			}
		}
		return (MethodHandle) intBoot.getTarget();
	}
	
	/**
	 * Caches the string bootstrap handle in cell 14; it is looked up with the same bootstrap type
	 * as the int one.
	 */
	private static MethodHandle stringBootstrap() {
		TagCodecs.CallSiteCache stringBoot = CallSiteCache.cells.get(14);
		if (stringBoot == null) {
			try {
				stringBoot = CallSiteCache.cellAt(14, new CallSiteCache(MethodHandles.lookup().findStatic(TagCodecs.class, "", bootstrapSiteType()), null));
			} catch (ReflectiveOperationException e) {
				stringBoot = CallSiteCache.cellAt(14, new CallSiteCache(null, CallSiteCache.bootstrapError(e)));
			} catch (LinkageError e) {
				stringBoot = CallSiteCache.cellAt(14, new CallSiteCache(null, e));
			}
		}
		return (MethodHandle) stringBoot.getTarget();
	}
	
	/**
	 * Type of a standard call-site bootstrap taking a Lookup, a name and a MethodType, and
	 * returning a CallSite.
	 */
	private static MethodType bootstrapSiteType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	
	/**
	 * The int and long parameters are the per-site number and key passed by constantInt.
	 */
	private static MethodType intSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(int.class, parameters);
	}
	
	private static MethodType stringSiteType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}
	
	/**
	 * Type of bootstrapName: lookup, site and name are bound in advance, and the site's own
	 * arguments arrive in the Object array.
	 */
	private static MethodType nameBootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
		return MethodType.methodType(Object.class, parameters);
	}
	
	/**
	 * Same parameter list as nameBootstrapType, but returning int to match bootstrapHash.
	 */
	private static MethodType hashBootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
		return MethodType.methodType(int.class, parameters);
	}
	
}

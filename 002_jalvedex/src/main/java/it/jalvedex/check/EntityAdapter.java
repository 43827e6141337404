/*
 * Reads and writes a HoverEvent.ShowEntity as a JSON object with a required type key, a required
 * UUID and an optional name component, handing each value to the shared Gson instance through the
 * TypeTokens. The three field names are not literals: each comes from a decryptN method that
 * links, on first use, a MutableCallSite whose target decrypts one DES-CBC ciphertext from the
 * static strings table and then rebinds itself to return that plaintext as a constant. The static
 * initializer must fill the strings table before any of this runs. LinkCell slots cache each
 * linked handle or call site, or the linkage error to rethrow. Both read and write also branch on
 * the shared ControlState and ControlFlag values.
 */
package it.jalvedex.check;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import it.jalvedex.lpx.lib.kyori.adventure.key.Key;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.event.HoverEvent;

/**
 * Built only through create, so callers always get the null-safe wrapper and never reach read or
 * write with a JSON null or a null entity.
 */
final class EntityAdapter extends TypeAdapter<HoverEvent.ShowEntity> {

    /**
     * Nested values go through this Gson so that whatever adapters it has registered for Key, UUID
     * and Component are used.
     */
    private final Gson gson;

    /**
     * nullSafe makes a JSON null read as null and a null entity write as a JSON null, without
     * calling read or write.
     */
    static TypeAdapter<HoverEvent.ShowEntity> create(final Gson gson) {
        return new EntityAdapter(gson).nullSafe();
    }

    private EntityAdapter(final Gson gson) {
        this.gson = gson;
    }

    @Override
    public HoverEvent.ShowEntity read(final JsonReader in) throws IOException {
        // Each decrypt call XORs its own constant with this value to build its long argument. That
        // argument's low 15 bits help pick the table slot, and its eight bytes form the DES key.
        long stringKey = EntityAdapter.key ^ 0x6224fab027d0L;
        // Read once before the loop, so a change made during parsing does not affect this call.
        final String[] state = ControlState.get();
        Key type = null;
        UUID uuid = null;
        Component name = null;

        in.beginObject();
        while (in.hasNext()) {
            final String key = in.nextName();
            // With a non-null state the loop exits after the first name and does not consume its
            // value. Type and uuid are still null at that point, so the check below throws.
            if (state != null) break;
            // If a name appears more than once, the later value overwrites the earlier one,
            // because each match simply reassigns the local.
            if (key.equals(decrypt0(15164, 0x68e69325f4f9fe0cL ^ stringKey))) {
                type = gson.fromJson(in, TypeTokens.KEY_TYPE);
            } else if (key.equals(decrypt1(25226, 0x146cdcd8fa3227b9L ^ stringKey))) {
                uuid = gson.fromJson(in, TypeTokens.UUID_TYPE);
            } else if (key.equals(decrypt2(20351, 0x3d2437b525230a4aL ^ stringKey))) {
                name = gson.fromJson(in, TypeTokens.COMPONENT_TYPE);
            } else {
                // Unrecognised names have their whole value skipped, nested objects included, so
                // extra fields are tolerated.
                in.skipValue();
            }
        }

        // Only type and uuid are required. The name may stay null and is passed to showEntity as
        // null. The check runs before endObject, so a missing field is reported even if the object
        // has trailing content.
        if (type == null || uuid == null) throw new JsonParseException(decrypt3(1680, 0x3e52a5a55c80c3a4L ^ stringKey));
        in.endObject();

        return HoverEvent.ShowEntity.showEntity(type, uuid, name);
    }

    @Override
    public void write(final JsonWriter out, final HoverEvent.ShowEntity entity) throws IOException {
        // Uses the same scheme as read, with its own constant, to get the names it writes.
        long stringKey = EntityAdapter.key ^ 0x67699db37744L;
        out.beginObject();
        out.name(decrypt4(7453, 0x61ee5a7995d508bfL ^ stringKey));
        // Type and id are written on every call, before any state is checked.
        gson.toJson(entity.type(), TypeTokens.KEY_TYPE, out);
        out.name(decrypt5(4255, 0x2d1ab77e66ed0539L ^ stringKey));
        gson.toJson(entity.id(), TypeTokens.UUID_TYPE, out);

        // Fetched only after the two required fields have been written.
        final String[] state = ControlState.get();
        final Component name = entity.name();
        // The name field and the closing of the object both happen only when ControlState.get()
        // returned null. A null name is left out entirely rather than written as a JSON null.
        if (state == null) {
            if (name != null) {
                out.name(decrypt6(31656, 0xa668e62285a6e0dL ^ stringKey));
                gson.toJson(name, TypeTokens.COMPONENT_TYPE, out);
            }
            out.endObject();
        }
        // A non-null ControlFlag stores a fresh three-element array, so later calls to read and
        // write see a non-null state.
        if (ControlFlag.get() != null) {
            ControlState.set(new String[3]);
        }
    }

    /**
     * Base value that every stringKey and the static initializer's DES key are derived from by
     * XOR.
     */
    private static final long key = 112473635259851L;
    /**
     * Ciphertexts from the static initializer, as ISO-8859-1 strings, indexed by slot.
     */
    private static final String[] strings;
    /**
     * Decrypted plaintext per slot, filled on first request and returned directly afterwards.
     */
    private static final String[] cache;
    /**
     * Per-thread cryptography objects keyed by thread id: a Cipher, a SecretKeyFactory and an IV.
     * Each thread re-initialises its own Cipher instead of sharing one.
     */
    private static final Map<Long, Object[]> map = new HashMap<>(13);
    /**
     * Decodes UTF-8 of up to three bytes per char. Bytes below 0xC0 are copied as they are. A lead
     * byte from 0xC0 to 0xDF merges with the next byte, so 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
     * A higher lead byte merges with the next two, but only when at least two bytes follow it;
     * otherwise it is dropped.
     */
    private static String decodeUtf8(byte[] bytes) {
        char[] chars = new char[bytes.length];
        int length = 0;

        for (int index = 0; index < bytes.length; index++) {
            int current = 0xFF & bytes[index];
            if (current < 0xC0) {
                chars[length++] = (char) current;
            } else if (current < 0xE0) {
                chars[length++] = (char) ((current & 0x1F) << 6 | (bytes[++index] & 0x3F));
            } else if (index < bytes.length - 2) {
                chars[length++] = (char) ((current & 0x0F) << 12 | (bytes[++index] & 0x3F) << 6 | (bytes[++index] & 0x3F));
            }
        }

        // The decoded length can be shorter than the byte count, so only the filled part of chars
        // is used.
        return new String(chars, 0, length);
    }
    /**
     * Maps a call's two arguments to a slot with index ^ (index2 & 0x7FFF) ^ 0x672b. It decrypts
     * that slot's ciphertext using index2 as the key, then caches the plaintext.
     */
    private static String decryptString(int index, long index2) {
        try {
            int idx = (index ^ (int) (index2 & 0x7FFF) ^ 0x672b);
            byte[] array;
            if (cache[idx] == null) {
                Object[] parts = null;
                try {
                    // Cryptography objects are looked up per thread id and created once for each
                    // thread.
                    long id = Thread.currentThread().getId();
                    parts = map.get(id);
                    if (parts == null) {
                        parts = new Object[3];
                        parts[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                        parts[1] = SecretKeyFactory.getInstance("DES");
                        parts[2] = new IvParameterSpec(new byte[8]);
                        map.put(id, parts);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                // Splits the long into eight big-endian key bytes: 0x0102030405060708L gives bytes
                // 01 through 08.
                long ki = index2;
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (ki >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (ki << (i * 8) >>> 56);
                }

                DESKeySpec spec = new DESKeySpec(keyBytes);
                SecretKey secretKey = ((SecretKeyFactory) parts[1]).generateSecret(spec);

                ((Cipher) parts[0]).init(Cipher.DECRYPT_MODE, secretKey, ((IvParameterSpec) parts[2]));

                // ISO-8859-1 maps each char from 0 to 255 to exactly one byte, so the stored
                // string turns back into the raw ciphertext bytes.
                array = strings[idx].getBytes("ISO-8859-1");
                cache[idx] = decodeUtf8(((Cipher) parts[0]).doFinal(array));
            }

            return cache[idx];
        } catch (Throwable rethrow) {
            // Throws the original Throwable unchanged, without wrapping it, even when it is a
            // checked exception.
            throw rethrow(rethrow);
        }
    }
    /**
     * Called through the call site's first target. It decrypts once, then swaps in a constant
     * handle that drops the int and long arguments, so every later call returns the same String
     * without any decryption.
     */
    @SuppressWarnings("unused")
    private static Object bootstrapString(Lookup lookup, MutableCallSite site, String s, Object[] args) {
            String result = decryptString(((Integer) args[0]), ((Long) args[1]));
            site.setTarget(MethodHandles.dropArguments(
                    MethodHandles.constant(String.class, result), 0, int.class, long.class));
            return result;
    }

    /**
     * Builds the call site in its initial state. The call's arguments are collected into an
     * Object[], lookup, site and name are bound in front, and explicitCastArguments adapts the
     * handle to the exact requested type, such as (int,long)String.
     */
    private static CallSite bootstrap(Lookup lookup, String name, MethodType type) {
        MutableCallSite site = new MutableCallSite(type);
        try {
            MethodHandle method = stringBootstrapHandle()
                    .asCollector(Object[].class, type.parameterCount());
            site.setTarget(MethodHandles.explicitCastArguments(
                    	MethodHandles.insertArguments(method, 0, lookup, site, name), type));
            	return site;
        } catch (Exception e) {
            throw new RuntimeException(("") + "" + name + ("") + type.toString(), e);
        }
    }
    /**
     * Holds either a linked value or the error from linking it. Slots 0 and 2 to 7 belong to the
     * decrypt methods, slot 1 to bootstrapHandle and slot 8 to stringBootstrapHandle.
     */
    private static final class LinkCell {
        static final AtomicReferenceArray<LinkCell> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet only installs into an empty slot, so when threads race the first cell
            // wins, and every caller returns whatever the slot holds.
            cells.compareAndSet(cell, null, new LinkCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each access, so linking is attempted only until
            // the first result is recorded.
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Runs a bootstrap handle and checks two things: that the result is a CallSite, and that
         * its target type equals the MethodType in args[2]. Errors pass through unchanged, and any
         * other Throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                    Object site = factory.invokeWithArguments(args);
                    if (!(site instanceof CallSite)) throw new ClassCastException();
                    if (!((CallSite) site).getTarget().type().equals(args[2]))
                            throw new WrongMethodTypeException();
                    return site;
            } catch (Error problem) {
                    throw problem;
            } catch (Throwable problem) {
                    throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Requires a factory with at least two parameters whose first is Lookup. Its result goes
         * through identity of the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle factory, Object... args) {
            try {
                    if (factory.type().parameterCount() < 2
                                    || factory.type().parameterType(0) != Lookup.class) throw new BootstrapMethodError();
                    return MethodHandles.identity((Class<?>) args[2])
                                    .invoke(factory.invokeWithArguments(args));
            } catch (Error problem) {
                    throw problem;
            } catch (Throwable problem) {
                    throw new BootstrapMethodError(problem);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is. Otherwise the later instanceof checks override the
         * IncompatibleClassChangeError default, and the cause, or the source itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError) return (LinkageError) source.getCause();
            LinkageError link = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) link = new IllegalAccessError(source.getMessage());
            if (source instanceof NoSuchMethodException) link = new NoSuchMethodError(source.getMessage());
            if (source instanceof NoSuchFieldException) link = new NoSuchFieldError(source.getMessage());

            return (LinkageError) link.initCause(source.getCause() != null ? source.getCause() : source);
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decrypt methods for whatever the
         * call-site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
            throw (T) problem;
        }
    }

    static {
        // Derives one DES key from key, then decrypts every chunk of two data blocks into the
        // strings table in order. This has to finish before any decryptN call, because
        // decryptString reads that table.
        try {
            /*
             * Initialize decryption algorithm parameters.
             */
            long desKey = key ^ 0x11b44f876485L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            long ki = desKey;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (ki >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((ki << (i * 8)) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            /*
             * Decrypt encrypted strings.
             */
            String[] decrypted = new String[7];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            // The first chunk of a block is 16 chars long, and each later chunk's length is the
            // char just after the previous chunk. For example, offset goes from -1 to 0, chunk
            // 0..16 is read, offset becomes 16, charAt(16) gives the next length, and the next
            // chunk starts at 17.
            char chunkLength = '\u0010';
            int offset = -1;
            // the encrypted strings are stored in two blocks, each a run of length-prefixed chunks
            boolean secondBlock = false;
            while (true) {
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                decrypted[count++] = decodeUtf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    continue;
                }
                // Once the second block is used up, decryption stops. Otherwise the variables are
                // reset to walk the second block from its start.
                if (secondBlock) break;
                data = "";
                dataLength = data.length();
                chunkLength = '\u0010';
                offset = -1;
                secondBlock = true;
            }

            strings = decrypted;
            // Sized to the same seven slots as the strings table, so decryptString can index both
            // with the same idx.
            cache = new String[7];
        } catch (Throwable rethrow) {
            throw rethrow(rethrow);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions escape the static
     * initializer and decryptString without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    
    @SuppressWarnings("unused")
	
private static String decrypt0(int pos, long index2) {
        	// Uses slot 0. The first caller links a call site through bootstrapHandle and records
        	// it, or records the linkage error. invokeExact requires exactly (int,long) arguments
        	// and a String result, which matches decryptType.
        	LinkCell cell = LinkCell.cells.get(0);
        	if (cell == null) {
        		try {
        			cell = LinkCell.keep(0, LinkCell.site(EntityAdapter.bootstrapHandle(), MethodHandles.lookup(), "", EntityAdapter.decryptType()), null);
        		} catch (LinkageError error)
              
{
        			cell = LinkCell.keep(0, null, error);
        		}

        	}
        	try {
        		return (String) ((CallSite) cell.get()).getTarget().invokeExact(pos, index2);
        	} catch (Throwable thrown)
          
{
        		throw LinkCell.pass(thrown);
        	}

        	

        }
        
        /**
         * Uses slot 1. It looks up a static method of this class with bootstrapType's signature,
         * and a reflective failure is stored as the matching LinkageError.
         */
        private static MethodHandle bootstrapHandle() {
        	LinkCell cell = LinkCell.cells.get(1);
        	if (cell == null) {
        		try {
        			cell = LinkCell.keep(1, MethodHandles.lookup().findStatic(EntityAdapter.class, "", EntityAdapter.bootstrapType()), null);
        		} catch (ReflectiveOperationException failure)
          
{
        			cell = LinkCell.keep(1, null, LinkCell.failure(failure));
        		} catch (LinkageError error)
                
{
        			cell = LinkCell.keep(1, null, error);
        		}

        	}

        	return (MethodHandle) cell.get();
        }
        /**
         * Signature of the call-site factory: Lookup, name and MethodType in, CallSite out.
         */
        private static MethodType bootstrapType() {
        	return MethodType.methodType(CallSite.class, new Class<?>[] { Lookup.class, String.class, MethodType.class });
        }

        /**
         * Signature that every decryptN call site must have, and which LinkCell.site checks
         * against.
         */
        private static MethodType decryptType() {
        	return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
        }

	/**
	 * Works like decrypt0 but uses slot 2, so it gets its own call site and cached string.
	 */
	@SuppressWarnings("unused")
	private static String decrypt1(int pos, long index2) {
        	LinkCell cell = LinkCell.cells.get(2);
        	if (cell == null) {
        		try {
        			cell = LinkCell.keep(2, LinkCell.site(EntityAdapter.bootstrapHandle(), MethodHandles.lookup(), "", EntityAdapter.decryptType()), null);
        		} catch (LinkageError error)
               
{
        			cell = LinkCell.keep(2, null, error);
        		}

        	}
        	try {
        		return (String) ((CallSite) cell.get()).getTarget().invokeExact(pos, index2);
        	} catch (Throwable thrown)
          
{
        		throw LinkCell.pass(thrown);
        	}

        	

        }
	/**
	 * Works like decrypt0, using slot 3.
	 */
	@SuppressWarnings("unused")
	private static String decrypt2(int pos, long index2) {
        	LinkCell cell = LinkCell.cells.get(3);
        	if (cell == null) {
        		try {
        			cell = LinkCell.keep(3, LinkCell.site(EntityAdapter.bootstrapHandle(), MethodHandles.lookup(), "", EntityAdapter.decryptType()), null);
        		} catch (LinkageError error)
              
{
        			cell = LinkCell.keep(3, null, error);
        		}

        	}
        	try {
        		return (String) ((CallSite) cell.get()).getTarget().invokeExact(pos, index2);
        	} catch (Throwable thrown)
          
{
        		throw LinkCell.pass(thrown);
        	}

        	

        }
	/**
	 * Works like decrypt0, using slot 4. The exception message in read comes from this method.
	 */
	@SuppressWarnings("unused")
	private static String decrypt3(int pos, long index2) {
        	LinkCell cell = LinkCell.cells.get(4);
        	if (cell == null) {
        		try {
        			cell = LinkCell.keep(4, LinkCell.site(EntityAdapter.bootstrapHandle(), MethodHandles.lookup(), "", EntityAdapter.decryptType()), null);
        		} catch (LinkageError error)
              
{
        			cell = LinkCell.keep(4, null, error);
        		}

        	}
        	try {
        		return (String) ((CallSite) cell.get()).getTarget().invokeExact(pos, index2);
        	} catch (Throwable thrown)
          
{
        		throw LinkCell.pass(thrown);
        	}

        	

        }
	/**
	 * Works like decrypt0, using slot 5. It supplies the first field name that write emits.
	 */
	@SuppressWarnings("unused")
	private static String decrypt4(int pos, long index2) {
        	LinkCell cell = LinkCell.cells.get(5);
        	if (cell == null) {
        		try {
        			cell = LinkCell.keep(5, LinkCell.site(EntityAdapter.bootstrapHandle(), MethodHandles.lookup(), "", EntityAdapter.decryptType()), null);
        		} catch (LinkageError error)
              
{
        			cell = LinkCell.keep(5, null, error);
        		}

        	}
        	try {
        		return (String) ((CallSite) cell.get()).getTarget().invokeExact(pos, index2);
        	} catch (Throwable thrown)
          
{
        		throw LinkCell.pass(thrown);
        	}

        	

        }
	/**
	 * Works like decrypt0, using slot 6. It supplies the second field name that write emits.
	 */
	@SuppressWarnings("unused")
	private static String decrypt5(int pos, long index2) {
        	LinkCell cell = LinkCell.cells.get(6);
        	if (cell == null) {
        		try {
        			cell = LinkCell.keep(6, LinkCell.site(EntityAdapter.bootstrapHandle(), MethodHandles.lookup(), "", EntityAdapter.decryptType()), null);
        		} catch (LinkageError error)
              
{
        			cell = LinkCell.keep(6, null, error);
        		}

        	}
        	try {
        		return (String) ((CallSite) cell.get()).getTarget().invokeExact(pos, index2);
        	} catch (Throwable thrown)
          
{
        		throw LinkCell.pass(thrown);
        	}

        	

        }
	/**
	 * Works like decrypt0, using slot 7. It supplies the optional name field used by write.
	 */
	@SuppressWarnings("unused")
	
private static String decrypt6(int pos, long index2) {
        	LinkCell cell = LinkCell.cells.get(7);
        	if (cell == null) {
        		try {
        			cell = LinkCell.keep(7, LinkCell.site(EntityAdapter.bootstrapHandle(), MethodHandles.lookup(), "", EntityAdapter.decryptType()), null);
        		} catch (LinkageError error)
              
{
        			cell = LinkCell.keep(7, null, error);
        		}

        	}
        	try {
        		return (String) ((CallSite) cell.get()).getTarget().invokeExact(pos, index2);
        	} catch (Throwable thrown)
          
{
        		throw LinkCell.pass(thrown);
        	}

        	

        }
    /**
     * Uses slot 8. It resolves the handle that bootstrap collects arguments into, with the
     * signature from stringBootstrapType, caching either the handle or the linkage error.
     */
    private static MethodHandle stringBootstrapHandle() {
            LinkCell cell = LinkCell.cells.get(8);
            if (cell == null) {
                try {
                    cell = LinkCell.keep(8, MethodHandles.lookup().findStatic(EntityAdapter.class, "", EntityAdapter.stringBootstrapType()), null);
                } catch (ReflectiveOperationException failure)

 {
                        cell = LinkCell.keep(8, null, LinkCell.failure(failure));
                } catch (LinkageError error)

                 {
                        cell = LinkCell.keep(8, null, error);
                }

            }

            return (MethodHandle) cell.get();
    }

    /**
     * Matches bootstrapString: Lookup, MutableCallSite, name and the collected Object[] arguments
     * in, with the decrypted value returned as an Object.
     */
    private static MethodType stringBootstrapType() {
            return MethodType.methodType(Object.class, new Class<?>[] { Lookup.class, MutableCallSite.class, String.class, Object[].class });
    }
}

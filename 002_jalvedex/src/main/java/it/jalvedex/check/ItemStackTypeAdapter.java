/*
 * Converts item-stack values to and from JSON objects for Gson, carrying an item key, a count and
 * an optional tag string. read walks the object's fields, hands the key to the shared Gson with
 * TypeTokens.KEY_TYPE, and builds the result through ItemStack2.showItem; write emits the key
 * unconditionally, the count only when it is not 1, and the tag only when present. Each field name
 * and error message comes from a stringSiteN helper, which on first use links a call site that
 * decrypts one entry of a static DES-encrypted table and then returns the cached text. The static
 * initializer fills that table, and the CallSiteCell slots keep the linked handles for all
 * threads.
 */
package it.jalvedex.check;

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import it.jalvedex.lpx.lib.kyori.adventure.key.Key;
import it.jalvedex.lpx.lib.kyori.adventure.nbt.api.BinaryTagHolder;

final class ItemStackTypeAdapter extends TypeAdapter<ItemStack2>
{
	/**
	 * Delegate for Key values, so any Key adapter registered on this Gson instance is applied on
	 * both read and write.
	 */
	private final Gson gson;
	static TypeAdapter<ItemStack2> create(final Gson gson) {
		// nullSafe makes JSON null read as null and a null value write as JSON null, so read and
		// write never receive null themselves.
		return new ItemStackTypeAdapter(gson).nullSafe();
	}
	
	private ItemStackTypeAdapter(final Gson gson) {
		this.gson = gson;
	}
	
	@Override
	public ItemStack2 read(final JsonReader in) throws IOException {
		// Each stringSite call XORs its own constant with this seed; decryptString later folds the
		// low 15 bits of that value with the int argument to choose a table slot.
		final long seed = seedKey ^ 0x1df506b7f085L;
		Key db = null;
		// Defaults to 1 when the count field is absent, matching write, which omits the field at
		// 1.
		int count = 1;
		BinaryTagHolder nbt = null;
		in.beginObject();
		while (in.hasNext()) {
			final String name = in.nextName();
			if (name.equals(stringSite0(17120, 0x42a5b078260ad81cL ^ seed))) {
				db = this.gson.fromJson(in, TypeTokens.KEY_TYPE);
			}
			else if (name.equals(stringSite1(5421, 0x1b2c087330d38fd6L ^ seed))) {
				count = in.nextInt();
			}
			else {
				// Fields matching none of the three names are consumed with skipValue, so the
				// reader moves on to the next name without failing.
				if (!name.equals(stringSite2(4351, 0x65e51a5059ba8a01L ^ seed))) {
					in.skipValue();
					continue;
				}
				final JsonToken peek = in.peek();
				// The tag is kept as raw text: a string or number is used as read, and a boolean
				// becomes "true" or "false".
				if (peek == JsonToken.STRING || peek == JsonToken.NUMBER) {
					nbt = BinaryTagHolder.binaryTagHolder(in.nextString());
				}
				else if (peek == JsonToken.BOOLEAN) {
					nbt = BinaryTagHolder.binaryTagHolder(String.valueOf(in.nextBoolean()));
				}
				else {
					// Arrays and objects are rejected with a JsonParseException, while an explicit
					// null is consumed and leaves nbt null.
					if (peek != JsonToken.NULL) {
						throw new JsonParseException(stringSite3(10045, 0x3ca27aa94989bdc4L ^ seed));
					}
					in.nextNull();
				}
			}
		}
		if (db != null) {
			in.endObject();
		}
		// A missing key field fails the read, so showItem is never called with a null item.
		if (db == null) {
			throw new JsonParseException(stringSite4(3009, 0x4a329449c875913eL ^ seed));
		}
		return ItemStack2.showItem(db, count, nbt);
	}
	
	@Override
	public void write(final JsonWriter out, final ItemStack2 data) throws IOException {
        // A different constant from the one in read, so the seeds passed by write's string sites
        // differ from read's.
        final long seed = seedKey ^ 0x722fc0a6cfeeL;
        out.beginObject();
        out.name(stringSite5(24352, 0x4d934f5293407ab3L ^ seed));
		this.gson.toJson(data.item(), TypeTokens.KEY_TYPE, out);
		final int count = data.count();
		// Example: an item with count 1 produces an object holding only the key field, while count
		// 64 adds a count field with value 64.
		if (count != 1) {
			out.name(stringSite6(20381, 0x2f08653530ff6a0bL ^ seed));
			out.value(count);
		}
		final BinaryTagHolder nbt = data.nbt();
		if (nbt != null) {
			out.name(stringSite7(22959, 0xcc7c43bd1527c3eL ^ seed));
			// The tag is written as the text held by the holder, the same form read accepts back
			// as a string.
			out.value(nbt.string());
		}
		out.endObject();
	}
	
	private static IOException wrapIo(final IOException ioe) {
		return ioe;
	}


	/**
	 * Decodes a UTF-8-style byte sequence: a lead byte below 192 is one char, 192 to 223 joins its
	 * low 5 bits with the next byte's low 6 bits, and higher lead bytes join three bytes when two
	 * more follow. Example: bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
	 */
	private static String decodeLatin1Utf8(final byte[] data) {
			final char[] chars = new char[data.length];
			int pos = 0;
			int i = 0;
			for (int length = data.length; i < length; i++) {
	            int c;
	            // pos counts chars written, which can be fewer than the byte count, so only the
	            // first pos chars become the String.
	            if ((c = (0xFF & data[i])) < 192) {
	                chars[pos++] = (char) c;
	            } else if (c < 224) { // 2 bytes
	                chars[pos++] = (char) (((char) (c & 0x1F) << 6) | (char) (data[++i] & 0x3F));
	            } else if (i < length - 2) { // 3 bytes
	                chars[pos++] = (char) (((char) (c & 0x0F) << 12) | ((char) (data[++i] & 0x3F) << 6) | (char) (data[++i] & 0x3F));
	            }
	        }

			return new String(chars, 0, pos);
		}
	
		/**
		 * Base value that each method XORs with its own constant to form the seeds passed to the
		 * string sites.
		 */
		private static final long seedKey = 98395270332222L;
	
		// One cipher set per thread, keyed by thread id
		private static final Map threadCiphers = new HashMap(13);
		/**
		 * The slot is id ^ (seed & 0x7fff) ^ 0x5541; for example id 5 with low seed bits 0x5544
		 * gives 0x5541 ^ 0x5541 = 0. The first call for a slot decrypts strings[index] and stores
		 * the plaintext in stringCache, and later calls return the cached value.
		 */
		private static String decryptString(final int id, long seed) {
			try {
				int index = id ^ (int) (seed & 0x7fffL) ^ 0x5541;
				if (stringCache[index] == null) {
					final Cipher cipher;
					final SecretKeyFactory keyFactory;
					final IvParameterSpec ivSpec;
	
					try {
						// Each thread keeps its own Cipher, key factory and IV in an Object[3],
						// because a Cipher holds state from init through doFinal.
						final Long threadId = Long.valueOf(Thread.currentThread().getId());
						final Object[] threadCipher = (Object[]) threadCiphers.get(threadId);
	
						if (threadCipher != null) {
							cipher = (Cipher    ) threadCipher[0];
							keyFactory = (SecretKeyFactory) threadCipher[1];
							ivSpec = (IvParameterSpec) threadCipher[2];
						} else {
							final Object[] newThreadCipher = new Object[3];
	
							cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
							newThreadCipher[0] = cipher;
							keyFactory = SecretKeyFactory.getInstance("DES");
							newThreadCipher[1] = keyFactory;
							// The IV is eight zero bytes, the DES block size.
							ivSpec = new IvParameterSpec(new byte[8]);
							newThreadCipher[2] = ivSpec;
	
							threadCiphers.put(threadId, newThreadCipher);
						}
	
					} catch (final Exception e) {
	                    throw new RuntimeException("", e);
					}

					// The key is the seed's eight bytes in big-endian order; for example seed
					// 0x0102030405060708 gives key bytes 01 through 08.
					final byte[] keyBytes = new byte[8];
					keyBytes[0] = (byte) (seed >>> 56);
					for (int i = 1; i < 8; i++) {
						keyBytes[i] = (byte) (seed << i * 8 >>> 56);
					}
	
					final DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
	
					cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), ivSpec);
	
					// ISO-8859-1 maps each char 0 to 255 to one byte, so each table entry's chars
					// carry the ciphertext bytes one for one.
					final byte[] encrypted = strings[index].getBytes("ISO-8859-1");
					stringCache[index] = decodeLatin1Utf8(cipher.doFinal(encrypted));
				}
				return stringCache[index];
			} catch (final Throwable t) {
	            // rethrow lets checked exceptions leave this method without a throws clause.
	            throw rethrow(t);
			}
		}
	
		/**
		 * Encrypted entries, indexed by the slot computed in decryptString; eight entries, one for
		 * each stringSite helper.
		 */
		private static final String[] strings;
		/**
		 * Plaintext cache parallel to strings; a null entry means that slot has not been decrypted
		 * yet.
		 */
		private static final String[] stringCache;
	
		// Decrypts the two length-prefixed chunk blobs into the encrypted string table
		static {
			try {
				// The table key is derived from the seed exactly as in decryptString, but with
				// this block's own constant.
				final long seed = seedKey ^ 0x141ba2dc14e5L;
				final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
				final byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte) (seed >>> 56);
				for (int i = 1; i < 8; i++) {
					keyBytes[i] = (byte) (seed << i * 8 >>> 56);
				}
				cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
				final String[] decoded = new String[8];
				int count = 0;
				String data = "";
				int length = "".length();
				char chunkLength = '\u0010';
				int pos = -1;
				boolean secondPass = false;
				while (true) {
					pos++;
					// The first chunk is 16 chars; the char right after each chunk gives the next
					// chunk's length. Example: pos goes from -1 to 0, chars 0 to 15 are read, pos
					// becomes 16, charAt(16) is the next length, and the loop's increment skips
					// that char to start at 17.
					final String chunk = data.substring(pos, pos + chunkLength);
					// Each chunk is decrypted separately and interned before it is stored in the
					// next free entry of decoded.
					decoded[count++] = decodeLatin1Utf8(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
					if ((pos += chunkLength) < length) {
						chunkLength = data.charAt(pos);
						continue;
					}
					// Two passes run over two blobs, both appending to the same decoded array; the
					// second pass ends the loop.
					if (secondPass) {
						break;
					}
					data = "";
					length = "".length();
					chunkLength = '\u0010';
					pos = -1;
					secondPass = true;
				}
				strings = decoded;
				stringCache = new String[8];
			} catch (final Throwable t) {
				throw rethrow(t);
			}
		}
	
		// Decrypts once, then pins the call site to the resulting constant
		private static Object bootstrapConstant(final MethodHandles.Lookup lookup, final MutableCallSite site, final String name, final Object[] arguments) {
			// arguments holds the int and the long that were passed to the call site, boxed by the
			// collector set up in bootstrapStringSite.
			final String s = decryptString(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
			// dropArguments keeps the (int, long) String type, so the invokeExact calls in the
			// stringSite helpers still match after the target is replaced.
			site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, s), 0, new Class[] { Integer.TYPE, Long.TYPE }));
			return s;
		}
	
		// Links a string call site to bootstrapConstant with its arguments collected into an array
		private static CallSite bootstrapStringSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
			final MutableCallSite site = new MutableCallSite(type);
			try {
				// asCollector packs the call's arguments into an Object[], insertArguments binds
				// lookup, site and name ahead of that array, and explicitCastArguments adapts the
				// result to the site's (int, long) String type.
				site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrap()
						.asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
				return site;
			} catch (final Exception e) {
				throw new RuntimeException(new StringBuilder().append("").append("").append(name)
						.append("").append(type.toString()).toString(), e);
			}
		}
	
	    /**
	     * The unchecked cast to the type variable lets any Throwable, checked or not, be thrown
	     * undeclared; the RuntimeException return type lets callers write throw rethrow(t).
	     */
	    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
	        throw (T) t;
	    }
	
		/**
		 * Uses cell slot 0; the other helpers use slots 2 to 8, while slots 1 and 9 hold the two
		 * bootstrap handles. The first caller links the site, and a LinkageError is stored so
		 * later calls rethrow the same error.
		 */
		private static String stringSite0(final int arg0, final long arg1) {
			CallSiteCell linked;
			if ((linked = CallSiteCell.cells.get(0)) == null) {
				try {
					linked = CallSiteCell.keep(0, CallSiteCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
				}
				catch (final LinkageError error) {
					linked = CallSiteCell.keep(0, null, error);
				}
			}
			try {
				// invokeExact needs the exact (int, long) String type, which these parameter types
				// and the String cast supply.
				return (String)((CallSite)linked.get()).getTarget().invokeExact(arg0, arg1);
			}
			catch (final Throwable throwable) {
				throw CallSiteCell.pass(throwable);
			}
		}
		
		
		/**
		 * Caches the bootstrap handle in slot 1; reflective failures are turned into a
		 * LinkageError by CallSiteCell.failure before being stored.
		 */
		private static MethodHandle callSiteBootstrap() {
			CallSiteCell linked;
			if ((linked = CallSiteCell.cells.get(1)) == null) {
				try {
					final MethodHandle handle = MethodHandles.lookup().findStatic(ItemStackTypeAdapter.class, "", callSiteBootstrapType());
					linked = CallSiteCell.keep(1, handle, null);
				}
				catch (final ReflectiveOperationException operation) {
					linked = CallSiteCell.keep(1, null, CallSiteCell.failure(operation));
				}
				catch (final LinkageError saved) {
					linked = CallSiteCell.keep(1, null, saved);
				}
			}
			return (MethodHandle) linked.get();
		}
		
		private static MethodType callSiteBootstrapType() {
			return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
		}
		
		private static MethodType stringSiteType() {
			// The type shared by all eight string sites: an int and a long in, a String out.
			return MethodType.methodType(String.class, new Class<?>[] { Integer.TYPE, Long.TYPE });
		}
		
		private static String stringSite1(final int cell, final long name) {
			CallSiteCell keyed;
			if ((keyed = CallSiteCell.cells.get(2)) == null) {
				try {
					keyed = CallSiteCell.keep(2, CallSiteCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
				}
				catch (final LinkageError error) {
					keyed = CallSiteCell.keep(2, null, error);
				}
			}
			try {
				return (String)((CallSite)keyed.get()).getTarget().invokeExact(cell, name);
			}
			catch (final Throwable throwable) {
				throw CallSiteCell.pass(throwable);
			}
		}
		
		private static String stringSite2(final int row, final long column) {
			CallSiteCell value;
			if ((value = CallSiteCell.cells.get(3)) == null) {
				try {
					value = CallSiteCell.keep(3, CallSiteCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
				}
				catch (final LinkageError error) {
					value = CallSiteCell.keep(3, null, error);
				}
			}
			try {
				return (String)((CallSite)value.get()).getTarget().invokeExact(row, column);
			}
			catch (final Throwable throwable) {
				throw CallSiteCell.pass(throwable);
			}
		}
		
		private static String stringSite3(final int x, final long y) {
			CallSiteCell cell;
			if ((cell = CallSiteCell.cells.get(4)) == null) {
				try {
					cell = CallSiteCell.keep(4, CallSiteCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
				}
				catch (final LinkageError error) {
					cell = CallSiteCell.keep(4, null, error);
				}
			}
			try {
				return (String)((CallSite)cell.get()).getTarget().invokeExact(x, y);
			}
			catch (final Throwable throwable) {
				throw CallSiteCell.pass(throwable);
			}
		}
		
		private static String stringSite4(final int type, final long arg) {
			CallSiteCell resolved;
			if ((resolved = CallSiteCell.cells.get(5)) == null) {
				try {
					resolved = CallSiteCell.keep(5, CallSiteCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
				}
				catch (final LinkageError error) {
					resolved = CallSiteCell.keep(5, null, error);
				}
			}
			try {
				return (String)((CallSite)resolved.get()).getTarget().invokeExact(type, arg);
			}
			catch (final Throwable throwable) {
				throw CallSiteCell.pass(throwable);
			}
		}
		
		private static String stringSite5(final int cell, final long slot) {
			CallSiteCell cached;
			if ((cached = CallSiteCell.cells.get(6)) == null) {
				try {
					cached = CallSiteCell.keep(6, CallSiteCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
				}
				catch (final LinkageError error) {
					cached = CallSiteCell.keep(6, null, error);
				}
			}
			try {
				return (String)((CallSite)cached.get()).getTarget().invokeExact(cell, slot);
			}
			catch (final Throwable throwable) {
				throw CallSiteCell.pass(throwable);
			}
		}
		
		private static String stringSite6(final int index, final long value) {
			CallSiteCell target;
			if ((target = CallSiteCell.cells.get(7)) == null) {
				try {
					target = CallSiteCell.keep(7, CallSiteCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
				}
				catch (final LinkageError error) {
					target = CallSiteCell.keep(7, null, error);
				}
			}
			try {
				return (String)((CallSite)target.get()).getTarget().invokeExact(index, value);
			}
			catch (final Throwable throwable) {
				throw CallSiteCell.pass(throwable);
			}
		}
		
		private static String stringSite7(final int line, final long offset) {
			CallSiteCell result;
			if ((result = CallSiteCell.cells.get(8)) == null) {
				try {
					result = CallSiteCell.keep(8, CallSiteCell.site(callSiteBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
				}
				catch (final LinkageError error) {
					result = CallSiteCell.keep(8, null, error);
				}
			}
			try {
				return (String)((CallSite)result.get()).getTarget().invokeExact(line, offset);
			}
			catch (final Throwable throwable) {
				throw CallSiteCell.pass(throwable);
			}
		}
		
		/**
		 * Same caching pattern as callSiteBootstrap, using slot 9 for the handle that
		 * bootstrapStringSite binds into each site.
		 */
		private static MethodHandle constantBootstrap() {
			CallSiteCell linked;
			if ((linked = CallSiteCell.cells.get(9)) == null) {
				try {
					final MethodHandle handle = MethodHandles.lookup().findStatic(ItemStackTypeAdapter.class, "", constantBootstrapType());
					linked = CallSiteCell.keep(9, handle, null);
				}
				catch (final ReflectiveOperationException operation) {
					linked = CallSiteCell.keep(9, null, CallSiteCell.failure(operation));
				}
				catch (final LinkageError saved) {
					linked = CallSiteCell.keep(9, null, saved);
				}
			}
			return (MethodHandle) linked.get();
		}
		private static MethodType constantBootstrapType() {
			// Matches bootstrapConstant's parameters: the lookup, the site being filled, the name
			// and the collected call arguments.
			return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
		}
		
		/**
		 * Each cell holds either a linked value or the LinkageError from the failed link; every
		 * shown call to keep passes exactly one of them non-null.
		 */
		private static final class CallSiteCell
		{
			static final AtomicReferenceArray<CallSiteCell> cells;
			final Object value;
			final LinkageError error;
			
			static {
				// Ten slots: eight string sites plus the two bootstrap handles.
				cells = new AtomicReferenceArray<CallSiteCell>(10);
			}
			
			CallSiteCell(final Object value, final LinkageError error) {
				this.value = value;
				this.error = error;
			}
			
			/**
			 * compareAndSet only installs the cell while the slot is still null, so threads that
			 * race on the same slot all get back whichever cell was stored first.
			 */
			static CallSiteCell keep(final int index, final Object value, final LinkageError error) {
				CallSiteCell.cells.compareAndSet(index, null, new CallSiteCell(value, error));
				return CallSiteCell.cells.get(index);
			}
			
			/**
			 * A stored error is rethrown on every call, so a failed link keeps failing the same
			 * way instead of being retried.
			 */
			Object get() {
				if (this.error != null) {
					throw this.error;
				}
				return this.value;
			}
			
			/**
			 * Runs the bootstrap and checks that it returned a CallSite whose target type equals
			 * args[2]; non-Error failures are wrapped in BootstrapMethodError.
			 */
			static Object site(final MethodHandle bootstrap, final Object... args) {
				try {
					final Object site = bootstrap.invokeWithArguments(args);
					if (!(site instanceof CallSite)) {
						throw new ClassCastException();
					}
					if (!((CallSite)site).getTarget().type().equals(args[2])) {
						throw new WrongMethodTypeException();
					}
					return site;
				}
				catch (final Error error) {
					throw error;
				}
				catch (final Throwable throwable) {
					throw new BootstrapMethodError(throwable);
				}
			}
			
			/**
			 * Requires a bootstrap with at least two parameters and Lookup first, then passes its
			 * result through an identity handle for the class in args[2], which casts it to that
			 * type.
			 */
			static Object constant(final MethodHandle bootstrap, final Object... args) {
				try {
					if (bootstrap.type().parameterCount() < 2) {
						throw new BootstrapMethodError();
					}
					if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
						throw new BootstrapMethodError();
					}
					return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
				}
				catch (final Error error) {
					throw error;
				}
				catch (final Throwable throwable) {
					throw new BootstrapMethodError(throwable);
				}
			}
			
			/**
			 * Returns a LinkageError cause as is; otherwise it maps IllegalAccessException,
			 * NoSuchMethodException and NoSuchFieldException to the matching Error, uses
			 * IncompatibleClassChangeError for anything else, and sets the cause to the original
			 * cause or the exception itself.
			 */
			static LinkageError failure(final ReflectiveOperationException operation) {
				if (operation.getCause() instanceof LinkageError) {
					return (LinkageError)operation.getCause();
				}
				LinkageError error = new IncompatibleClassChangeError(operation.getMessage());
				if (operation instanceof IllegalAccessException) {
					error = new IllegalAccessError(operation.getMessage());
				}
				if (operation instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(operation.getMessage());
				}
				if (operation instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(operation.getMessage());
				}
				error.initCause((operation.getCause() == null) ? operation : operation.getCause());
				return error;
			}
			
			/**
			 * Works the same way as rethrow, so failures from a linked target reach the caller
			 * unwrapped.
			 */
			static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
				throw (T)throwable;
			}
		}
}

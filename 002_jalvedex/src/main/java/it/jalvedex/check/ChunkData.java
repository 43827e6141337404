/*
 * Holds the parsed contents of one chunk: its coordinates, full-chunk flag, section array, tile
 * entities, optional height maps and biome data in either int or byte form. Each constructor fixes
 * which optional parts are present, and the getters then return the stored values. A static
 * initializer decrypts a small table of longs with DES, and decodeInt turns one entry into an int
 * and caches it. decodeIntOne and decodeIntTwo reach decodeInt through MutableCallSite objects
 * linked lazily via CallSiteLinker, and the first call through a site replaces its target with a
 * constant, so each site decodes only once.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.world.chunk.BaseChunk;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChunkData {
	private final int chunkX;
	private final int chunkZ;
	private final boolean fullChunk;
	private final BaseChunk[] chunks;
	private final TileEntity[] tileEntities;
	private final boolean heightMapsPresent;
	private final CompoundTag heightMaps;
	private final boolean biomeDataPresent;
	/**
	 * Set by the constructors that take int biomes or no biomes; the byte-biome constructors leave
	 * it null, and biomeDataBytes is null in every other case.
	 */
	private int[] biomeDataInts;
	private byte[] biomeDataBytes;

	/**
	 * Int-biome form without height maps; heightMaps gets an empty tag so getHeightMaps does not
	 * return null for this form.
	 */
	public ChunkData(final int x, final int z, final boolean fullChunk, final BaseChunk[] chunks, final TileEntity[] tileEntities, final int[] biomes) {
		GuardFlags.get();
		this.chunkX = x;
		this.chunkZ = z;
		this.fullChunk = fullChunk;
		// Copying detaches the stored sections from the caller's array; a null chunks argument
		// throws NullPointerException on chunks.length.
		this.chunks = Arrays.copyOf(chunks, chunks.length);
		// Tile entities are kept by reference, not copied; null becomes an empty array so callers
		// can iterate without a null check.
		this.tileEntities = ((tileEntities != null) ? tileEntities : new TileEntity[0]);
		this.heightMapsPresent = false;
		this.heightMaps = new CompoundTag();
		this.biomeDataPresent = true;
		// A null biomes argument stays null even though hasBiomeData reports true.
		this.biomeDataInts = ((biomes != null) ? Arrays.copyOf(biomes, biomes.length) : null);
		if (PacketWrapper.getState() != null) {
			GuardFlags.set(new String[5]);
		}
	}

	/**
	 * No-biome form: biomeDataPresent is false, yet biomeDataInts still gets a zero-filled array
	 * whose length comes from decodeIntOne.
	 */
	public ChunkData(final int x, final int z, final boolean fullChunk, final BaseChunk[] chunks, final TileEntity[] tileEntities) {
		final long seed = ChunkData.key ^ 0x7c65ee5d9d4cL;
		GuardFlags.get();
		this.chunkX = x;
		this.chunkZ = z;
		this.fullChunk = fullChunk;
		this.chunks = Arrays.copyOf(chunks, chunks.length);
		this.tileEntities = ((tileEntities != null) ? tileEntities : new TileEntity[0]);
		this.heightMapsPresent = false;
		this.heightMaps = new CompoundTag();
		this.biomeDataPresent = false;
		// The seed passed here mixes the class key, so the decoded length depends on both the key
		// and this constant.
		this.biomeDataInts = new int[decodeIntOne(20396, 0x7f1e1834b08b1704L ^ seed)];
	}

	/**
	 * Height-map form without biomes; the heightMaps argument is stored as given, so null here
	 * makes getHeightMaps return null.
	 */
	public ChunkData(final int x, final int z, final boolean fullChunk, final BaseChunk[] chunks, final TileEntity[] tileEntities, final CompoundTag heightMaps) {
		final long seed = ChunkData.key ^ 0xc8a78817ec3L;
		GuardFlags.get();
		this.chunkX = x;
		this.chunkZ = z;
		this.fullChunk = fullChunk;
		this.chunks = Arrays.copyOf(chunks, chunks.length);
		this.tileEntities = ((tileEntities != null) ? tileEntities : new TileEntity[0]);
		this.heightMapsPresent = true;
		this.heightMaps = heightMaps;
		this.biomeDataPresent = false;
		// Same sizing as the no-biome constructor, but through the separate call site held by
		// decodeIntTwo.
		this.biomeDataInts = new int[decodeIntTwo(22571, 0x62aa86ce4488630dL ^ seed)];
	}

	public ChunkData(final int x, final int z, final boolean fullChunk, final BaseChunk[] chunks, final TileEntity[] tileEntities, final CompoundTag heightMaps, final int[] biomes) {
		GuardFlags.get();
		this.chunkX = x;
		this.chunkZ = z;
		this.fullChunk = fullChunk;
		this.chunks = Arrays.copyOf(chunks, chunks.length);
		this.tileEntities = ((tileEntities != null) ? tileEntities : new TileEntity[0]);
		this.heightMapsPresent = true;
		this.heightMaps = heightMaps;
		this.biomeDataPresent = true;
		this.biomeDataInts = ((biomes != null) ? Arrays.copyOf(biomes, biomes.length) : null);
	}

	/**
	 * Byte-biome form with height maps; biomeDataInts is left null.
	 */
	public ChunkData(final int x, final int z, final boolean fullChunk, final BaseChunk[] chunks, final TileEntity[] tileEntities, final CompoundTag heightMaps, final byte[] biomes) {
		this.chunkX = x;
		GuardFlags.get();
		this.chunkZ = z;
		this.fullChunk = fullChunk;
		this.chunks = Arrays.copyOf(chunks, chunks.length);
		this.tileEntities = ((tileEntities != null) ? tileEntities : new TileEntity[0]);
		this.heightMapsPresent = true;
		this.heightMaps = heightMaps;
		this.biomeDataPresent = true;
		this.biomeDataBytes = ((biomes != null) ? Arrays.copyOf(biomes, biomes.length) : null);
	}

	public ChunkData(final int x, final int z, final boolean fullChunk, final BaseChunk[] chunks, final TileEntity[] tileEntities, final byte[] biomes) {
		final String[] flags = GuardFlags.get();
		this.chunkX = x;
		this.chunkZ = z;
		this.fullChunk = fullChunk;
		this.chunks = Arrays.copyOf(chunks, chunks.length);
		this.tileEntities = ((tileEntities != null) ? tileEntities : new TileEntity[0]);
		this.heightMapsPresent = false;
		this.heightMaps = new CompoundTag();
		this.biomeDataPresent = true;
		this.biomeDataBytes = ((biomes != null) ? Arrays.copyOf(biomes, biomes.length) : null);
		// Only when GuardFlags.get() returned null is the packet wrapper state replaced with a
		// fresh two-slot array.
		if (flags == null) {
			PacketWrapper.setState(new String[2]);
		}
	}

	public int getX() {
		return this.chunkX;
	}

	public int getZ() {
		return this.chunkZ;
	}

	public boolean isFullChunk() {
		return this.fullChunk;
	}

	/**
	 * Returns the stored copy itself, so changes made by a caller are seen by every later reader.
	 */
	public BaseChunk[] getChunks() {
		return this.chunks;
	}

	public TileEntity[] getTileEntities() {
		return this.tileEntities;
	}

	public boolean hasHeightMaps() {
		return this.heightMapsPresent;
	}

	public CompoundTag getHeightMaps() {
		return this.heightMaps;
	}

	public boolean hasBiomeData() {
		return this.biomeDataPresent;
	}

	/**
	 * Returns the internal array without copying; null for the byte-biome constructors or a null
	 * int argument.
	 */
	public int[] getBiomeDataInts() {
		return this.biomeDataInts;
	}

	public byte[] getBiomeDataBytes() {
		return this.biomeDataBytes;
	}

	private static final long key;

	static {
		key = 45875055330240L;
	}

	private static final long[] keys;

	/**
	 * One slot per decoded entry; a slot stays null until decodeInt first fills it.
	 */
	private static final Integer[] cache;

	/**
	 * Maps a thread id to that thread's Cipher, SecretKeyFactory and IV, so no two threads share
	 * one Cipher instance.
	 */
	private static final Map threadCiphers;

	// Decrypts the packed constant table that decodeInt reads from.
	static {
		try {
			threadCiphers = new HashMap(13);
			final long seed = ChunkData.key ^ 0x966750b2208L;
			final Cipher c = Cipher.getInstance("DES/CBC/NoPadding");
			final SecretKeyFactory f = SecretKeyFactory.getInstance("DES");
			final byte[] k = new byte[8];
			// Key bytes are taken from the seed high byte first: k[0] is bits 63 to 56, and k[1] =
			// (seed << 8) >>> 56 is bits 55 to 48.
			k[0] = (byte) (seed >>> 56);
			for (int i = 1; i < 8; ++i) {
				k[i] = (byte) (seed << i * 8 >>> 56);
			}
			c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
			final long[] decoded = new long[2];
			int n = 0;
			final String cipher = "";
			int i = 0;
			final int len = "".length();
			do {
				byte[] b = cipher.substring(i, i += 8).getBytes("ISO-8859-1");
				final int n2 = n++;
				// Packs the eight bytes big-endian into a long, with b[0] as the most significant
				// byte.
				final long v = ((b[0] & 0xFFL) << 56 | (b[1] & 0xFFL) << 48 | (b[2] & 0xFFL) << 40 | (b[3] & 0xFFL) << 32 | (b[4] & 0xFFL) << 24 | (b[5] & 0xFFL) << 16 | (b[6] & 0xFFL) << 8 | (b[7] & 0xFFL));
				b = (c.doFinal(new byte[0]));
				decoded[n2] = ((b[0] & 0xFFL) << 56 | (b[1] & 0xFFL) << 48 | (b[2] & 0xFFL) << 40 | (b[3] & 0xFFL) << 32 | (b[4] & 0xFFL) << 24 | (b[5] & 0xFFL) << 16 | (b[6] & 0xFFL) << 8 | (b[7] & 0xFFL));
			} while (i < len);
			keys = decoded;
			cache = new Integer[2];
		}
		catch (Throwable t) {
			// rethrow lets a checked exception leave the static initializer unwrapped.
			throw rethrow(t);
		}
	}

	/**
	 * Returns its argument unchanged.
	 */
	private static CheckException2 unwrap(CheckException2 ex) {
		return ex;
	}

	private static int decodeInt(int id, long seed) {
		// The index must come out as 0 or 1, because keys and cache both have two slots; any other
		// value throws ArrayIndexOutOfBoundsException.
		int k = id ^ (int) (seed & 0x7fffL) ^ 0x4624;
		if (cache[k] == null) {
			byte[] keyBytes = {};
			long l = keys[k];
			byte[] b = {};
			// Cipher objects keep state between init and doFinal, so each thread gets its own
			// entry.
			Long tid = Thread.currentThread().getId();
			Object[] entry = (Object[]) threadCiphers.get(tid);
			try {
				if (entry == null) {
					entry = new Object[3];
					entry[0] = Cipher.getInstance("DES/CBC/NoPadding");
					entry[1] = SecretKeyFactory.getInstance("DES");
					entry[2] = new IvParameterSpec(new byte[8]);
					threadCiphers.put(tid, entry);
				}
				final DESKeySpec spec = new DESKeySpec(keyBytes);
				final SecretKey secret = ((SecretKeyFactory) entry[1]).generateSecret(spec);
				final Cipher c = (Cipher) entry[0];
				c.init(Cipher.DECRYPT_MODE, secret, (IvParameterSpec) entry[2]);
				b = (c.doFinal(b));
			}
			catch (Exception ex) {
				throw new RuntimeException("", ex);
			}
			// Only bytes 4 to 7 of the decrypted block form the result, read big-endian.
			int value = (b[4] & 0xFF) << 24 | (b[5] & 0xFF) << 16 | (b[6] & 0xFF) << 8 | (b[7] & 0xFF);
			cache[k] = value;
		}
		return cache[k];
	}

	private static int intConstantBootstrap(final MethodHandles.Lookup caller, final MutableCallSite m, final String name, final Object[] a) {
		final int result = decodeInt((int) a[0], (long) a[1]);
		// After the first decode, the site's target becomes a constant that ignores its (int,
		// long) arguments, so later calls skip decodeInt.
		m.setTarget(MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, (Object) result), 0, Integer.TYPE, Long.TYPE));
		return result;
	}

	private static CallSite callSiteBootstrapFactory(final MethodHandles.Lookup caller, final String dynName, final MethodType mt) {
		final MutableCallSite m = new MutableCallSite(mt);
		try {
			// The initial target gathers the call's arguments into an Object[] and prepends
			// caller, site and name, which matches intBootstrapType.
			m.setTarget(MethodHandles.explicitCastArguments((MethodHandle) MethodHandles.insertArguments(intBootstrap().asCollector(Object[].class, mt.parameterCount()), 0, caller, (Object) m, (Object) dynName), mt));
		}
		catch (Exception ex) {
			throw new RuntimeException(new StringBuilder("").append(" : ").append(dynName).append(" : ").append(mt.toString()).toString(), ex);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
		throw (T) t;
	}

	private static int decodeIntOne(int id, long seed) {
		// Cell 0 caches this call site, so linking happens on first use only.
		CallSiteLinker link = CallSiteLinker.cells.get(0);
		if (link == null) {
			try {
				link = CallSiteLinker.keep(0, CallSiteLinker.site(callSiteBootstrap(), (Object) MethodHandles.lookup(), (Object) "", (Object) intType()), null);
			}
			catch (LinkageError error) {
				link = CallSiteLinker.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to int type, which intType supplies when the
			// site is built.
			return (int) ((CallSite) link.get()).getTarget().invokeExact(id, seed);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static MethodHandle callSiteBootstrap() {
		CallSiteLinker link = CallSiteLinker.cells.get(1);
		if (link == null) {
			try {
				// Looks up a static method of ChunkData with callSiteBootstrapType; a failed
				// lookup is stored as a LinkageError and rethrown on every later use.
				link = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic((Class) ChunkData.class, "", callSiteBootstrapType()), null);
			}
			catch (ReflectiveOperationException failure) {
				link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
			}
			catch (LinkageError error) {
				link = CallSiteLinker.keep(1, null, error);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType callSiteBootstrapType() {
		final Class<?>[] types = (Class<?>[]) new Class[3];
		types[0] = MethodHandles.Lookup.class;
		types[1] = String.class;
		types[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, types);
	}

	private static MethodType intType() {
		final Class<?>[] types = (Class<?>[]) new Class[2];
		types[0] = Integer.TYPE;
		types[1] = Long.TYPE;
		return MethodType.methodType(Integer.TYPE, types);
	}

	private static int decodeIntTwo(int id, long seed) {
		CallSiteLinker link = CallSiteLinker.cells.get(2);
		if (link == null) {
			try {
				link = CallSiteLinker.keep(2, CallSiteLinker.site(callSiteBootstrap(), (Object) MethodHandles.lookup(), (Object) "", (Object) intType()), null);
			}
			catch (LinkageError error) {
				link = CallSiteLinker.keep(2, null, error);
			}
		}
		try {
			return (int) ((CallSite) link.get()).getTarget().invokeExact(id, seed);
		}
		catch (Throwable throwable) {
			throw CallSiteLinker.pass(throwable);
		}
	}

	private static MethodHandle intBootstrap() {
		CallSiteLinker link = CallSiteLinker.cells.get(3);
		if (link == null) {
			try {
				link = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic((Class) ChunkData.class, "", intBootstrapType()), null);
			}
			catch (ReflectiveOperationException failure) {
				link = CallSiteLinker.keep(3, null, CallSiteLinker.failure(failure));
			}
			catch (LinkageError error) {
				link = CallSiteLinker.keep(3, null, error);
			}
		}
		return (MethodHandle) link.get();
	}

	private static MethodType intBootstrapType() {
		final Class<?>[] types = (Class<?>[]) new Class[4];
		types[0] = MethodHandles.Lookup.class;
		types[1] = MutableCallSite.class;
		types[2] = String.class;
		types[3] = Object[].class;
		return MethodType.methodType(Integer.TYPE, types);
	}

	// Lazily links and caches the call sites and handles, one cell each.
	private static final class CallSiteLinker
	{
		/**
		 * Four cells: 0 and 2 hold call sites, and 1 and 3 hold bootstrap handles.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells;
		final Object value;
		final LinkageError error;

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinker keep(final int index, final Object value, final LinkageError error) {
			// compareAndSet keeps the first stored value, so threads that link the same cell at
			// once all end up with the same result.
			CallSiteLinker.cells.compareAndSet(index, null, new CallSiteLinker(value, error));
			return CallSiteLinker.cells.get(index);
		}

		Object get() {
			// A stored failure is thrown again on each access instead of linking again.
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(final MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object result = bootstrap.invokeWithArguments(arguments);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the expected MethodType; a site whose target type differs is
				// rejected.
				if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... arguments) {
			try {
				// Requires at least two parameters with a Lookup first, the shape of a bootstrap
				// method.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				final Class<?> type = (Class<?>) arguments[2];
				return MethodHandles.identity((Class) type).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Maps each reflective exception to the matching LinkageError, and reuses the cause
		 * directly when it already is one.
		 */
		static LinkageError failure(final ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError) {
				return (LinkageError)failure.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException) {
				error = new IllegalAccessError(failure.getMessage());
			}
			if (failure instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(failure.getMessage());
			}
			if (failure instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(failure.getMessage());
			}
			error.initCause((failure.getCause() == null) ? failure : failure.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
			throw (T) throwable;
		}

		static {
			cells = new AtomicReferenceArray<CallSiteLinker>(4);
		}
	}
}

/*
 * Holds one chunk section: block ids in a ChunkData2, a block-light NibbleArray and an optional
 * sky-light NibbleArray, with reads and writes going through BlockAccess. The sizes the
 * single-argument constructor passes are worked out at run time. Each size helper fetches or
 * creates a CallSite in a slot of CallSiteLinkage.table and invokes it with an int and a long. The
 * first call DES-decodes a value through decodeCached and then rebinds the site to return that
 * constant. The static initializer must finish first, since it fills keyValues and cache, which
 * decodeCached indexes. The static key is shared by all instances and changes what the constructor
 * and isEmpty do.
 */
package it.jalvedex.check;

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

public class ChunkSection2 implements BlockAccess {

    private ChunkData2 blocks;
    private NibbleArray blockLight;
    private NibbleArray skyLight;

    /**
     * Shared by every instance and thread. It is set to null during class load; once it is
     * non-null, the boolean constructor resets ConfigRegistry flags and isEmpty stops scanning.
     */
    private static String key;

    /**
     * Base value XORed with per-use constants to form the class-load DES key and the long
     * arguments given to the size helpers.
     */
    private static final long seed;
    /**
     * One long per 8-character block of the packed string, filled once in the static initializer
     * and read by decodeCached by index.
     */
    private static final long[] keyValues;
    /**
     * Decoded ints, parallel to keyValues; a slot stays null until its first decode.
     */
    private static final Integer[] cache;
    
    /**
     * Maps a thread id to an Object[3] of Cipher, SecretKeyFactory and IV, so each thread reuses
     * its own Cipher instance.
     */
    private static final Map threadCache;
    
    static {
    	try {
    		seed = 90896224186623L;
    		threadCache = new HashMap(13);
    		// Clears the shared key before any instance can read it.
    		setKey(null);
    		long _seed = seed ^ 0x64936309a1fL;
    		
    		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");

			// Big-endian split of _seed: byte i holds bits 63-8i down to 56-8i, e.g. shifting left
			// by 8 and then right by 56 gives the second-highest byte.
			byte[] key = new byte[8];
			key[0] = (byte) (_seed >>> 56);
    		for (int i = 1; i < 8; i++) {
    			key[i] = (byte) (_seed << (i * 8) >>> 56);
    		}
    		
    		SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(key));
			// CBC decryption with an all-zero 8-byte IV, the same IV the per-thread entries use.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
    		
    		String keysN = "";
    		long[] values = new long[2];

			// j counts the longs written, i is the read offset into the packed string, and l is
			// its length.
			int j = 0;
			int i = 0;
			int l = keysN.length();
			
			// each 8-byte block yields one long used by the constant decoder
			while(true) {
				// ISO-8859-1 turns each char below 256 into exactly one byte, so 8 chars give the
				// 8 bytes read below.
				String keyN = keysN.substring(i, i += 8);
				byte[] decoded = keyN.getBytes("ISO-8859-1");
				
				// Masking with 0xFF stops sign extension, e.g. byte -1 adds 0xFF rather than a run
				// of one bits.
				long keyValue = (decoded[0] & 0xFFl) << 56 | (decoded[1] & 0xFFl) << 48 | (decoded[2] & 0xFFl) << 40 | (decoded[3] & 0xFFl) << 32 | (decoded[4] & 0xFFl) << 24 | (decoded[5] & 0xFFl) << 16 | (decoded[6] & 0xFFl) << 8 | (decoded[7] & 0xFFl);
				
				byte[] encoded = cipher.doFinal(new byte[] {});
				
				// Packs the first 8 bytes of the cipher output big-endian into the next of the two
				// slots of values.
				values[j++] = (encoded[0] & 0xFFl) << 56 | (encoded[1] & 0xFFl) << 48 | (encoded[2] & 0xFFl) << 40 | (encoded[3] & 0xFFl) << 32 | (encoded[4] & 0xFFl) << 24 | (encoded[5] & 0xFFl) << 16 | (encoded[6] & 0xFFl) << 8 | (encoded[7] & 0xFFl);

				// The test runs after a block is handled, so at least one block is always read.
				if (i >= l) {
					break;
				}
			}
			keyValues = values;
			cache = new Integer[2];
    	} catch (Throwable t) {
    		// Rethrows the original throwable unwrapped, checked ones included, so class
    		// initialization fails with it.
    		throw rethrow(t);
    	}
    }
    
    /**
     * Each size helper gets a constant int and a long built from seed. The block-light and
     * sky-light calls pass equal arguments but use separate table slots. With hasSkyLight false,
     * skyLight stays null and getSkyLight returns null.
     */
    public ChunkSection2(boolean hasSkyLight) {
        this(new ChunkData2(blockDataLength(29318, 0x4836c0d4ce7931d9L ^ (seed ^ 0x11742222d208L))), new NibbleArray(blockLightLength(25378, 0x63678b9fdd24a07cL ^ (seed ^ 0x11742222d208L))), hasSkyLight ? new NibbleArray( skyLightLength(25378, 0x63678b9fdd24a07cL ^ (seed ^ 0x11742222d208L))) : null);
        // When the shared key is set, ConfigRegistry is given a new array of five nulls.
        if (getKey() != null) {
            ConfigRegistry.setFlags(new String[5]);
        }
    }

    /**
     * Keeps the given objects as they are, with no copy and no null check; a null blocks makes
     * getBlockId, set and isEmpty throw.
     */
    public ChunkSection2(ChunkData2 blocks, NibbleArray blockLight, NibbleArray skyLight) {
        this.blocks = blocks;
        this.blockLight = blockLight;
        this.skyLight = skyLight;
    }

    public ChunkData2 getBlocks() {
        return blocks;
    }

    public NibbleArray getBlockLight() {
        return blockLight;
    }

    public NibbleArray getSkyLight() {
        return skyLight;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return blocks.get(x, y, z);
    }

    @Override
    public void set(int x, int y, int z, int type) {
        blocks.set(x, y, z, type);
    }

    @Override
    public boolean isEmpty() {
    	long kc = seed ^ 0x7a6e96fa6adaL;
    	// The key is read once, so a change made during the scan does not affect this call.
    	String k = getKey();
    	
        // Any nonzero id ends the call with false. An all-zero or empty array falls through to
        // true, as does a non-null key, which breaks on the first element.
        for (short id : blocks.getData()) {
			// a set key ends the scan and reports the section as empty
			if (k != null) {
				break;
			}
        	
            if (id != 0) {
                return false;
            }
        }
        
        // Only on the true path: if flags are present, the shared key becomes non-null, so later
        // isEmpty calls skip the scan.
        if (ConfigRegistry.getFlags() != null) {
        	setKey("");
        }

        return true;
    }
    
    public static void setKey(String key) {
    	ChunkSection2.key = key;
    }
    
    public static String getKey() {
    	return ChunkSection2.key;
    }
    
    /**
     * The slot is i XOR the low 15 bits of seed XOR 25000; for example, if i ^ (seed & 0x7fff)
     * equals 25000, the slot is 0. The result must fall in 0..1 to index keyValues and cache.
     */
    private static int decodeCached(int i, long seed) {
		int index = i ^ (int) (seed & 	0x7fff) ^ 25000;
		
		if (cache[index] == null) {
			byte[] keyBytes = {};
			long keyValue = keyValues[index];
			byte[] data = {};
			
			Object[] cached;
	    	
			try {
				Long threadId =  Thread.currentThread().getId();
				cached = (Object[]) threadCache.get(threadId);
				
				if (cached == null) {
					cached = new Object[3];
					
					cached[0] = Cipher.getInstance("DES/CBC/NoPadding");
			    	cached[1] = SecretKeyFactory.getInstance("DES");
			    	cached[2] = new IvParameterSpec(new byte[8]);
					
					threadCache.put(threadId, cached);
				}
			} catch (Exception e) {
				throw new RuntimeException("", e);
			}
			
			byte[] decodedData;
			
			try {
				DESKeySpec keySpec = new DESKeySpec(keyBytes);
				SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(keySpec);
				
				Cipher cipher = (Cipher) cached[0];
				cipher.init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) cached[2]);
				decodedData = cipher.doFinal(data);
			} catch (Exception e) {
				throw new RuntimeException("", e);
			}
			
			// Only bytes 4 to 7 of the decrypted block are used, packed big-endian into the int.
			int value = (decodedData[4] & 0xff) << 24 | (decodedData[5] & 0xff) << 16 | (decodedData[6] & 0xff) << 8 | decodedData[7] & 0xff;

			// Storing the value means later calls with the same slot skip decryption.
			cache[index] = value;
		}
		
		return cache[index];
	}
    
    /**
     * Runs on the first invocation of a site made by bootstrap, with additional holding the call's
     * int and long. It decodes once, then swaps in a constant handle. dropArguments keeps the
     * (int,long)int type, so later invokeExact calls still match and return the value without
     * decoding.
     */
    private static int constantCache(
    		MethodHandles.Lookup lookup,
    		MutableCallSite callSite,
    		String callType,
    		Object[] additional) {
    	int value = decodeCached(
    			(int) additional[0],
    			(long) additional[1]);
    	
    	// later calls get the decoded value directly
    	callSite.setTarget(
    			MethodHandles.dropArguments(
    					MethodHandles.constant(int.class, value),
    					0, int.class, long.class));
    	
    	return value;
    }
    
    /**
     * The new site starts out targeting the constant bootstrap handle, with lookup, site and name
     * inserted in front and the call's arguments gathered into an Object[]. explicitCastArguments
     * fits the boxing to the requested type.
     */
    private static CallSite bootstrap(MethodHandles.Lookup lookup, String encoded, MethodType target) {
		MutableCallSite callSite = new MutableCallSite(target);
		
		String className = "";
		String callType = "";
		
		try {
			MethodHandle handle = constantBootstrapHandle().asCollector(Object[].class, target.parameterCount());
			handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, encoded);
			
			handle = MethodHandles.explicitCastArguments(handle, target);
			callSite.setTarget(handle);
		} catch (Exception e) {
			throw new RuntimeException(className + callType + encoded + "" + target.toString(), e);
		}
		
		return callSite;
	}
    
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    	throw (T) thrown;
    }
    
    /**
     * Links slot 0 on first use. If two threads race, attachNow's compareAndSet keeps only the
     * first linkage and both use it. A LinkageError is stored and rethrown by fetch on every later
     * call.
     */
    private static int blockDataLength(int maxKeyLength, long key) {
		CallSiteLinkage linked = (CallSiteLinkage.table.get(0));
		
		if (linked == null) {
			try {
				linked = (CallSiteLinkage.attachNow(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null));
			}
			catch (LinkageError e) {
				linked = (CallSiteLinkage.attachNow(0, null, e));
			}
		}
		try {
			// invokeExact needs the exact (int,long)int type, which createCallSite checks against
			// decodeType.
			return (int) ((CallSite) linked.fetch()).getTarget().invokeExact(maxKeyLength, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.failPropagate(thrown);
		}
	}
	
    /**
     * Slot 1 holds one handle shared by all three size helpers.
     */
    private static MethodHandle bootstrapHandle() {
    	CallSiteLinkage linked = (CallSiteLinkage.table.get(1));
		if (linked == null) {
			try {
				linked = (CallSiteLinkage.attachNow(1,
						MethodHandles.lookup().findStatic(ChunkSection2.class, "",  bootstrapType()),
						null));
			} catch (ReflectiveOperationException e) {
				linked = (CallSiteLinkage.attachNow(1, null, CallSiteLinkage.raiseFailure(e)));
			} catch (LinkageError error) {
				linked = (CallSiteLinkage.attachNow(1, null, error));
			}
		}
		return (MethodHandle) linked.fetch();
	}
	
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[] {
			MethodHandles.Lookup.class,
			String.class,
			MethodType.class,
		};
		
		return MethodType.methodType(CallSite.class, parameters);
	}
    
    private static MethodType decodeType() {
		Class<?>[] parameters = new Class<?>[] {
			int.class,
			long.class,
		};
		
		return MethodType.methodType(int.class, parameters);
	}
    
    /**
     * Same steps as blockDataLength, on slot 2.
     */
    private static int blockLightLength(int maxKeyLength, long key) {
		CallSiteLinkage linked = (CallSiteLinkage.table.get(2));
		
		if (linked == null) {
			try {
				linked = (CallSiteLinkage.attachNow(2, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null));
			}
			catch (LinkageError e) {
				linked = (CallSiteLinkage.attachNow(2, null, e));
			}
		}
		try {
			return (int) ((CallSite) linked.fetch()).getTarget().invokeExact(maxKeyLength, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.failPropagate(thrown);
		}
	}
    
    /**
     * Same steps as blockDataLength, on slot 3.
     */
    private static int skyLightLength(int maxKeyLength, long key) {
		CallSiteLinkage linked = (CallSiteLinkage.table.get(3));
		
		if (linked == null) {
			try {
				linked = (CallSiteLinkage.attachNow(3, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null));
			}
			catch (LinkageError e) {
				linked = (CallSiteLinkage.attachNow(3, null, e));
			}
		}
		try {
			return (int) ((CallSite) linked.fetch()).getTarget().invokeExact(maxKeyLength, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.failPropagate(thrown);
		}
	}
	
    /**
     * Slot 4 holds the handle that bootstrap wraps into each site's first target.
     */
    private static MethodHandle constantBootstrapHandle() {
    	CallSiteLinkage linked = (CallSiteLinkage.table.get(4));
		if (linked == null) {
			try {
				linked = (CallSiteLinkage.attachNow(4,
						MethodHandles.lookup().findStatic(ChunkSection2.class, "",  constantBootstrapType()),
						null));
			} catch (ReflectiveOperationException e) {
				linked = (CallSiteLinkage.attachNow(4, null, CallSiteLinkage.raiseFailure(e)));
			} catch (LinkageError error) {
				linked = (CallSiteLinkage.attachNow(4, null, error));
			}
		}
		return (MethodHandle) linked.fetch();
	}
	
	private static MethodType constantBootstrapType() {
		Class<?>[] parameters = new Class<?>[] {
			MethodHandles.Lookup.class,
			MutableCallSite.class,
			String.class,
			Object[].class
		};
		
		return MethodType.methodType(int.class, parameters);
	}
	
	
	/**
	 * Five slots, each set at most once: 0, 2 and 3 hold call sites, and 1 and 4 hold method
	 * handles. An entry holds either a value or the LinkageError that stopped it.
	 */
	@SuppressWarnings("unused")
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> table = new AtomicReferenceArray<>(5);
		
		final Object value;
		final LinkageError failure;
		
		private CallSiteLinkage(Object value, LinkageError failure) {
			this.value = value;
			this.failure = failure;
		}
		
		/**
		 * compareAndSet succeeds only on an empty slot, so the returned entry may have been stored
		 * by another thread.
		 */
		static CallSiteLinkage attachNow(int idx, Object value, LinkageError failure) {
			table.compareAndSet(idx, null, new CallSiteLinkage(value, failure));
			
			return table.get(idx);
		}
		
		Object fetch() {
			if (this.failure != null) {
				throw this.failure;
			}
			
			return this.value;
		}
		
		/**
		 * Accepts only a CallSite whose target type equals args[2], the requested MethodType.
		 * Errors pass through unchanged, and other throwables are wrapped in BootstrapMethodError.
		 */
		static Object createCallSite(MethodHandle bootstrapHandle, Object... args) {
			try {
				Object result = bootstrapHandle.invokeWithArguments(args);
				
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				
				return result;
			} catch (Error x) {
				throw x;
			} catch (Throwable xx) {
				throw new BootstrapMethodError(xx);
			}
		}
		
		/**
		 * Needs a handle whose first of at least two parameters is a Lookup; the identity handle
		 * casts the result to the class in args[2].
		 */
		static Object createBootstrapHandle(MethodHandle bootstrapHandle, Object... args) {
			try {
				if(bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				
				MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
				Object result = bootstrapHandle.invokeWithArguments(args);
				
				return identity.invoke(result);
			} catch (Error x) {
				throw x;
			} catch (Throwable xx) {
				throw new BootstrapMethodError(xx);
			}
		}
		
		/**
		 * Reuses a LinkageError cause if there is one. Otherwise it maps IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException to the matching Error, and anything else
		 * to IncompatibleClassChangeError, with the cause set to the original cause or the
		 * exception itself.
		 */
		static LinkageError raiseFailure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			else {
				LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
				
				if (e instanceof IllegalAccessException) {
					failure = new IllegalAccessError(e.getMessage());
				}
				if (e instanceof NoSuchMethodException) {
					failure = new NoSuchMethodError(e.getMessage());
				}
				if (e instanceof NoSuchFieldException) {
					failure = new NoSuchFieldError(e.getMessage());
				}
				
				failure.initCause(e.getCause() == null ? e : e.getCause());
				return failure;
			}
		}
		
		static <T extends Throwable> RuntimeException failPropagate(Throwable t) throws T {
			throw (T) t;
		}
	}
	
}

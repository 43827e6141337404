/*
 * Represents a resource-pack entry as an immutable id, URI and hash text with value equality, and
 * offers a static helper that reads a URI on a caller-supplied executor and completes a future
 * with a digest of its bytes, rendered as text. The literals the class needs (null-check messages,
 * property names, hash multipliers, header parts, digest name, buffer size, byte format and mask)
 * come from small static accessors instead of inline constants. Each accessor links a
 * MutableCallSite once, stored in a CallSiteLinkage slot, and that site decrypts its value with
 * DES on first use and then rebinds itself to a constant. The static initializer must finish
 * first, because it sets the seed that every key is derived from and fills the encrypted tables
 * that decryptString and decryptInt read.
 */
package it.jalvedex.check;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.resource.ResourcePackInfo;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;

/**
 * Only the constructor writes the three fields, so an instance never changes after construction.
 */
final class HashedResource implements ResourcePackInfo {
	private final UUID uuid;
	private final URI uri;
	private final String hashValue;

	/**
	 * Each argument is checked with Objects.requireNonNull, which throws NullPointerException
	 * carrying the fetched message. The message string is built before requireNonNull runs, so it
	 * is fetched even when the argument is non-null.
	 */
	HashedResource(final @NotNull UUID uuid, final @NotNull URI uri, final @NotNull String hash) {
		// The per-method key is the seed XOR a method constant; each accessor call then XORs its
		// own constant into it, giving a distinct key per call.
		long key = seed ^ 0x12526e3dcc54L;
		this.uuid = Objects.requireNonNull(uuid, uuidMessage(16587, 0x6ac0992e365a0032L ^ key));
		this.uri = Objects.requireNonNull(uri, uriMessage(21710, 0x3f7cc32fd0c19432L ^ key));
		this.hashValue = Objects.requireNonNull(hash, hashMessage(16941, 0x71c49a5c29d302ddL ^ key));
	}

	@NotNull
    @Override
    public UUID id() {
        return this.uuid;
    }

    @NotNull
    @Override
    public URI uri() {
        return this.uri;
    }

    @NotNull
    @Override
    public String hash() {
        return this.hashValue;
    }

    @NotNull
    @Override
    public Stream<? extends ExaminableProperty> examinableProperties() {
        long key = seed ^ 0x570d402fe2f0L;
        return Stream.of(
            ExaminableProperty.of(idKey(15406, 0x1e91da14e6f5279L ^ key), this.uuid),
            ExaminableProperty.of(uriKey(6133, 0x7281a3885d8579a0L ^ key), this.uri),
            ExaminableProperty.of(hashKey(25999, 0x2f41d746f6790bd6L ^ key), this.hashValue)
        );
    }

    @Override
    public String toString() {
        // Delegates the text form to Internals.toString.
        return Internals.toString(this);
    }

    @Override
	public boolean equals(@Nullable final Object obj) {
		if (this == obj) return true;
		if (!(obj instanceof HashedResource)) return false;
		HashedResource that = (HashedResource) obj;
		boolean result = this.uuid.equals(that.uuid);
        result = result && this.uri.equals(that.uri);
        return result && this.hashValue.equals(that.hashValue);
	}

	@Override
	public int hashCode() {
		long key = seed ^ 0xda18be876bcL;
		int result = this.uuid.hashCode();
        result = hashMultiplierA(31933, 0x5af03c8cec861b74L ^ key) * result + this.uri.hashCode();
        return hashMultiplierB(6836, 0x26c79667d3f1fd7fL ^ key) * result + this.hashValue.hashCode();
	}

    /**
     * Returns at once with an incomplete future. The read and digest run as a single task on the
     * executor, and the future is completed with the digest text or completed exceptionally with
     * the caught IOException, NoSuchAlgorithmException or RuntimeException.
     */
    static CompletableFuture<String> computeHash(final URI uri, final Executor executor) {
        CompletableFuture<String> hashCompletable = new CompletableFuture<>();
        executor.execute(() -> {
            long key = seed ^ 0x633a84e03756L;
            try { // Computes the hash on a separate thread, completable.
                URL url = uri.toURL();
                URLConnection connection = url.openConnection();
                // Adds one request property whose value is prefix + package specification version
                // + suffix. If the package has no specification version, string concatenation
                // inserts the text "null".
                connection.addRequestProperty(
                    requestPropertyName(18584, 0x7748e4de1c487362L ^ key),
                    requestPropertyPrefix(12024, 0x417e901e620f1505L ^ key)
                    +
                    HashedResource.class.getPackage().getSpecificationVersion()
                    +
                    requestPropertySuffix(17953, 0x2e5516eaf5a9fdd8L ^ key)
                );
                // Try-with-resources closes the stream whether hashing succeeds or throws.
                try (InputStream stream = connection.getInputStream()) {
                    // The algorithm name comes from an accessor; an unknown name raises
                    // NoSuchAlgorithmException, which is caught below.
                    MessageDigest digest = MessageDigest.getInstance(digestAlgorithm(27851, 0xaea2902741ad733L ^ key));

                    // read returns -1 only at end of stream, so each chunk of 1 to buffer-length
                    // bytes is fed to the digest in order.
                    final byte[] buffer = new byte[bufferSize(12789, 0x21fc78f3290717d7L ^ key)];
                    int bytesRead;
                    while ((bytesRead = stream.read(buffer)) != -1) digest.update(buffer, 0, bytesRead);
                    hashCompletable.complete(bytesToString(digest.digest()));
                }
            } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
                hashCompletable.completeExceptionally(e);
            }
        });
        return hashCompletable;
    }

    /**
     * Formats each byte in array order, masked to an int, with a pattern from an accessor, and
     * appends the results to one builder. The capacity allows two chars per byte; an empty array
     * gives an empty string.
     */
    static String bytesToString(final byte[] bytes) {
        long key = seed ^ 0x224a905c5c7fL;
        StringBuilder hashHex = new StringBuilder(bytes.length * 2);
        Formatter formatter = new Formatter(hashHex, Locale.ROOT);
        for (int i = 0; i < bytes.length; i++) {
            formatter.format(byteFormat(20279, 0x13a03a779e579fe2L ^ key), bytes[i] & byteMask(27968, 0x2d36d303644d2049L ^ key));
        }
        return hashHex.toString();
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 forms without validation. Example: C3 A9 gives
     * (0x03<<6)|0x29 = 0xE9, and E2 82 AC gives 0x2000|0x80|0x2C = 0x20AC.
     */
    private static String decodeUtf8(byte[] buf){
        int len=0;
        final char[] str;
        str = new char[buf.length];
        for(int i=0;i < buf.length;) {
            final char b1;
            b1 = (char) (buf[i++] & 0xFF);
            // Bytes below 0xC0, including stray continuation bytes 0x80 to 0xBF, are copied
            // through as single chars.
            if(b1 < 0xC0) {
                str[len++] = b1;
                continue;
            }
            if(b1 < 0xE0) {
                str[len++] = (char) ((char) (b1 & 0x1F) << 6 | (char) (buf[i++] & 0x3F));
            }
            else {
                // the lead byte must leave room for two continuation bytes
                if(i < buf.length - 1) {
                    // Lead bytes of 0xE0 and above are all treated as three-byte forms with a 0x0F
                    // mask. When fewer than two bytes follow, the lead byte is dropped.
                    str[len++] = (char) ((char) (b1 & 0x0F) << 12 | ((char) (buf[i++] & 0x3F) << 6) | (char) (buf[i++] & 0x3F));
                }
            }
        }
        // Each char consumes at least one byte, so buf.length bounds the output and len marks how
        // much is filled.
        return new String(str,0,len);
    }

    /**
     * Holds the decrypted strings, indexed by the decoded id; null means not yet decrypted. Its
     * length of 11 is set in the static initializer.
     */
    private static final String[] decryptedStrings;

    /**
     * The id is remapped with the key's low 15 bits. Example: id 5 with low bits 0x630 gives 5 ^
     * 0x630 ^ 0x631 = 4. On a cache miss, the entry is decrypted with a per-thread cipher and
     * cached.
     */
    private static String decryptString(int stringId,long key){
        try {
            stringId = (int)(((long)stringId) ^ (key & 0x7fff) ^ 0x631);
            if(decryptedStrings[stringId] == null) {
                byte[] keyBytes;
                Object[] tls=null;
                try {
                    // Cipher objects are kept per thread id in threadLongCache, so one thread
                    // reuses its own set across calls.
                    Long id = (Long) Thread.currentThread().getId();
                    tls= (Object[])threadLongCache.get(id);
                    if (tls== null) {
                        tls = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                        threadLongCache.put(id, tls);
                    }
                }
                catch(Exception e) {
                    throw new RuntimeException("", e);
                }
                // Writes the key big-endian into eight bytes. Example: 0x0102030405060708 gives
                // bytes 01 through 08; the write to index 0 repeats the first iteration's value.
                keyBytes = new byte[8]; for (int i = 0; i < 8; i++) {
                    keyBytes[0] = (byte) (int) (key >>> 56);
                    keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
                }
                ((Cipher)tls[0]).init(Cipher.DECRYPT_MODE, ((SecretKeyFactory)tls[1]).generateSecret(new DESKeySpec(keyBytes)), ((IvParameterSpec)tls[2]));
                // ISO-8859-1 maps each char 0 to 255 to exactly one byte, which turns the stored
                // text back into ciphertext bytes.
                byte [] both= encryptedStrings[stringId].getBytes("ISO-8859-1");
                decryptedStrings[stringId] =
                    decodeUtf8(((Cipher)tls[0]).doFinal(both));
            }
            return decryptedStrings[stringId];
        } catch (Throwable t) {
            // Rethrows any failure unchecked through sneakyThrow, so callers see the original
            // exception type.
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs on the first call through the site. It decrypts the value, then rebinds the site to a
     * constant that ignores the (int, long) arguments, so later calls return the same string
     * without decrypting again.
     */
    private static Object bootstrapString(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        String ret=decryptString((int)args[0],(long)args[1]);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, ret), 0, int.class, long.class));
        return ret;
    }
    /**
     * The initial target prepends lookup, site and name, collects the call's arguments into an
     * Object[] for bootstrapString, and casts the result to the requested type. A failure carries
     * the name and type in its message.
     */
    private static CallSite createStringCallSite(MethodHandles.Lookup lookup, String name, MethodType type){
        MutableCallSite callSite=new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapStringHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name), type));
        }
        catch(Exception e) {
            throw new RuntimeException(""+""+name+""+type.toString(), e);
        }
        return callSite;
    }

    /**
     * Holds the decrypted ints, indexed by the decoded id; null means not computed. Its length of
     * 4 is set in the static initializer.
     */
    private static final Integer[] decryptedInts;

    /**
     * Works like decryptString but with its own id mask, 0x1be9, a no-padding cipher and
     * per-thread objects in threadIntCache.
     */
    private static int decryptInt(int stringId,long key){
        stringId = (int)(((long)stringId) ^ (key & 0x7fff) ^ 0x1be9);
        if(decryptedInts[stringId] == null) {
            byte [] keyBytes=new byte[] {};
            long encryptedLong=encryptedLongs[stringId];
            byte [] bytes=new byte[]{};
            byte [] decryptedBytes;
            Object[] tls=null;
            try {
                Long id = (Long) Thread.currentThread().getId();
                tls= (Object[])threadIntCache.get(id);
                if (tls== null) {
                    tls = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
                    threadIntCache.put(id, tls);
                }
                ((Cipher)tls[0]).init(Cipher.DECRYPT_MODE, ((SecretKeyFactory)tls[1]).generateSecret(new DESKeySpec(keyBytes)), ((IvParameterSpec)tls[2]));
                decryptedBytes=((Cipher)tls[0]).doFinal(bytes);
            }
            catch(Exception e) {
                throw new RuntimeException("", e);
            }
            // Builds the int big-endian from bytes 4 to 7 of the decrypted block. Example: 00 00
            // 01 00 gives 256.
            int decryptedInt=(decryptedBytes[4]&0xff)<<24|(decryptedBytes[5]&0xff)<<16|(decryptedBytes[6]&0xff)<<8 | (decryptedBytes[7]&0xff);
            decryptedInts[stringId] = decryptedInt;
        }
        return decryptedInts[stringId];
    }

    /**
     * Works like bootstrapString, except that the site is rebound to a constant int.
     */
    private static int bootstrapInt(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, Object[] args) {
        int ret=decryptInt((int)args[0],(long)args[1]);
        callSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, ret), 0, int.class, long.class));
        return ret;
    }
    /**
     * Works like createStringCallSite, but collects the arguments for bootstrapInt.
     */
    private static CallSite createIntCallSite(MethodHandles.Lookup lookup, String name, MethodType type){
        MutableCallSite callSite=new MutableCallSite(type);
        try {
            callSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(bootstrapIntHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, name), type));
        }
        catch(Exception e) {
            throw new RuntimeException(""+""+name+""+type.toString(), e);
        }
        return callSite;
    }

    /**
     * The cast to the type variable is unchecked, so any Throwable escapes without a throws
     * clause. The declared return type lets callers write throw sneakyThrow(t), but the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Provides one-shot storage for linkage results. Each slot holds either a value or the
     * LinkageError raised while producing it, and a stored error is rethrown on every later get.
     */
    private static final class CallSiteLinkage{
        /**
         * Has one cell per accessor; indices 0 to 18 are each claimed by exactly one accessor
         * below.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells=new AtomicReferenceArray<CallSiteLinkage>( 19);
        final Object value;
        final LinkageError error;
        static <T extends Throwable> RuntimeException pass(Throwable w) throws T{
            throw (T)w;
        }
        CallSiteLinkage(Object value,LinkageError error){
            this.value=value;
            this.error=error;
        }
        /**
         * compareAndSet keeps only the first entry stored, so threads racing on an empty slot all
         * return that same entry.
         */
        static CallSiteLinkage keep(int stringId,Object value,LinkageError error){
            cells.compareAndSet(stringId,null,new CallSiteLinkage(value,error));
            return cells.get(stringId);
        }
        Object get(){
            if(this.error!=null)
                throw this.error;
            return value;
        }
        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]. Errors pass through unchanged; other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object...args){
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();
                CallSite realCallSite = (CallSite) callSite;
                if (!realCallSite.getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return realCallSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object...args){
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is reused as it is;
         * otherwise IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e){
            if(e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError error=new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) error=new IllegalAccessError(e.getMessage());
            if(e instanceof NoSuchMethodException) error=new NoSuchMethodError(e.getMessage());
            if(e instanceof NoSuchFieldException) error=new NoSuchFieldError(e.getMessage());
            error.initCause((e.getCause()==null)?e:e.getCause());
            return error;
        }
    }

    /**
     * Links the call site in slot 0 on first use, or records the LinkageError it raised, and then
     * calls the site's target. invokeExact requires the (int, long) String type that
     * stringSiteType declares. This supplies the constructor's message for a null uuid.
     */
    private static String uuidMessage(int stringId,long key){
		CallSiteLinkage linkage=CallSiteLinkage.cells.get(0);
		if(linkage==null){
			try{linkage=CallSiteLinkage.keep(0,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
			catch(LinkageError error){linkage=CallSiteLinkage.keep(0,null,error);}
		}
		try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
		catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Caches, in slot 1, a handle to a static method of this class with type (Lookup, String,
	 * MethodType) CallSite; a lookup failure is stored and rethrown on each call.
	 */
	private static MethodHandle createStringHandle(){
		CallSiteLinkage linkage=CallSiteLinkage.cells.get(1);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(1,MethodHandles.lookup().findStatic(HashedResource.class,"",bootstrapSiteType()),null);}
				catch(ReflectiveOperationException reflective){linkage=CallSiteLinkage.keep(1,null,CallSiteLinkage.failure(reflective));}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(1,null,error);}
			}
			return (MethodHandle)linkage.get();
	}

    private static MethodType bootstrapSiteType(){
		return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});
	}

	private static MethodType stringSiteType(){
		return MethodType.methodType(String.class,new Class<?>[]{int.class,long.class});
	}

	/**
	 * Follows the uuidMessage pattern with slot 2 and supplies the message for a null uri.
	 */
	private static String uriMessage(int stringId,long key){
		CallSiteLinkage linkage=CallSiteLinkage.cells.get(2);
		if(linkage==null){
			try{linkage=CallSiteLinkage.keep(2,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
			catch(LinkageError error){linkage=CallSiteLinkage.keep(2,null,error);}
		}
		try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
		catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

    /**
     * Follows the uuidMessage pattern with slot 3 and supplies the message for a null hash.
     */
    private static String hashMessage(int stringId,long key){
		CallSiteLinkage linkage=CallSiteLinkage.cells.get(3);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(3,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(3,null,error);}
			}
			try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
			catch(Throwable t){throw CallSiteLinkage.pass(t);}
    }

    /**
     * Follows the uuidMessage pattern with slot 4 and supplies the first property name in
     * examinableProperties.
     */
    private static String idKey(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(4,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(4,null,error);}
			}
			try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
			catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Follows the uuidMessage pattern with slot 5 and supplies the uri property name.
	 */
	private static String uriKey(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(5,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(5,null,error);}
			}
			try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
			catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Follows the uuidMessage pattern with slot 6 and supplies the hash property name.
	 */
	private static String hashKey(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if(linkage==null){
			try{linkage=CallSiteLinkage.keep(6,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
			catch(LinkageError error){linkage=CallSiteLinkage.keep(6,null,error);}
		}
		try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
		catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Is the int form of the accessor, in slot 7, and supplies the first hashCode multiplier.
	 */
	private static int hashMultiplierA(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
		if(linkage==null){
			try{linkage=CallSiteLinkage.keep(7,CallSiteLinkage.site(createIntHandle(),MethodHandles.lookup(),"",intSiteType()),null);}
			catch(LinkageError error){linkage=CallSiteLinkage.keep(7,null,error);}
		}
		try{return (int)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
		catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Caches the int-side bootstrap handle in slot 8, with the same lookup as createStringHandle.
	 */
	private static MethodHandle createIntHandle(){
		CallSiteLinkage linkage=CallSiteLinkage.cells.get(8);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(8,MethodHandles.lookup().findStatic(HashedResource.class,"",bootstrapSiteType()),null);}
				catch(ReflectiveOperationException reflective){linkage=CallSiteLinkage.keep(8,null,CallSiteLinkage.failure(reflective));}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(8,null,error);}
			}
			return (MethodHandle)linkage.get();
	}

	private static MethodType intSiteType(){
		return MethodType.methodType(int.class,new Class<?>[]{int.class,long.class});
	}

	/**
	 * Uses slot 9 and supplies the second hashCode multiplier.
	 */
	private static int hashMultiplierB(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
		if(linkage==null){
			try{linkage=CallSiteLinkage.keep(9,CallSiteLinkage.site(createIntHandle(),MethodHandles.lookup(),"",intSiteType()),null);}
			catch(LinkageError error){linkage=CallSiteLinkage.keep(9,null,error);}
		}
		try{return (int)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
		catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Uses slot 10 and supplies the request property name in computeHash.
	 */
	private static String requestPropertyName(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(10,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(10,null,error);}
			}
			try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
			catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Uses slot 11 and supplies the text placed before the specification version.
	 */
	private static String requestPropertyPrefix(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
		if(linkage==null){
			try{linkage=CallSiteLinkage.keep(11,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
			catch(LinkageError error){linkage=CallSiteLinkage.keep(11,null,error);}
		}
		try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
		catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Uses slot 12 and supplies the text placed after the specification version.
	 */
	private static String requestPropertySuffix(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(12,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(12,null,error);}
			}
			try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
			catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Uses slot 13 and supplies the MessageDigest algorithm name.
	 */
	private static String digestAlgorithm(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
		if(linkage==null){
			try{linkage=CallSiteLinkage.keep(13,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
			catch(LinkageError error){linkage=CallSiteLinkage.keep(13,null,error);}
		}
		try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
		catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Uses slot 14 and supplies the read buffer length.
	 */
	private static int bufferSize(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(14,CallSiteLinkage.site(createIntHandle(),MethodHandles.lookup(),"",intSiteType()),null);}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(14,null,error);}
			}
			try{return (int)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
			catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

    /**
     * Maps a thread id to that thread's cipher, key factory and IV for decryptString.
     */
    private static final Map threadLongCache;

    /**
     * Maps a thread id to that thread's cipher set for decryptInt.
     */
    private static final Map threadIntCache;

    /**
     * Holds the values filled by the static initializer's second table.
     */
    private static final long[] encryptedLongs;

    /**
     * Holds the entries produced by the static initializer's first pass; decryptString decrypts
     * each again with a per-call key.
     */
    private static final String[] encryptedStrings;

    /**
     * Caches, in slot 17, a handle whose parameter and return types match bootstrapString.
     */
    private static MethodHandle bootstrapStringHandle(){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(17,MethodHandles.lookup().findStatic(HashedResource.class,"",stringBootstrapType()),null);}
				catch(ReflectiveOperationException reflective){linkage=CallSiteLinkage.keep(17,null,CallSiteLinkage.failure(reflective));}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(17,null,error);}
			}
			return (MethodHandle)linkage.get();
	}

	private static MethodType stringBootstrapType(){
		return MethodType.methodType(Object.class,new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,Object[].class});
	}

	/**
	 * Uses slot 16 and supplies the mask applied to each byte in bytesToString.
	 */
	private static int byteMask(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(16,CallSiteLinkage.site(createIntHandle(),MethodHandles.lookup(),"",intSiteType()),null);}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(16,null,error);}
			}
			try{return (int)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
			catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Uses slot 15 and supplies the format pattern for each byte.
	 */
	private static String byteFormat(int stringId,long key){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
		if(linkage==null){
			try{linkage=CallSiteLinkage.keep(15,CallSiteLinkage.site(createStringHandle(),MethodHandles.lookup(),"",stringSiteType()),null);}
			catch(LinkageError error){linkage=CallSiteLinkage.keep(15,null,error);}
		}
		try{return (String)((CallSite)linkage.get()).getTarget().invokeExact(stringId,key);}
		catch(Throwable t){throw CallSiteLinkage.pass(t);}
	}

	/**
	 * Caches, in slot 18, the handle used by createIntCallSite, with types matching bootstrapInt.
	 */
	private static MethodHandle bootstrapIntHandle(){
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
			if(linkage==null){
				try{linkage=CallSiteLinkage.keep(18,MethodHandles.lookup().findStatic(HashedResource.class,"",intBootstrapType()),null);}
				catch(ReflectiveOperationException reflective){linkage=CallSiteLinkage.keep(18,null,CallSiteLinkage.failure(reflective));}
				catch(LinkageError error){linkage=CallSiteLinkage.keep(18,null,error);}
			}
			return (MethodHandle)linkage.get();
	}

	private static MethodType intBootstrapType(){
		return MethodType.methodType(int.class,new Class<?>[]{MethodHandles.Lookup.class,MutableCallSite.class,String.class,Object[].class});
	}

    /**
     * Serves as the base of every key in the class. Each method XORs it with its own constant
     * before passing further constants to the accessors.
     */
    private static final long seed;
    static{
		// seed is assigned first because the keys below depend on it. Any throwable is rethrown
		// unchecked and fails class initialization.
		try{seed=117227778411164L;
        threadLongCache=new HashMap( 13);

        long key=seed^0x7d97a6e0f328L;
        Cipher both = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
        byte [] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[0] = (byte) (int) (key >>> 56);
            bytes[i] = (byte) (int) (key << i * 8 >>> 56);
        }
        both.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
        // each input starts with a 16-char block, every later block is preceded by its length
        String[] blocks=new String[11];
        // Example: a 25-char input holding a 16-char block, a length char of 8 and an 8-char block
        // yields substring(0,16), then index 16 reads the length, then substring(17,25), and index
        // 25 ends the loop.
        int stringCount=0;
        for (String input : new String[]{"", ""}) {
            int inputLength=input.length();
            int blockLength=16;
            int index=-1;
            while (true) {
                index++;
                String block=input.substring(index,index+blockLength);
                // Each block is decrypted, decoded and interned, so equal results share one String
                // instance.
                blocks[stringCount++]=decodeUtf8(both.doFinal(block.getBytes("ISO-8859-1"))).intern();
                if ((index+=blockLength)>=inputLength) break;
                blockLength=input.charAt(index);
            }
        }
        // The 11 slots here line up with the 11 cache slots of decryptedStrings.
        encryptedStrings=blocks;
        decryptedStrings=new String[11];
        threadIntCache= new HashMap( 13);

        // No padding is used because each chunk is exactly 8 bytes, one DES block.
        Cipher bothLong = Cipher.getInstance("DES/CBC/NoPadding");
        skf = SecretKeyFactory.getInstance("DES");
        bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[0] = (byte) (int) (key >>> 56);
            bytes[i] = (byte) (int) (key << i * 8 >>> 56);
        }
        bothLong.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

        // each input is read in blocks of 8 chars
        long [] longs=new long[4];
        int longCount=0;
        for (String input : new String[]{"", ""}) {
            int inputLength=input.length();
            int index=0;
            do {
                byte[] blockBytes=input.substring(index,index+8).getBytes("ISO-8859-1");
                index+=8;
                long block=((long)blockBytes[0]&0xff)<<56 |((long)blockBytes[1]&0xff)<<48 |((long)blockBytes[2]&0xff)<<40 |((long)blockBytes[3]&0xff)<<32 |((long)blockBytes[4]&0xff)<<24 |((long)blockBytes[5]&0xff)<<16 |((long)blockBytes[6]&0xff)<<8|((long)blockBytes[7]&0xff);
                byte[] decrypted=bothLong.doFinal(new byte[]{});
                // Packs the first eight decrypted bytes big-endian into a long.
                longs[longCount++]=(((long)decrypted[0]&0xff)<<56|((long)decrypted[1]&0xff)<<48 | ((long)decrypted[2]&0xff)<<40 | ((long)decrypted[3]&0xff)<<32 | ((long)decrypted[4]&0xff)<<24 | ((long)decrypted[5]&0xff)<<16 | ((long)decrypted[6]&0xff)<<8 | ((long)decrypted[7]&0xff));
            } while (index<inputLength);
        }
        encryptedLongs=longs;

        // decryptedInts has 4 slots to match the 4 longs filled above.
        decryptedInts= new Integer[4];}
		catch(Throwable t){throw sneakyThrow(t);}
		}
}

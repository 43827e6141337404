/*
 * Stores an immutable red, green and blue triple and converts it to and from one packed int. The
 * shift amounts and masks used for that packing are not literals: each comes from a decode method
 * that links a MutableCallSite on first use. That site's target decodes an int from the static
 * values table through DES, then rebinds itself to a constant. The static initializer fills values
 * before any such call, CallSiteCell caches each linked site or its linkage failure in a fixed
 * slot, and decodeValue memoizes the decoded ints in cache.
 */
package it.jalvedex.check;

import it.jalvedex.lpx.lib.kyori.adventure.util.RGBLike;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Range;

/**
 * An implementation of the {@link RGBLike} interface
 */
public final class RgbColor implements RGBLike {
	/**
	 * Each component is meant to lie in 0 to 255, as the annotations on the constructor and
	 * accessors state.
	 */
	private final int red, green, blue;

	/**
	 * @param red the red color
     * @param green the green color
     * @param blue the blue color
     */
	public RgbColor(@Range(from = 0, to = 255) int red, @Range(from = 0, to = 255) int green, @Range(from = 0, to = 255) int blue) {
		this.red = red;
		this.green = green;
		this.blue = blue;
    }

	/**
	 * @param rgb the {@code RGB} integer
	 */
	public RgbColor(int rgb) {
		// Red and green are taken by shifting rgb right by their decoded shift amounts and then
		// masking; blue is rgb masked with no shift. decodeGreenMask and decodeBlueMask receive
		// identical arguments, so they reach the same entry of values through separate call-site
		// slots.
		this((rgb >> decodeRedShift(26797, 0x6DCB160737CC400CL ^ (seed ^ 0x56cc9cf33c7fL))) & decodeRedMask(15150, 0x177314524335138EL ^ (seed ^ 0x56cc9cf33c7fL)), (rgb >> decodeGreenShift(18468, 0x595D439FA8D06087L ^ (seed ^ 0x56cc9cf33c7fL))) & decodeGreenMask(13665, 0x572A5AB81AE79DC4L ^ (seed ^ 0x56cc9cf33c7fL)), rgb & decodeBlueMask(13665, 0x572A5AB81AE79DC4L ^ (seed ^ 0x56cc9cf33c7fL)));
    }

	@NotNull
	public RgbColor withRed(@Range(from = 0, to = 255) int red) {
		// The parameter shadows the field, so the copy takes the new red and keeps this color's
		// green and blue; no instance is changed in place.
		return new RgbColor(red, green, blue);
	}

	@NotNull
	public RgbColor withGreen(@Range(from = 0, to = 255) int green) {
		return new RgbColor(red, green, blue);
	}

	@NotNull
	public RgbColor withBlue(@Range(from = 0, to = 255) int blue) {
		// Builds the copy the same way as withRed; the scratch read before it and the conditional
		// scratch write after it do not change the color returned.
		final long currentSeed = seed ^ 0x6FA8480A4192L;
        getScratch();
        try {
            RgbColor rgbColor = new RgbColor(red, green, blue);

            if (PacketWrapper.getState() != null) {setScratch(new String[5]);}
            return rgbColor;
        } catch (CheckException2 caught) {throw unwrap(caught);}
	}

	/**
	 * Get the result in {@code RGB} format of this object
	 * @return the color in {@code RGB} format
	 */
	public int asRGB() {
		final long currentSeed = seed ^ 0x3F073D49114DL;
        final String[] prev = getScratch();
        int result = red;
        // Each step shifts the running result left by a decoded amount before adding the next
        // component, which puts red highest, then green, then blue. Both decode calls take the
        // same arguments and so resolve to the same value index.
        result = (result << decodeShiftOne(15284, 0x5A096228E8C93E22L ^ currentSeed)) + green;
        try {
            result = (result << decodeShiftTwo(15284, 0x5A096228E8C93E22L ^ currentSeed)) + blue;
        int rgb = result;

        // prev is the scratch array read on entry; the PacketWrapper write happens only when it
        // was non-null and does not alter rgb.
        if (prev != null) PacketWrapper.setState(new String[2]);return rgb;
        } catch (CheckException2 caught) {throw unwrap(caught);}
    }

	@Override
	public @Range(from = 0, to = 255) int red() {
		return red;
	}

	@Override
	public @Range(from = 0, to = 255) int green() {
		return green;
	}

	@Override
	public @Range(from = 0, to = 255) int blue() {
		return blue;
	}
/**
 * scratch is static state shared by all instances, read and written without synchronization; the
 * static initializer resets it to null.
 */
public static void setScratch(final String[] value) {scratch = value;}
public static String[] getScratch() {return scratch;}
private static final long seed = 55813604226030L;
private static String[] scratch;
/**
 * values holds the longs filled in by the static initializer, and cache holds the ints derived
 * from them; both have six entries, so every index computed in decodeValue must fall in 0 to 5.
 */
private static final long[] values = new long[6];
private static final Integer[] cache = new Integer[6];
/**
 * Maps a thread id to that thread's Cipher, SecretKeyFactory and IvParameterSpec, so decodeValue
 * builds them once per thread rather than on every miss.
 */
private static final Map threadCiphers = new HashMap(13);
/**
 * Set once through decodeHash while the class is initializing, so the call-site machinery below
 * must already work at that point.
 */
private static final int hashSeed;
static {
// rawSeed supplies both the DES key bytes below and the mixing term for the decodeHash call at the
// end of the block.
final long rawSeed = seed ^ 0x491188B74360L;
setScratch(null);
try {
// NoPadding means every input given to the cipher must be a multiple of eight bytes, which matches
// the eight-byte steps the loop reads.
Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
javax.crypto.SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");

byte[] keyBytes = new byte[8];
for(int index = 0; index < 8; index++)
keyBytes[index] = (byte)(rawSeed << index * 8 >>> 56);

javax.crypto.SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
// An all-zero IV is used here and again in decodeValue.
javax.crypto.spec.IvParameterSpec iv = new IvParameterSpec(new byte[8]);
cipher.init(Cipher.DECRYPT_MODE,secretKey,iv);

String encodedText =
"";
int offset = 0;
int valueIndex = 0;
int end = encodedText.length();
// Walks the encoded text in eight-character steps, packs each step big-endian into a long, and
// stores one eight-byte cipher result per step into values in order; offset and valueIndex advance
// together.
outer:
while(true) {
// ISO-8859-1 maps each char to one byte, so each eight-char substring yields exactly eight bytes.
byte[] encodedBytes = encodedText.substring(offset,offset += 8).getBytes("ISO-8859-1");
long currentValue =
(((long)(encodedBytes[0] & 0xFF)) << 56)
| (((long)(encodedBytes[1] & 0xFF)) << 48)
| (((long)(encodedBytes[2] & 0xFF)) << 40)
| (((long)(encodedBytes[3] & 0xFF)) << 32)
| (((long)(encodedBytes[4] & 0xFF)) << 24)
| (((long)(encodedBytes[5] & 0xFF)) << 16)
| (((long)(encodedBytes[6] & 0xFF)) << 8)
| (((long)(encodedBytes[7] & 0xFF)));
// phase starts at -1, so the first pass of the inner loop takes the default branch; passes after a
// text switch set it to 0.
int phase = -1;
while(true) { int state = phase;long value = currentValue;

byte[] result = cipher.doFinal(new byte[]{});
long decodedValue = 
(((long)(result[0] & 0xFF)) << 56)
| (((long)(result[1] & 0xFF)) << 48)
| (((long)(result[2] & 0xFF)) << 40)
| (((long)(result[3] & 0xFF)) << 32)
| (((long)(result[4] & 0xFF)) << 24)
| (((long)(result[5] & 0xFF)) << 16)
| (((long)(result[6] & 0xFF)) << 8)
| (((long)(result[7] & 0xFF)));
// Case 0 leaves both loops once the text is used up. The default branch restarts the outer loop
// while text remains; once it runs out, it moves to the second encoded text, resets offset and
// end, and reads on below.
switch(state) {
case 0:
values[valueIndex++] = decodedValue;
if(offset >= end)
break outer;
break ;
default:
values[valueIndex++] = decodedValue;
if(offset >= end) {
// switch to the second encoded block
encodedText = "";
end = encodedText.length();
offset = 0;
break ;
}
continue outer;
}
encodedBytes = encodedText.substring(offset,offset += 8).getBytes("ISO-8859-1");
currentValue =
(((long)(encodedBytes[0] & 0xFF)) << 56)
| (((long)(encodedBytes[1] & 0xFF)) << 48)
| (((long)(encodedBytes[2] & 0xFF)) << 40)
| (((long)(encodedBytes[3] & 0xFF)) << 32)
| (((long)(encodedBytes[4] & 0xFF)) << 24)
| (((long)(encodedBytes[5] & 0xFF)) << 16)
| (((long)(encodedBytes[6] & 0xFF)) << 8)
| (((long)(encodedBytes[7] & 0xFF)));
phase = 0; }}
hashSeed =
decodeHash(
28883,0x405836553B7FA76EL ^ rawSeed);
} catch(Throwable throwable) {
// rethrow casts to an unchecked type, so the original throwable leaves the initializer without
// being wrapped by this code.
throw rethrow(throwable);
}}
/**
 * Picks a slot by XOR-ing the int, the low fifteen bits of the long and a fixed constant, then
 * decodes that slot once and caches the int. Any later pair that maps to the same slot returns the
 * cached value.
 */
private static int decodeValue(int decodeConfiguration,long callConfiguration) {
int indexA = decodeConfiguration;
long indexB = callConfiguration;
int index = indexA ^ (int)(indexB & 32767L) ^ 10033;
if(cache[index] == null) {
byte[] salt = {};
byte[] input = {};
long objectValue = values[index];
// Each thread id gets its own cipher objects, built on that thread's first miss, so threads never
// share one Cipher.
long threadID = Thread.currentThread().getId();
Object[] previousCipherConfiguration = (Object[])threadCiphers.get(threadID);
byte[] decodedBytes;
try {
if(previousCipherConfiguration == null) {
previousCipherConfiguration = new Object[3];
previousCipherConfiguration[0] = "DES/CBC/NoPadding";
// The array slot first holds the algorithm name, then is overwritten by the object created from
// that name.
previousCipherConfiguration[0] = Cipher.getInstance(
(String)previousCipherConfiguration[0]);
previousCipherConfiguration[1] = "DES";
previousCipherConfiguration[1] = SecretKeyFactory.getInstance(
(String)previousCipherConfiguration[1]);
previousCipherConfiguration[2] = new IvParameterSpec(new byte[8]);
threadCiphers.put(threadID,previousCipherConfiguration);
}
DESKeySpec keySpec = new DESKeySpec(salt);
javax.crypto.SecretKey secretKey = ((SecretKeyFactory)previousCipherConfiguration[1]).
generateSecret(keySpec);
Cipher cipher = (Cipher)previousCipherConfiguration[0];
cipher.init(Cipher.DECRYPT_MODE,secretKey,
(IvParameterSpec)previousCipherConfiguration[2]);
decodedBytes = cipher.doFinal(input);
} catch(Exception exception) {
// Any cipher failure becomes a RuntimeException with the original as its cause.
throw new RuntimeException("",exception);
}
// Only the last four of the eight decrypted bytes are used, read big-endian into the int.
int decodedValue =
((decodedBytes[4] & 0xFF) << 24)
| ((decodedBytes[5] & 0xFF) << 16)
| ((decodedBytes[6] & 0xFF) << 8)
| (decodedBytes[7] & 0xFF);
cache[index] = decodedValue;
}
return cache[index];
}
/**
 * Standard bootstrap signature: a Lookup, a name and a MethodType in, a CallSite out.
 */
private static MethodType bootstrapType(){
return MethodType.methodType(CallSite.class ,new Class [] {
Lookup.class , String.class , MethodType.class });
}
/**
 * The unchecked cast to T lets a checked throwable leave a method that declares none; the
 * RuntimeException return type only lets callers write throw rethrow(...).
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
throw (T)throwable;
}
/**
 * The first three parameters are bound in bootstrap, leaving only the Object[] of collected call
 * arguments.
 */
private static MethodType targetType(){
return MethodType.methodType(int.class ,new Class [] {
Lookup.class , MutableCallSite.class , String.class , Object[].class });
}
/**
 * Runs on the first call through a site: it decodes the value from the two collected arguments,
 * then swaps the site's target for a constant handle that ignores the int and long. Every later
 * call therefore returns the value without decoding.
 */
private static int bootstrapTarget(Lookup lookup,MutableCallSite mutableCallSite,String methodName,Object[] methodConfiguration) {
int methodId = decodeValue(((Integer)methodConfiguration[0]).intValue(),
((Long)methodConfiguration[1]).longValue());
mutableCallSite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class,Integer.valueOf(methodId)),0,new Class [] {
int.class , long.class }));
return methodId;
}
/**
 * The initial target collects the call's arguments into an Object[], binds the lookup, the site
 * and the name in front, and is cast to the requested type. No value is decoded until the site is
 * first invoked.
 */
private static CallSite bootstrap(Lookup lookup,String methodName,MethodType methodType) {
MutableCallSite mutableCallSite = new MutableCallSite(methodType);
try {
mutableCallSite.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(targetHandle()
.asCollector(Object[].class,methodType.parameterCount()),0,lookup,mutableCallSite,methodName),methodType));
return mutableCallSite;
} catch(Exception exception) {
// Any failure while building the handle is wrapped, with the name and type added to the message.
throw new RuntimeException(new StringBuilder().append("").append("").append(methodName)
.append("").append(methodType.toString()).toString(),exception);
}
}
/**
 * (int, long) to int is the type every decode method passes to invokeExact, so the site's type and
 * the call must match it exactly.
 */
private static MethodType decodeType(){
return MethodType.methodType(int.class ,new Class [] {
int.class , long.class });
}
/**
 * Resolves a static RgbColor method of targetType() once and caches it in slot 9. A lookup failure
 * is turned into a LinkageError and cached, so every later call rethrows it.
 */
private static MethodHandle targetHandle(){
CallSiteCell configuration = CallSiteCell.cells.get(9);
if(configuration == null)
try {
configuration = CallSiteCell.keep(
9,MethodHandles.lookup().
findStatic(RgbColor.class,
"",targetType()),null);
} catch(ReflectiveOperationException exception) {
configuration = CallSiteCell.keep(
9,null,CallSiteCell.failure(exception));
} catch(LinkageError error) {
configuration = CallSiteCell.keep(9,null,error);
}
return (MethodHandle)configuration.get();
}
/**
 * Slot 0: links the call site on first use through site() and bootstrapHandle(), then invokes the
 * site's current target with the two arguments.
 */
private static int decodeHash(int decodeConfiguration,long callConfiguration) {
int configurationA = decodeConfiguration;
long configurationB = callConfiguration;
CallSiteCell methodConfiguration = CallSiteCell.cells.get(0);
if(methodConfiguration == null)
try {
methodConfiguration = CallSiteCell.keep(
0,CallSiteCell.site(bootstrapHandle(),
MethodHandles.lookup(),"",
decodeType()),null);
} catch(LinkageError error) {
methodConfiguration = CallSiteCell.keep(
0,null,error);
}
try {
return (int)((CallSite)methodConfiguration.get()).getTarget().invokeExact(
configurationA,configurationB);
} catch(Throwable invokeError) {
// Anything thrown, checked or not, leaves through pass without being wrapped.
throw CallSiteCell.pass(invokeError);
}
}
/**
 * Slot 6; follows the same link-then-invoke pattern as decodeHash.
 */
private static int decodeBlueMask(int decodeConfiguration,long callConfiguration) {
int configurationA = decodeConfiguration;
long configurationB = callConfiguration;
CallSiteCell methodConfiguration = CallSiteCell.cells.get(6);
if(methodConfiguration == null)
try {
methodConfiguration = CallSiteCell.keep(
6,CallSiteCell.site(bootstrapHandle(),
MethodHandles.lookup(),"",
decodeType()),null);
} catch(LinkageError error) {
methodConfiguration = CallSiteCell.keep(
6,null,error);
}
try {
return (int)((CallSite)methodConfiguration.get()).getTarget().invokeExact(
configurationA,configurationB);
} catch(Throwable invokeError) {
throw CallSiteCell.pass(invokeError);
}
}
/**
 * Slot 4; supplies the right-shift used for green in the int constructor.
 */
private static int decodeGreenShift(int decodeConfiguration,long callConfiguration) {
int configurationA = decodeConfiguration;
long configurationB = callConfiguration;
CallSiteCell methodConfiguration = CallSiteCell.cells.get(4);
if(methodConfiguration == null)
try {
methodConfiguration = CallSiteCell.keep(
4,CallSiteCell.site(bootstrapHandle(),
MethodHandles.lookup(),"",
decodeType()),null);
} catch(LinkageError error) {
methodConfiguration = CallSiteCell.keep(
4,null,error);
}
try {
return (int)((CallSite)methodConfiguration.get()).getTarget().invokeExact(
configurationA,configurationB);
} catch(Throwable invokeError) {
throw CallSiteCell.pass(invokeError);
}
}
/**
 * Slot 5; supplies the mask applied to green in the int constructor.
 */
private static int decodeGreenMask(int decodeConfiguration,long callConfiguration) {
int configurationA = decodeConfiguration;
long configurationB = callConfiguration;
CallSiteCell methodConfiguration = CallSiteCell.cells.get(5);
if(methodConfiguration == null)
try {
methodConfiguration = CallSiteCell.keep(
5,CallSiteCell.site(bootstrapHandle(),
MethodHandles.lookup(),"",
decodeType()),null);
} catch(LinkageError error) {
methodConfiguration = CallSiteCell.keep(
5,null,error);
}
try {
return (int)((CallSite)methodConfiguration.get()).getTarget().invokeExact(
configurationA,configurationB);
} catch(Throwable invokeError) {
throw CallSiteCell.pass(invokeError);
}
}
/**
 * Resolves the bootstrapType()-shaped static method once, in slot 1; the first link of every
 * decode method passes this handle to site().
 */
private static MethodHandle bootstrapHandle(){
CallSiteCell configuration = CallSiteCell.cells.get(1);
if(configuration == null)
try {
configuration = CallSiteCell.keep(
1,MethodHandles.lookup().
findStatic(RgbColor.class,
""
,bootstrapType()),null);
} catch(ReflectiveOperationException exception) {
configuration = CallSiteCell.keep(
1,null,CallSiteCell.failure(exception));
} catch(LinkageError error) {
configuration = CallSiteCell.keep(1,null,error);
}
return (MethodHandle)configuration.get();
}
/**
 * Slot 3; supplies the mask applied to red in the int constructor.
 */
private static int decodeRedMask(int decodeConfiguration,long callConfiguration) {
int configurationA = decodeConfiguration;
long configurationB = callConfiguration;
CallSiteCell methodConfiguration = CallSiteCell.cells.get(3);
if(methodConfiguration == null)
try {
methodConfiguration = CallSiteCell.keep(
3,CallSiteCell.site(bootstrapHandle(),
MethodHandles.lookup(),"",
decodeType()),null);
} catch(LinkageError error) {
methodConfiguration = CallSiteCell.keep(
3,null,error);
}
try {
return (int)((CallSite)methodConfiguration.get()).getTarget().invokeExact(
configurationA,configurationB);
} catch(Throwable invokeError) {
throw CallSiteCell.pass(invokeError);
}
}
/**
 * Slot 2; supplies the right-shift used for red in the int constructor.
 */
private static int decodeRedShift(int decodeConfiguration,long callConfiguration) {
int configurationA = decodeConfiguration;
long configurationB = callConfiguration;
CallSiteCell methodConfiguration = CallSiteCell.cells.get(2);
if(methodConfiguration == null)
try {
methodConfiguration = CallSiteCell.keep(
2,CallSiteCell.site(bootstrapHandle(),
MethodHandles.lookup(),"",
decodeType()),null);
} catch(LinkageError error) {
methodConfiguration = CallSiteCell.keep(
2,null,error);
}
try {
return (int)((CallSite)methodConfiguration.get()).getTarget().invokeExact(
configurationA,configurationB);
} catch(Throwable invokeError) {
throw CallSiteCell.pass(invokeError);
}
}
/**
 * Returns its argument, so catch blocks rethrow the same CheckException2.
 */
private static CheckException2 unwrap(CheckException2 token) {
return token;
}
/**
 * Slot 7; supplies the first left shift in asRGB.
 */
private static int decodeShiftOne(int decodeConfiguration,long callConfiguration) {
int configurationA = decodeConfiguration;
long configurationB = callConfiguration;
CallSiteCell methodConfiguration = CallSiteCell.cells.get(7);
if(methodConfiguration == null)
try {
methodConfiguration = CallSiteCell.keep(
7,CallSiteCell.site(bootstrapHandle(),
MethodHandles.lookup(),"",
decodeType()),null);
} catch(LinkageError error) {
methodConfiguration = CallSiteCell.keep(
7,null,error);
}
try {
return (int)((CallSite)methodConfiguration.get()).getTarget().invokeExact(
configurationA,configurationB);
} catch(Throwable invokeError) {
throw CallSiteCell.pass(invokeError);
}
}
/**
 * Slot 8; supplies the second left shift in asRGB.
 */
private static int decodeShiftTwo(int decodeConfiguration,long callConfiguration) {
int configurationA = decodeConfiguration;
long configurationB = callConfiguration;
CallSiteCell methodConfiguration = CallSiteCell.cells.get(8);
if(methodConfiguration == null)
try {
methodConfiguration = CallSiteCell.keep(
8,CallSiteCell.site(bootstrapHandle(),
MethodHandles.lookup(),"",
decodeType()),null);
} catch(LinkageError error) {
methodConfiguration = CallSiteCell.keep(
8,null,error);
}
try {
return (int)((CallSite)methodConfiguration.get()).getTarget().invokeExact(
configurationA,configurationB);
} catch(Throwable invokeError) {
throw CallSiteCell.pass(invokeError);
}
}
/**
 * Holds either a linked value or the LinkageError from trying to link it. cells gives each use a
 * fixed slot out of ten, 0 to 9.
 */
private static final class CallSiteCell {
static final AtomicReferenceArray<RgbColor.CallSiteCell> cells = new AtomicReferenceArray<>(10);
final Object value;
final LinkageError error;
CallSiteCell(Object value,LinkageError error) {
this.value = value;
this.error = error;
}
/**
 * compareAndSet stores only into an empty slot, and the slot is then read back, so threads racing
 * on the same slot all use the first cell stored.
 */
static RgbColor.CallSiteCell keep(int slot,Object value2,LinkageError error2) {
RgbColor.CallSiteCell cs = new RgbColor.CallSiteCell(value2,error2);
RgbColor.CallSiteCell.cells.compareAndSet(slot,null,cs);
return RgbColor.CallSiteCell.cells.get(slot);
}
/**
 * A cached error is thrown on every call, so a failed link is never retried.
 */
Object get() {
if(error != null)
throw error;
return value;
}
/**
 * Invokes the bootstrap with the lookup, name and type, and accepts the result only if it is a
 * CallSite whose target already has the requested type, config[2].
 */
static Object site(MethodHandle bootstrap,Object ... config) {
try {
Object site = bootstrap.invokeWithArguments(config);
if(!(site instanceof CallSite))
throw new ClassCastException();
else {
if(!(((CallSite)site).getTarget().type().equals(
config[2])))
throw new WrongMethodTypeException();
}
return site;
} catch(Error pass) {
// Errors pass through as they are; any other throwable is wrapped in BootstrapMethodError.
throw pass;
} catch(Throwable fail) {
throw new BootstrapMethodError(fail);
}
}
/**
 * Accepts only a bootstrap that takes at least two parameters with a Lookup first. The result
 * passes through an identity handle of the type in config[2], which casts or converts it to that
 * type.
 */
static Object constant(MethodHandle bootstrap,Object ... config) {
try {
if(bootstrap.type().parameterCount() >= 2 &&
(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class))
return MethodHandles.identity(
(Class)config[2]).invoke(bootstrap.invokeWithArguments(config));
throw new BootstrapMethodError();
} catch(Error pass) {
throw pass;
} catch(Throwable fail) {
throw new BootstrapMethodError(fail);
}
}
/**
 * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException,
 * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and anything
 * else becomes IncompatibleClassChangeError.
 */
static LinkageError failure(ReflectiveOperationException exception) {
if(exception.getCause() instanceof LinkageError)
return (LinkageError)exception.getCause();
LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
if(exception instanceof IllegalAccessException)
error = new IllegalAccessError(exception.getMessage());
if(exception instanceof NoSuchMethodException)
error = new NoSuchMethodError(exception.getMessage());
if(exception instanceof NoSuchFieldException)
error = new NoSuchFieldError(exception.getMessage());
// The cause is the exception's own cause when it has one, and the exception itself otherwise.
error.initCause((
exception.getCause()) == null ? exception:exception.getCause());
return error;
}
/**
 * The same unchecked rethrow as rethrow, so the Throwable from invokeExact need not be declared.
 */
static <T extends Throwable> RuntimeException pass(Throwable fail) throws T {
throw (T)fail;
}
}
}

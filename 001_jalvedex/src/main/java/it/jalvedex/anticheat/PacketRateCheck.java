/*
 * Limits how often a player sends each packet type. loadOptions turns a configured list of
 * comma-separated entries into a map from packet type name to RepeatedIntervalCounter.
 * checkPacket, reached through performCheck, increments the counter for each received packet's
 * type and reports a violation with five details when the counter says so. Both methods return
 * CheckResult.ALLOW on every path that does not throw, so this check reports and never blocks a
 * packet itself. The config path, messages and labels come from a DES-encrypted string table: the
 * static initializer fills it, and each decryptSite method links a call site once, whose first
 * call decrypts its entry and relinks the site to return that string as a constant.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.RepeatedIntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketReceiveEvent;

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

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Only the counters map belongs to an instance; every other field is static, shared by all
 * players' checks and filled once by the static initializer.
 */
public class PacketRateCheck
  extends AbstractCheck<PacketReceiveEvent> {

  /**
   * Keyed by the first field of a config entry and matched against the packet type name in
   * checkPacket; a new map replaces it on every loadOptions call.
   */
  private Map<String, RepeatedIntervalCounter> counters;

  public PacketRateCheck(ProtocolPlayer player, CheckOptions options){
    super(player, options);
  }

  @Override
  public void loadOptions(){
    // Both keys are the class seed mixed with fixed constants: j decrypts the path and the error
    // text, and j2 is passed to buildPath.
    long j = seed ^ 0x1ca2a534a9b2l;
    long j2 = j ^ 0x12b60861d41cl;
    // A null tag selects the full parsing below. Any other value skips the field-count check, uses
    // the field count as the first counter argument and stops after the first entry.
    String string = CommandCheck.getTag();
    this.counters = new HashMap<>();
    FileConfiguration configuration = this.getConfig(new Object[0]);
    String path = decryptSite0(13901, 0x44d8cad17d0d00fl ^ j);
    // Fields are split on commas with no trimming, so a space inside a number makes parseInt fail.
    // split also drops trailing empty fields, so NAME,20, counts as two fields.
    for(String string2 : configuration.getStringList(this.buildPath(new Object[]{j2, path})) ) {
      String[] stringArray = string2.split(",");
      int n = stringArray.length;
      // With a null tag, a one-field entry such as NAME lacks the numeric second field, so it is
      // logged as a warning with the entry text appended and skipped.
      if (string == null && n < 2) {
        ((ProtocolPlayerImpl) this.player).getLpx(new Object[0]).getLogger().warning(() -> {
          // The message is built inside the supplier, so its decryption key is derived there from
          // seed rather than taken from the enclosing method.
          long l = seed ^ 0xac0d433584aL;
          return string2 + decryptSite1(6069, 0x6316c0d61e138009L ^ l);
          });
        continue;
      }
      try {
        // Parsing stringArray[1] before any counter is built sends a non-numeric second field to
        // the catch below. That catch logs a severe message and skips only this entry.
        int n2 = string == null ? Integer.parseInt(stringArray[1]) : n;
        RepeatedIntervalCounter counter;
        // Two fields: the second argument falls back to maxCount from the static initializer, so
        // NAME,20 gives counter(20, maxCount, 3).
        if (string == null && n == 2) {
          counter = new RepeatedIntervalCounter(n2, (int)maxCount, 3);
        } else if (string == null && n == 3) {
          counter = new RepeatedIntervalCounter(n2, Integer.parseInt(stringArray[2]), 3, 1);
        } else {
          // Five or more fields use fields 2 to 4 and ignore the rest. Exactly four fields, as in
          // NAME,20,5,4, reads stringArray[4], throws ArrayIndexOutOfBoundsException and ends in
          // the catch.
          counter = new RepeatedIntervalCounter(n2, Integer.parseInt(stringArray[2]), Integer.parseInt(stringArray[3]), Integer.parseInt(stringArray[4]));
        }
        // HashMap.put replaces an existing value, so when two entries name the same packet type
        // the later one wins.
        this.counters.put(stringArray[0], counter);
      } catch (NumberFormatException | ArrayIndexOutOfBoundsException invalidEntry) {
        ((ProtocolPlayerImpl) this.player).getLpx(new Object[0]).getLogger().severe(decryptSite2(7597, 0x3d6e38017994fbeaL ^ j));
      }
      if (string != null) {
        break;
      }
    }
  }

  /**
   * Expects args as player, event and a Long key. The key XOR seed decrypts the flag labels, and
   * l2, derived from it, is the first argument handed to handleViolation.
   */
  public CheckResult checkPacket(Object[] args){
    ProtocolPlayer protocolPlayer = (ProtocolPlayer)args[0];
    PacketReceiveEvent packetReceiveEvent = (PacketReceiveEvent)args[1];
    long l = (Long)args[2];
    l = seed ^ l;
    long l2 = l ^ 0x48fef247501fl;
    String string = CommandCheck.getTag();
    try {
      // Players whose printer data reports isUsingPrinter return before any counter is looked up,
      // so their packets are never counted.
      if (protocolPlayer.getPrinterData().isUsingPrinter()) {
        return CheckResult.ALLOW;
      }
    } catch (NumberFormatException numberFormatException) {
      // passThrough returns its argument unchanged, so the same NumberFormatException propagates
      // to the caller.
      throw passThrough(numberFormatException);
    }
    String string2 = packetReceiveEvent.getPacketType().getName();
    // A packet type with no config entry maps to null here.
    RepeatedIntervalCounter counter = this.counters.get(string2);
    try {
      // the null check only applies when the key is positive and no tag is set
      if (l <= 0l || string != null || counter != null) {
        // increment runs for every packet that passes the guard, even when a non-null tag
        // suppresses the report. Only a true result with a null tag leads to handleViolation.
        if (counter.increment() && string == null) {
          // The details are, in order: the packet type name, the counter's max counter, its
          // interval with a decrypted suffix appended, max periods and max warnings. Each is
          // paired with its own decrypted label.
          FlagInfo[] infos = new FlagInfo[]{FlagInfo.of(decryptSite3(27269, 0x5a4cd0d9eede19c3L ^ l), string2), FlagInfo.of(decryptSite4(11284, 0x59d724c8d816df54L ^ l), counter.getMaxCounter()), FlagInfo.of(decryptSite5(10838, 0x43a923e8f3f6d915L ^ l), counter.getInterval() + decryptSite6(23511, 0x3274d5b5d87ea89aL ^ l)), FlagInfo.of(decryptSite7(1591, 0x24514bce95127575L ^ l), counter.getMaxPeriods()), FlagInfo.of(decryptSite8(13893, 0x1ba765769bcf4500L ^ l), counter.getMaxWarnings())};
          this.handleViolation(new Object[]{l2, packetReceiveEvent, infos});
        }
      }
    } catch (NumberFormatException numberFormatException) {
      throw passThrough(numberFormatException);
    }
    return CheckResult.ALLOW;
  }

  @Override
  public CheckResult performCheck(Object[] args) {
    // performCheck receives the key second and the event third. It reorders them into
    // checkPacket's player, event, key layout and XORs a constant into the key before checkPacket
    // XORs it with seed.
    ProtocolPlayer protocolPlayer = (ProtocolPlayer)args[0];
    long l = (Long)args[1];
    Object obj = (Object)args[2];
    Object object = obj;
    PacketReceiveEvent packetReceiveEvent = (PacketReceiveEvent)object;
    Object[] objectArray = new Object[]{protocolPlayer, packetReceiveEvent, l ^ 0x63961e8098d7l};
    return this.checkPacket(objectArray);
  }

  private static NumberFormatException passThrough(NumberFormatException e) {
    return e;
  }

  /**
   * Default second counter argument for two-field config entries, assembled from a decrypted block
   * in the static initializer.
   */
  private static final long maxCount;
  /**
   * Cipher, key factory and zero IV for decryptString, one set per thread and keyed by Thread id,
   * so each thread reuses its own objects across calls.
   */
  private static final Map threadCipherCache;
  /**
   * Decrypted results indexed like strings; a null slot means that entry has not been decrypted
   * yet.
   */
  private static final String[] stringCache;
  /**
   * Entries filled by the static initializer; decryptString decrypts entry i again with a key
   * taken from the caller's long.
   */
  private static final String[] strings;
  /**
   * Base value that every key derived in this class is XORed with.
   */
  private static final long seed;

  // Decrypts the string table and the default interval with a DES key derived from the seed.
  static {
    try {
      seed = 116444243986762L;
      threadCipherCache = new HashMap<>(13);
      // The same key is later split into bytes for both ciphers.
      long key = seed ^ 0x4bcc3d73dac8L;
      Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
      byte[] keyBytes = new byte[8];
      // Bytes are laid out big-endian: byte k is taken from bits 63-8k down to 56-8k, so
      // keyBytes[0] is the top byte and keyBytes[7] the lowest.
      keyBytes[0] = (byte)(int)(key >>> 56);
      for (int k = 1; k < 8; ++k) {
        keyBytes[k] = (byte)(int)(key << k * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      String[] decrypted = new String[9];
      int count = 0;
      String data = "";
      int length = ""
          .length();
      char segmentLength = ' ';
      int index = -1;
      boolean secondChunk = false;
      // The first segment's length is the initial segmentLength, and each later segment is
      // preceded by one char holding its length. With length L, the first segment is chars 0 to
      // L-1, the char at L gives M, and after ++index the next segment is chars L+1 to L+M.
      while (true) {
        ++index;
        String segment = data.substring(index, index + segmentLength);
        // ISO-8859-1 turns each char into one byte of the same value, so the chars carry raw
        // ciphertext bytes.
        decrypted[count++] = decodeModifiedUtf8(cipher.doFinal(segment.getBytes("ISO-8859-1"))).intern();
        if ((index += segmentLength) < length) {
          segmentLength = data.charAt(index);
          continue;
        }
        // Once the first data string is used up, the loop restarts once on a second one with its
        // own starting length. count keeps rising, so both fill the same array.
        if (secondChunk) {
          break;
        }
        secondChunk = true;
        data = "";
        length = ""
            .length();
        segmentLength = '\u0018';
        index = -1;
      }
      strings = decrypted;
      stringCache = new String[9];
      // A second cipher without padding, on the same key, produces the block that maxCount is read
      // from.
      Cipher blockCipher = Cipher.getInstance("DES/CBC/NoPadding");
      SecretKeyFactory blockKeyFactory = SecretKeyFactory.getInstance("DES");
      byte[] blockKeyBytes = new byte[8];
      blockKeyBytes[0] = (byte)(int)(key >>> 56);
      for (int k = 1; k < 8; ++k) {
        blockKeyBytes[k] = (byte)(int)(key << k * 8 >>> 56);
      }
      blockCipher.init(2, blockKeyFactory.generateSecret(new DESKeySpec(blockKeyBytes)), new IvParameterSpec(new byte[8]));
      long encodedValue = 7414024134859744894L;
      byte[] block = blockCipher.doFinal(new byte[]{});
      // The first eight decrypted bytes form maxCount big-endian, the reverse of how the key was
      // split into bytes above.
      maxCount = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
          | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
          | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
    }
    catch (Throwable throwable) {
      // rethrow throws the original Throwable itself, unwrapped and without a checked declaration,
      // so class initialization fails with that cause.
      throw PacketRateCheck.rethrow(throwable);
    }
  }

  /**
   * Turns (i, seed) into a table index and a DES key. The index is i XOR the low 15 bits of seed
   * XOR 0x46be, so when those bits equal 0x46be the index is i itself. The result is cached per
   * index, so a later call for the same index gets the cached string whatever seed it passes.
   */
  private static String decryptString(int i, long seed) {
    try {
      i = i ^ (int)(seed & 32767l) ^ 0x46be;
      if (stringCache[i] == null) {
        Object[] objectA;
        try {
          // Cipher objects are kept per thread, so a thread reuses its set and never
          // re-initializes another thread's Cipher.
          Long l = Thread.currentThread().getId();
          if ((objectA = (Object[])threadCipherCache.get(l)) == null) {
            objectA = new Object[]{Cipher.getInstance("DES/CBC/PKCS5Padding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
            threadCipherCache.put(l, objectA);
          }
        }
        catch (Exception exception) {
          // A failure creating the cipher objects is wrapped here, and the outer catch rethrows it
          // as is.
          throw new RuntimeException("", exception);
        }
        byte[] byArray = new byte[8];
        int n = 0;
        // All eight bytes of the seed argument, big-endian, become the DES key.
        for (int j = 0; j < 8; ++j) {
          byArray[j] = (byte)(int)(seed << n * 8 >>> 56);
          ++n;
        }
        DESKeySpec dESKeySpec = new DESKeySpec(byArray);
        SecretKey secretKey = ((SecretKeyFactory)objectA[1]).generateSecret(dESKeySpec);
        ((Cipher)objectA[0]).init(2, secretKey, (IvParameterSpec)objectA[2]);
        byte[] byArray2 = strings[i].getBytes("ISO-8859-1");
        String string = PacketRateCheck.decodeModifiedUtf8(((Cipher)objectA[0]).doFinal(byArray2));
        stringCache[i] = string;
      }
      return stringCache[i];
    }
    catch (Throwable throwable) {
      throw PacketRateCheck.rethrow(throwable);
    }
  }

  /**
   * Runs on the first call through a site made by bootstrapSite, with objectA holding that call's
   * int and long. It decrypts the string with them and relinks the site to a constant handle that
   * ignores its (int, long) arguments, so later calls return the string without decrypting.
   * Returning the string gives the first call its value too.
   */
  private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite mutableCallSite, String string, Object[] objectA) {
    int n = (Integer)objectA[0];
    long l = (Long)objectA[1];
    String string2 = decryptString(n, l);
    MethodHandle methodHandle = MethodHandles.constant(String.class, string2);
    methodHandle = MethodHandles.dropArguments(methodHandle, 0, int.class, long.class);
    mutableCallSite.setTarget(methodHandle);
    return string2;
  }

  /**
   * Builds a String(int, long) site whose first target is bootstrapConstant. asCollector packs the
   * call's arguments into an Object[], insertArguments puts the lookup, site and name in front,
   * and explicitCastArguments narrows the Object result to the site's type.
   */
  private static CallSite bootstrapSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
    MutableCallSite mutableCallSite = new MutableCallSite(methodType);
    try {
      MethodHandle methodHandle = PacketRateCheck.bootstrapSiteHandle1();
      int n = methodType.parameterCount();
      methodHandle = methodHandle.asCollector(Object[].class, n);
      methodHandle = MethodHandles.insertArguments(methodHandle, 0, lookup, mutableCallSite, string);
      methodHandle = MethodHandles.explicitCastArguments(methodHandle, methodType);
      mutableCallSite.setTarget(methodHandle);
    }
    catch (Exception exception) {
      throw new RuntimeException("" + " : " + string + " : " + methodType.toString(), exception);
    }
    return mutableCallSite;
  }

  /**
   * The cast to T is erased, so any Throwable, checked or not, leaves unchanged. The declared
   * return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
  }

  /**
   * Bytes below 0xC0 are one char each, 0xC0 to 0xDF start a two-byte char, and higher bytes start
   * a three-byte char. For example, C3 A9 gives (0x03<<6)|0x29 = 0xE9, and E2 82 AC gives
   * 0x2000|0x80|0x2C = 0x20AC.
   */
  private static String decodeModifiedUtf8(byte[] byArray) {
    int count = 0;
    int n = byArray.length;
    // Each char uses at least one byte, so n chars are enough; count marks the used length.
    char[] chars = new char[n];
    for (int n3 = 0; n3 < n; ++n3) {
      int value = 0xff & byArray[n3];
      if (value < 192) {
        chars[count++] = (char)value;
      } else if (value < 224) {
        char c = (char)((char)(value & 0x1f) << 6);
        ++n3;
        chars[count++] = (char)(c | (char)(byArray[n3] & 0x3f));
      } else if (n3 < n - 2) {
        char c = (char)((char)(value & 0xf) << 12);
        ++n3;
        char c2 = (char)(c | (char)(byArray[n3] & 0x3f) << 6);
        ++n3;
        chars[count++] = (char)(c2 | (char)(byArray[n3] & 0x3f));
      }
    }
    return new String(chars, 0, count);
  }

  /**
   * Each decryptSite method links its own call site once: cell 0 here, cells 2 to 9 for
   * decryptSite1 to decryptSite8. Cell 1 holds the bootstrapSite handle and cell 10 the
   * bootstrapConstant handle. A LinkageError during linking is stored as well, so every later call
   * rethrows the same error instead of retrying.
   */
  private static String decryptSite0(int i, long l) {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "";
        MethodType methodType = stringType();
        Object callSite = CallSiteLinker.site(methodHandle, lookup, string, methodType);
        callSiteLinker = CallSiteLinker.keep(0, callSite, null);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite)callSiteLinker.get();
      MethodHandle methodHandle = callSite.getTarget();
      // invokeExact requires the static types to match the site's String(int, long) exactly, which
      // the String cast and the int and long arguments provide.
      String string = (String)methodHandle.invokeExact(i, l);
      return string;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  /**
   * Resolves, once, the static method in this class with bootstrapSiteType's signature. A
   * ReflectiveOperationException is turned into the matching LinkageError by failure and cached
   * just like a success.
   */
  private static MethodHandle bootstrapSiteHandle() {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = MethodHandles.lookup().findStatic(PacketRateCheck.class, "", bootstrapSiteType());
        callSiteLinker = CallSiteLinker.keep(1, methodHandle, null);
      }
      catch (ReflectiveOperationException reflectiveOperationException) {
        LinkageError linkageError = CallSiteLinker.failure(reflectiveOperationException);
        callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(1, null, linkageError);
      }
    }
    try {
      MethodHandle methodHandle = (MethodHandle)callSiteLinker.get();
      return methodHandle;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodType bootstrapSiteType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType stringType() {
    return MethodType.methodType(String.class, int.class, long.class);
  }

  /**
   * Same linking as decryptSite0, stored in cell 2.
   */
  private static String decryptSite1(int i, long l) {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "";
        MethodType methodType = stringType();
        Object callSite = CallSiteLinker.site(methodHandle, lookup, string, methodType);
        callSiteLinker = CallSiteLinker.keep(2, callSite, null);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(2, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite)callSiteLinker.get();
      MethodHandle methodHandle = callSite.getTarget();
      String string = (String)methodHandle.invokeExact(i, l);
      return string;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  /**
   * Same linking as decryptSite0, stored in cell 3.
   */
  private static String decryptSite2(int i, long l) {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "";
        MethodType methodType = stringType();
        Object callSite = CallSiteLinker.site(methodHandle, lookup, string, methodType);
        callSiteLinker = CallSiteLinker.keep(3, callSite, null);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(3, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite)callSiteLinker.get();
      MethodHandle methodHandle = callSite.getTarget();
      String string = (String)methodHandle.invokeExact(i, l);
      return string;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  /**
   * Same linking as decryptSite0, stored in cell 4.
   */
  private static String decryptSite3(int i, long l) {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "";
        MethodType methodType = stringType();
        Object callSite = CallSiteLinker.site(methodHandle, lookup, string, methodType);
        callSiteLinker = CallSiteLinker.keep(4, callSite, null);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(4, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite)callSiteLinker.get();
      MethodHandle methodHandle = callSite.getTarget();
      String string = (String)methodHandle.invokeExact(i, l);
      return string;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  /**
   * Same linking as decryptSite0, stored in cell 5.
   */
  private static String decryptSite4(int i, long l) {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(5);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "";
        MethodType methodType = stringType();
        Object callSite = CallSiteLinker.site(methodHandle, lookup, string, methodType);
        callSiteLinker = CallSiteLinker.keep(5, callSite, null);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(5, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite)callSiteLinker.get();
      MethodHandle methodHandle = callSite.getTarget();
      String string = (String)methodHandle.invokeExact(i, l);
      return string;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  /**
   * Same linking as decryptSite0, stored in cell 6.
   */
  private static String decryptSite5(int i, long l) {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(6);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "";
        MethodType methodType = stringType();
        Object callSite = CallSiteLinker.site(methodHandle, lookup, string, methodType);
        callSiteLinker = CallSiteLinker.keep(6, callSite, null);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(6, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite)callSiteLinker.get();
      MethodHandle methodHandle = callSite.getTarget();
      String string = (String)methodHandle.invokeExact(i, l);
      return string;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  /**
   * Same linking as decryptSite0, stored in cell 7.
   */
  private static String decryptSite6(int i, long l) {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(7);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "";
        MethodType methodType = stringType();
        Object callSite = CallSiteLinker.site(methodHandle, lookup, string, methodType);
        callSiteLinker = CallSiteLinker.keep(7, callSite, null);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(7, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite)callSiteLinker.get();
      MethodHandle methodHandle = callSite.getTarget();
      String string = (String)methodHandle.invokeExact(i, l);
      return string;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  /**
   * Same linking as decryptSite0, stored in cell 8.
   */
  private static String decryptSite7(int i, long l) {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(8);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "";
        MethodType methodType = stringType();
        Object callSite = CallSiteLinker.site(methodHandle, lookup, string, methodType);
        callSiteLinker = CallSiteLinker.keep(8, callSite, null);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(8, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite)callSiteLinker.get();
      MethodHandle methodHandle = callSite.getTarget();
      String string = (String)methodHandle.invokeExact(i, l);
      return string;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  /**
   * Same linking as decryptSite0, stored in cell 9.
   */
  private static String decryptSite8(int i, long l) {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(9);
    if (callSiteLinker == null) {
      try {
        MethodHandle methodHandle = bootstrapSiteHandle();
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        String string = "";
        MethodType methodType = stringType();
        Object callSite = CallSiteLinker.site(methodHandle, lookup, string, methodType);
        callSiteLinker = CallSiteLinker.keep(9, callSite, null);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(9, null, linkageError);
      }
    }
    try {
      CallSite callSite = (CallSite)callSiteLinker.get();
      MethodHandle methodHandle = callSite.getTarget();
      String string = (String)methodHandle.invokeExact(i, l);
      return string;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  /**
   * Resolves, once, the static method with bootstrapConstantType's signature that bootstrapSite
   * binds as each site's first target, with failures cached as in bootstrapSiteHandle.
   */
  private static MethodHandle bootstrapSiteHandle1() {
    CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(10);
    if (callSiteLinker == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType methodType = bootstrapConstantType();
        MethodHandle methodHandle = lookup.findStatic(PacketRateCheck.class, "", methodType);
        callSiteLinker = CallSiteLinker.keep(10, methodHandle, null);
      }
      catch (ReflectiveOperationException reflectiveOperationException) {
        LinkageError linkageError = CallSiteLinker.failure(reflectiveOperationException);
        callSiteLinker = CallSiteLinker.keep(10, null, linkageError);
      }
      catch (LinkageError linkageError) {
        callSiteLinker = CallSiteLinker.keep(10, null, linkageError);
      }
    }
    try {
      MethodHandle methodHandle = (MethodHandle)callSiteLinker.get();
      return methodHandle;
    }
    catch (Throwable throwable) {
      throw CallSiteLinker.pass(throwable);
    }
  }

  private static MethodType bootstrapConstantType() {
    return MethodType.methodType(Object.class, MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class);
  }

  /**
   * Write-once cells, each holding either a linked value or the LinkageError that stopped linking;
   * there are eleven, one per lazily linked item.
   */
  private static final class CallSiteLinker {
    static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    CallSiteLinker(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinker keep(int i, Object obj, LinkageError linkageError) {
      // compareAndSet fills only an empty cell, so when threads race, the first stored result wins
      // and every caller gets that same one back.
      CallSiteLinker.cells.compareAndSet(i, null, new CallSiteLinker(obj, linkageError));
      return (CallSiteLinker)cells.get(i);
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, anything
     * else becomes IncompatibleClassChangeError, and the cause is set to the original cause or the
     * exception itself.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      Throwable t2;
      LinkageError linkageError;
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError)reflectiveOperationException.getCause();
      }
      LinkageError linkageError2 = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        linkageError2 = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        linkageError2 = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        linkageError2 = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      if ((t2 = reflectiveOperationException.getCause()) == null) {
        t2 = reflectiveOperationException;
      }
      LinkageError linkageError3 = linkageError = linkageError2;
      linkageError3.initCause(t2);
      return linkageError;
    }

    /**
     * Throws the stored error on every call, so a failed link fails every later use the same way.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Calls the bootstrap handle with (lookup, name, type) and accepts only a CallSite whose
     * target type equals the requested type in objectA[2]. Errors propagate unchanged; other
     * failures are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle methodHandle, Object ... objectA) {
      try {
        Object obj = methodHandle.invokeWithArguments(objectA);
        if (obj instanceof CallSite) {
          if (!((CallSite)obj).getTarget().type().equals(objectA[2])) {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
        return obj;
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle methodHandle, Object ... objectA) {
      try {
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        MethodHandle methodHandle2 = MethodHandles.identity((Class<?>)objectA[2]);
        Object obj = methodHandle.invokeWithArguments(objectA);
        return methodHandle2.invoke(obj);
      }
      catch (Error error) {
        throw error;
      }
      catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Throws its argument unchanged through an erased cast, in the same way as the outer class's
     * rethrow.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}

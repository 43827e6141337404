/*
 * Checks client plugin-message packets for one player and returns ALLOW or DENY, reporting
 * violations through handleViolation with a FlagInfo detail. loadOptions must run before checks,
 * since it sets the threshold and the IntervalCounter that checkPluginMessage reads. performCheck
 * is the entry point: it adjusts the long key and hands off to checkPluginMessage. That method
 * tests the channel name against decrypted strings and the CheckRegistry.decryptedKeys set, then
 * applies the counter and a minimum time gap kept in lastTime. Option names and flag labels come
 * from DES-encrypted strings, decrypted lazily, cached per slot and bound as constants into call
 * sites held in CallSiteLinkage cells.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.IntervalCounter;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;

import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.FileConfiguration;

public class PluginMessageCheck4 extends AbstractCheck<WrapperPlayClientPluginMessage> {
	/**
	 * Time of the last message that reached the gap test, overwritten on each such pass, so the
	 * gap is measured from the previous message and not the first.
	 */
	private long lastTime;
	/**
	 * Minimum gap between messages, in TimeUtil units; an elapsed value below it is flagged. It
	 * stays zero until loadOptions runs.
	 */
	private int threshold;
	/**
	 * Rate counter built from the configured limit; it stays null until loadOptions runs, so a
	 * call that reaches increment before then throws NullPointerException.
	 */
	private IntervalCounter counter;

	public PluginMessageCheck4(ProtocolPlayer owner, CheckOptions options) {
		super(owner, options);
	}

	@Override
	public void loadOptions() {
		// Both keys derive from the class seed: pathKey goes to buildPath with each option name,
		// while key unlocks the option names themselves.
		long key = seed ^ 0x2806ae445deeL;
		long pathKey = key ^ 0x12b60861d41cL;
		FileConfiguration config = getConfig(new Object[0]);
		String thresholdOption = decryptLinked0(6104, 0x7191cc121f4a8c22L ^ key);
		this.threshold = config.getInt(buildPath(new Object[] { pathKey, thresholdOption }));
		String[] state = FlowState.current();
		FileConfiguration counterConfig = getConfig(new Object[0]);
		String counterOption = decryptLinked1(29442, 0x6cadf07f86ece8fcL ^ key);
		// The limit is read fresh on each load, so a reload replaces the counter and drops any
		// count it held.
		this.counter = new IntervalCounter(counterConfig.getInt(buildPath(new Object[] { pathKey, counterOption })));
		if (state == null) {
			PacketWrapper.JJ(new String[5]);
		}
	}

	public CheckResult checkPluginMessage(Object[] args) {
		ProtocolPlayer player = (ProtocolPlayer) args[0];
		WrapperPlayClientPluginMessage packet = (WrapperPlayClientPluginMessage) args[1];
		long key = (Long) args[2];
		// The caller's key is mixed with the seed again, and its sign later picks the branch: a
		// negative key denies outright, while a non-negative one can reach the gap test.
		key = seed ^ key;
		long flagKey = key ^ 0x3fc7e62d6766L;
		// the state and key checks only ever take one way at runtime
		String[] state = FlowState.current();
		String channel = packet.getChannelName();
		// With a state present, an exact hit on this decrypted name is allowed at once; otherwise
		// matched is recomputed as membership in the registry set.
		boolean matched = channel.equals(decryptLinked2(9843, 0x8874dd0f3529ff4L ^ key));
		if (state != null) {
			if (matched) {
				return CheckResult.ALLOW;
			}
			matched = CheckRegistry.decryptedKeys.contains(channel);
		}
		// The labeled block lets a branch jump straight to the gap test, skipping the counter
		// flag.
		timing:
		{
			// With a positive key and a state, unlisted channels are allowed here and listed ones
			// bump the counter, whose result becomes matched, so counter flagging applies only to
			// listed channels.
			if (key > 0L && state != null) {
				if (!matched) {
					return CheckResult.ALLOW;
				}
				if (state == null) {
					break timing;
				}
				matched = this.counter.increment();
			}
			if (key < 0L) {
				return CheckResult.DENY;
			}
			// matched is true either from the counter or, when the counting branch was skipped,
			// from the channel test alone; the flag reports the counter's maximum, not the current
			// count.
			if (matched) {
				FlagInfo[] infos = new FlagInfo[] { FlagInfo.of(decryptLinked3(4765, 0x9ed911cc5532b18L ^ key), counter.getMaxCounter()) };
				handleViolation(new Object[] { flagKey, packet, infos });
				return CheckResult.DENY;
			}
		}
		// The gap is measured before lastTime is overwritten; swapping these two lines would make
		// elapsed near zero and flag every message.
		long elapsed = TimeUtil.elapsedSince(new Object[] { this.lastTime });
		this.lastTime = TimeUtil.now(new Object[0]);
		// Example: with threshold 50, a message 20 units after the last one is flagged with value
		// 20 and denied, while one 50 or more units later is allowed.
		if (key >= 0L && state != null) {
			if (elapsed >= threshold) {
				return CheckResult.ALLOW;
			}
			FlagInfo[] infos = new FlagInfo[] { FlagInfo.of(decryptLinked4(18693, 0x755fbdf43695f083L ^ key), elapsed) };
			handleViolation(new Object[] { flagKey, packet, infos });
		}
		// Any path not explicitly allowed ends in DENY, including a flagged gap.
		return CheckResult.DENY;
	}

	@Override
	public boolean isPreVia() {
		return true;
	}

	@Override
	public CheckResult performCheck(Object[] args) {
		ProtocolPlayer player = (ProtocolPlayer) args[0];
		long key = (Long) args[1];
		Object packet = args[2];
		// The argument order changes here: this method receives player, key, packet, but
		// checkPluginMessage takes player, packet and the adjusted key.
		long checkKey = key ^ 0x200b019a5bf2L;
		WrapperPlayClientPluginMessage message = (WrapperPlayClientPluginMessage) packet;
		return checkPluginMessage(new Object[] { player, message, checkKey });
	}

	/**
	 * Every key in this class is this value XORed with a constant, so changing it changes every
	 * decrypted string.
	 */
	private static final long seed;
	/**
	 * Ciphertexts filled once by the static initializer, five slots in all; they are ISO-8859-1
	 * strings, so each char maps back to one byte.
	 */
	private static final String[] encryptedStrings;
	/**
	 * Plaintext cache aligned with encryptedStrings; a null slot means not yet decrypted.
	 */
	private static final String[] decryptedStrings;
	private static final Map cipherCache;  // ThreadId -> {Cipher decryptCipher, SecretKeyFactory skf, IvParameterSpec iv};

	static {
		try {
			seed = 102545611324694L;
			cipherCache = new HashMap<>(13);
			long key = seed ^ 0x17fdd085badcL;
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			byte[] keyBytes = new byte[8];
			// Splits the long into eight big-endian bytes, byte i being the key shifted left by
			// 8·i and then right by 56; key 0x0102030405060708 gives 01, 02, up to 08.
			keyBytes[0] = (byte)(key >>> 56);
			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte)(key << (i * 8) >>> 56);
			}
			// CBC with an all-zero IV, so a given chunk always decrypts to the same text.
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			String[] strings = new String[5];
			int count = 0;
			// two blobs of chunks, each chunk prefixed by its length
			String blob = "";
			int blobLength = "".length();
			// The first chunk length is fixed here; each later length is the char just after the
			// previous chunk.
			char chunkLength = '\u0010';
			int offset = -1;
			outer:
			while (true) {
				offset++;
				String chunk = blob.substring(offset, offset + chunkLength);
				// part is -1 for the first blob and 0 for the second, which tells the switch
				// whether running out of data means change blobs or finish.
				int part = -1;
				while (true) {
					// Chunk chars become bytes one-to-one through ISO-8859-1, then are
					// DES-decrypted, decoded and interned.
					String decrypted = decodeModifiedUtf818(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
					switch (part) {
						case 0:
							strings[count++] = decrypted;
							if ((offset += chunkLength) < blobLength) {
								chunkLength = blob.charAt(offset);
								break;
							}
							// Second blob exhausted: publish the ciphertext table and an empty
							// plaintext cache of equal size.
							encryptedStrings = strings;
							decryptedStrings = new String[5];
							break outer;
						default:
							strings[count++] = decrypted;
							if ((offset += chunkLength) < blobLength) {
								chunkLength = blob.charAt(offset);
								continue outer;
							}
							// First blob exhausted: reset to the second blob and its own first
							// chunk length; the lines after the switch read its first chunk under
							// part 0.
							blob = "";
							blobLength = "".length();
							chunkLength = '\u0018';
							offset = -1;
							break;
					}
					offset++;
					chunk = blob.substring(offset, offset + chunkLength);
					part = 0;
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private static String decryptString(int index, long key) {
		try {
			// decrypt lazily on first use
			int slot = (index ^ (int)(key & 0x7fffL) ^ 0x3b06);
			if (decryptedStrings[slot] == null) {
				// per-thread cipher cache
				Object[]/*Cipher decryptCipher, SecretKeyFactory skf, IvParameterSpec iv*/ parts;
				try {
					// Each thread id gets its own cipher, key factory and zero IV, created on its
					// first decryption.
					Long threadId = Long.valueOf(Thread.currentThread().getId());
					if ((parts = (Object[]) cipherCache.get(threadId)) == null) {
						parts = new Object[] {
							Cipher.getInstance("DES/CBC/PKCS5Padding"),  // Cipher decryptCipher
							SecretKeyFactory.getInstance("DES"),         // SecretKeyFactory skf
							new IvParameterSpec(new byte[8]),            // IvParameterSpec iv
						};
						cipherCache.put(threadId, parts);
					}
				} catch (Exception e) {
					throw new RuntimeException("", e);
				}
				// Same big-endian split as the static initializer, but from the caller's key, so
				// each slot can use its own DES key.
				byte[] keyBytes = new byte[8];
				keyBytes[0] = (byte)(key >>> 56);
				for (int i = 1; i < 8; ++i) {
					keyBytes[i] = (byte)(key << (i * 8) >>> 56);
				}
				java.security.spec.KeySpec ks = new javax.crypto.spec.DESKeySpec(keyBytes);
				javax.crypto.SecretKey secretKey = ((SecretKeyFactory)parts[1]).generateSecret(ks);
				((Cipher)parts[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec)parts[2]);
				byte[] crypted = ((encryptedStrings[slot])).getBytes("ISO-8859-1");
				// Stored without interning; later calls for this slot return this instance.
				decryptedStrings[slot] = decodeModifiedUtf818(((Cipher)parts[0]).doFinal(crypted));
			}
			return decryptedStrings[slot];
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}
	/**
	 * Runs on a site's first call: decrypts, then retargets the site to a constant that ignores
	 * its int and long arguments, so later calls skip decryption whatever they pass.
	 */
	private static Object stringBootstrap(java.lang.invoke.MethodHandles.Lookup caller, java.lang.invoke.MutableCallSite cs, String name, Object[] args) {
		String s = (decryptString(((Integer)args[0]), ((Long)args[1])));
		cs.setTarget(java.lang.invoke.MethodHandles.dropArguments(java.lang.invoke.MethodHandles.constant(String.class, s), 0, int.class, long.class));
		return s;
	}
	/**
	 * The initial target gathers the call's arguments into an Object[], prefixes caller, the site
	 * and name, and casts to the requested type; stringBootstrap later replaces it.
	 */
	private static java.lang.invoke.CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup caller, String name, java.lang.invoke.MethodType type) {
		java.lang.invoke.MutableCallSite cs = new java.lang.invoke.MutableCallSite(type);
		try {
			java.lang.invoke.MethodHandle target = java.lang.invoke.MethodHandles.explicitCastArguments(java.lang.invoke.MethodHandles.insertArguments(stringBootstrapHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, cs, name), type);
			cs.setTarget(target);
		} catch (Exception e) {
			throw new RuntimeException(new StringBuilder().append("").append("").append(name).append("").append(type.toString()).toString(), e);
		}
		return cs;
	}
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T { throw (T) e; }
	/**
	 * Bytes below 192 are one char, 192 to 223 start a two-byte sequence and higher ones a
	 * three-byte one; 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9. A high lead byte in the last two
	 * positions is dropped, and a buffer sized to the byte count always fits.
	 */
	private static String decodeModifiedUtf818(byte[] bytes) {
		int utfcount = 0, length = bytes.length;
		char[] buf = new char[length];
		for (int i = 0; i < length; ++i) {
			int b = bytes[i] & 0xff;
			if (b < 192) {
				buf[utfcount++] = (char)b;
			} else if (b < 224) {
				buf[utfcount++] = (char)((b & 0x1f) << +6 |  
				                         (bytes[++i] & 0x3f));
		    } else if (i < length - 2) {
				buf[utfcount++] = (char)((b & 0xf) << 12     |
				                         (bytes[++i] & 0x3f) << 6  |
				                         (bytes[++i] & 0x3f));
                        }
                }
        return new String(buf, 0, utfcount);  // not intern()'ed
	}

	/**
	 * Each decryptLinked method owns one cell: the first caller links a site through the
	 * bootstrap, and every call invokes its current target as exactly (int, long) returning
	 * String.
	 */
	private static String decryptLinked0(int index, long key) {
    int cell = 0;
    CallSiteLinkage __cs = CallSiteLinkage.cells.get(cell);
    if (__cs == null) {
      try {
        Object value = CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
        __cs = CallSiteLinkage.keep(cell, value, null);
      } catch (LinkageError t) {
        // A linkage failure is stored in the cell, so later calls rethrow the same error instead
        // of retrying.
        __cs = CallSiteLinkage.keep(cell, null, t);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) __cs.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Cached bootstrap handle in cell 1; reflective lookup failures are converted to LinkageError
   * before being stored.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    int cell = 1;
    CallSiteLinkage __cs = CallSiteLinkage.cells.get(cell);
    if (__cs == null) {
      try {
        java.lang.invoke.MethodHandle value = java.lang.invoke.MethodHandles.lookup().findStatic(PluginMessageCheck4.class, "", bootstrapType());
        __cs = CallSiteLinkage.keep(cell, value, null);
      } catch (ReflectiveOperationException t) {
        __cs = CallSiteLinkage.keep(cell, null, CallSiteLinkage.failure(t));
      } catch (LinkageError t) {
        __cs = CallSiteLinkage.keep(cell, null, t);
      }
    }
    return (java.lang.invoke.MethodHandle) __cs.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class });
  }

  private static java.lang.invoke.MethodType decryptType() {
    return java.lang.invoke.MethodType.methodType(String.class, new Class[] { int.class, long.class });
  }

  /**
   * Same pattern on cell 2; each call point keeps its own site and therefore its own cached
   * constant.
   */
  private static String decryptLinked1(int index, long key) {
    int cell = 2;
    CallSiteLinkage __cs = CallSiteLinkage.cells.get(cell);
    if (__cs == null) {
      try {
        Object value = CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
        __cs = CallSiteLinkage.keep(cell, value, null);
      } catch (LinkageError t) {
        __cs = CallSiteLinkage.keep(cell, null, t);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) __cs.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Cell 3, used for the channel name compared in checkPluginMessage.
   */
  private static String decryptLinked2(int index, long key) {
    int cell = 3;
    CallSiteLinkage __cs = CallSiteLinkage.cells.get(cell);
    if (__cs == null) {
      try {
        Object value = CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
        __cs = CallSiteLinkage.keep(cell, value, null);
      } catch (LinkageError t) {
        __cs = CallSiteLinkage.keep(cell, null, t);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) __cs.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Cell 4, used for the counter flag label.
   */
  private static String decryptLinked3(int index, long key) {
    int cell = 4;
    CallSiteLinkage __cs = CallSiteLinkage.cells.get(cell);
    if (__cs == null) {
      try {
        Object value = CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
        __cs = CallSiteLinkage.keep(cell, value, null);
      } catch (LinkageError t) {
        __cs = CallSiteLinkage.keep(cell, null, t);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) __cs.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Cell 5, used for the gap flag label.
   */
  private static String decryptLinked4(int index, long key) {
    int cell = 5;
    CallSiteLinkage __cs = CallSiteLinkage.cells.get(cell);
    if (__cs == null) {
      try {
        Object value = CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", decryptType());
        __cs = CallSiteLinkage.keep(cell, value, null);
      } catch (LinkageError t) {
        __cs = CallSiteLinkage.keep(cell, null, t);
      }
    }
    try {
      return (String) ((java.lang.invoke.CallSite) __cs.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
      throw CallSiteLinkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Handle to the string bootstrap, cached in cell 6 like bootstrapHandle.
   */
  private static java.lang.invoke.MethodHandle stringBootstrapHandle() {
    int cell = 6;
    CallSiteLinkage __cs = CallSiteLinkage.cells.get(cell);
    if (__cs == null) {
      try {
        java.lang.invoke.MethodHandle value = java.lang.invoke.MethodHandles.lookup().findStatic(PluginMessageCheck4.class, "", stringBootstrapType());
        __cs = CallSiteLinkage.keep(cell, value, null);
      } catch (ReflectiveOperationException t) {
        __cs = CallSiteLinkage.keep(cell, null, CallSiteLinkage.failure(t));
      } catch (LinkageError t) {
        __cs = CallSiteLinkage.keep(cell, null, t);
      }
    }
    return (java.lang.invoke.MethodHandle) __cs.get();
  }

  private static java.lang.invoke.MethodType stringBootstrapType() {
    return java.lang.invoke.MethodType.methodType(Object.class, new Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.invoke.MutableCallSite.class, String.class, Object[].class });
  }

  /**
   * Write-once holder for one linked value or the error from linking it; cells has seven slots,
   * one per linked member.
   */
  private static final class CallSiteLinkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets the first result win; a thread that loses the race returns
      // the winner's entry, so every thread sees one value per cell.
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // The target must have exactly the requested type, args[2]; a mismatch or a non-CallSite
        // result is wrapped as BootstrapMethodError by the catch below.
        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup; the result passes
     * through an identity handle for class args[2], converting it or failing.
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is; otherwise IllegalAccessException becomes
      // IllegalAccessError, NoSuchMethodException NoSuchMethodError, NoSuchFieldException
      // NoSuchFieldError and anything else IncompatibleClassChangeError, with the original as
      // cause.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}

/*
 * Decides whether an item decoded from a packet may pass by searching a book's NBT for configured
 * blocked strings. loadOptions fills blockedTitles from the config and has to run before any
 * check, because checkBookItem iterates that list. performCheck unpacks its argument array and
 * forwards to checkBookItem with a re-keyed long. The config path and flag label come from lazily
 * linked call sites rather than literals. Those sites decrypt a DES-encrypted string table once
 * and then return the cached value. Linkage holds one lazily created handle, call site or error
 * per slot, and every thread shares them.
 */
package it.jalvedex.anticheat;

import it.jalvedex.lpx.api.check.CheckResult;
import it.jalvedex.lpx.api.check.FlagInfo;
import it.jalvedex.lpx.api.check.options.CheckOptions;
import it.jalvedex.lpx.api.player.ProtocolPlayer;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.simple.ItemStackDecodeEvent;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.ItemStack;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemType;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.item.type.ItemTypes;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.protocol.nbt.NBTCompound;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Checks book items for configured blocked strings in their NBT.
 */
public class BookItemCheck extends AbstractCheck<ItemStackDecodeEvent> {

    /**
     * Set by loadOptions and null until then. An empty list lets every book through checkBookItem.
     */
    private List<String> blockedTitles;
    /**
     * Base value that is XORed with constants or with call-supplied values to derive the keys in
     * loadOptions, checkBookItem and the static initializer.
     */
    private static final long keySeed = 108675046306389L;

    public BookItemCheck(ProtocolPlayer player, CheckOptions options) {
        super(player, options);
    }

    @Override
    public void loadOptions() {
        final long kEY = keySeed ^ 0x17938d7fd2adL;
        final long StAtIc = kEY ^ 0x12b60861d41cL;

        // The path is built from a derived long and a string resolved through the first linked
        // call site.
        blockedTitles = getConfig(new Object[0]).getStringList(
                buildPath(new Object[]{StAtIc, linkStringFirst(20685, 0x7ca0d874fd703c6aL ^ kEY)}));
    }

    @Override
    public CheckResult performCheck(Object[] proxyArgs) {
        // Expects the player, a long key and the event at indexes 0 to 2. A wrong type fails with
        // ClassCastException, and a null key fails with NullPointerException on unboxing.
        final var player = (ProtocolPlayer) proxyArgs[0];
        final long kEY = (long) proxyArgs[1];
        final var event = (ItemStackDecodeEvent) proxyArgs[2];

        return checkBookItem(new Object[]{player, kEY ^ 0x675a4b5ecce0L, event});
    }

    public CheckResult checkBookItem(Object[] proxyArgs) {
        final var player = (ProtocolPlayer) proxyArgs[0];
        // The sign of kEY steers the branches below. A negative value narrows the accepted book
        // types and denies on the first title without any lookup.
        final long kEY = keySeed ^ (long) proxyArgs[1];
        final var event = (ItemStackDecodeEvent) proxyArgs[2];
        final long StAtIc = kEY ^ 0x717a743f0d11L;
        final long KeY = kEY ^ 0x47038fd27f37L;

        ItemStack item = event.getItemStack();
        // When this external result is non-null, only BOOK counts as a book, and the first title
        // denies whatever its lookup returns.
        final String[] keys = CreativeInventoryCheck4.getKeys();
        ItemType itemType = item.getType();

        // Case table: if keys is non-null, only BOOK counts. If keys is null, BOOK counts,
        // WRITABLE_BOOK counts, and WRITTEN_BOOK counts only when kEY is non-negative.
        boolean isBook;
        if (keys != null) {
            isBook = itemType == ItemTypes.BOOK;
        } else if (itemType == ItemTypes.BOOK) {
            isBook = true;
        } else if (kEY < 0L) {
            isBook = itemType == ItemTypes.WRITABLE_BOOK;
        } else {
            isBook = itemType == ItemTypes.WRITABLE_BOOK || itemType == ItemTypes.WRITTEN_BOOK;
        }
        if (!isBook) {
            return CheckResult.ALLOW;
        }

        NBTCompound nbt = item.getNBT();
        // A book with no NBT compound has nothing to search, so it passes.
        if (nbt == null) return CheckResult.ALLOW;

        for (String title : blockedTitles) {
            // With a negative key, a non-empty list denies on its first entry, so only an empty
            // list lets the book pass.
            if (kEY < 0L) {
                return CheckResult.DENY;
            }
            Object[] lookupArgs = new Object[]{StAtIc, nbt, title};
            while (true) {
                // lookupArgs carries a derived long, the NBT compound and the title, and the
                // boolean result decides whether the item is flagged below.
                boolean found = NbtSizeUtil.containsStringValue(lookupArgs);
                if (keys != null) {
                    return CheckResult.DENY;
                }
                if (found) {
                    // Reports the hit with a flag that carries the matched title, keyed by KeY,
                    // and then denies. Only the first matching title is ever reported.
                    handleViolation(new Object[]{KeY, event,
                            new FlagInfo[]{FlagInfo.of(linkStringSecond(4365, 0x3ec728d54e494780L ^ kEY), title)}});
                    return CheckResult.DENY;
                }
                if (keys == null) {
                    // No match, so the loop moves to the next title. When every title misses, the
                    // loop ends and the item is allowed.
                    break;
                }
                lookupArgs = new String[4];
                if (kEY > 0L) {
                    PacketWrapper.JJ((String[]) lookupArgs);
                    return CheckResult.ALLOW;
                }
            }
        }

        return CheckResult.ALLOW;
    }


     // Encrypted string table and its per-call decryption.
     private static final String[] decodedStrings;
      /**
       * Per-thread cipher objects for decryptString, keyed by thread id, so each thread reuses its
       * own Cipher across strings.
       */
      private static final Map cipherCache;
      /**
       * Plain strings by table slot, filled lazily by decryptString. A slot stays null until first
       * requested.
       */
      private static final String[] stringCache;
      static {
          // Runs once at class load and uses DES/CBC with a zero IV and a key derived from
          // keySeed. Any failure is rethrown unchecked, so class initialization fails.
          try {
              cipherCache = new java.util.HashMap(13);
              long keyLong = keySeed ^ 0x396784c35d02L;
              java.security.Key key;
              byte[] keyBytes;
              javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
              javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("DES");
              keyBytes = new byte[8];
              // Splits keyLong into eight big-endian bytes: shifting left by i*8 and then unsigned
              // right by 56 isolates byte i. For 0x0102030405060708 the array is 01 through 08.
              keyBytes[0] = (byte) (keyLong >>> 56);
              for (int i = 1; i < 8; i++) {
                  keyBytes[i] = (byte) (keyLong << (i * 8) >>> 56);
              }
              key = factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
              cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, new javax.crypto.spec.IvParameterSpec(new byte[8]));
              String testStr = "";
              int totalLength = testStr.length();
              int chunkSize = ' ';
              int currentPos = -1;
              int stringIndex = 0;
              String[] decrypted = new String[2];
              // Walks length-prefixed chunks, decrypting, decoding and interning each one in
              // order. The char right after a chunk gives the next chunk's length and is then
              // skipped. The loop stops once the position reaches the end.
              while (true) {
                  currentPos++;
                  String encrypted = testStr.substring(currentPos, currentPos + chunkSize);
                  String decrypted2 = decodeModifiedUtf84(cipher.doFinal( encrypted.getBytes("ISO-8859-1")));
                  decrypted[stringIndex++] = decrypted2.intern();
                  currentPos += chunkSize;
                  if (currentPos >= totalLength) {
                      break;
                  }
                  chunkSize = (int) testStr.charAt(currentPos);
              }
              decodedStrings = decrypted;
              stringCache = new String[2];
          } catch (Throwable e) {
              throw sneakyThrow(e);
          }
      }

      /**
       * Decodes without validation: a byte below 0xC0 becomes one char, and 0xC0 to 0xDF starts a
       * two-byte pair. Higher bytes start a three-byte group, which is dropped when fewer than two
       * bytes follow. Example: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
       */
      private static String decodeModifiedUtf84(byte[] bytes) {
          char[] chars = new char[bytes.length];
          int count = 0;

          for (int i = 0; i < bytes.length; i++) {
              int b = bytes[i] & 0xFF;

              if (b < 0xC0) {
                  chars[count++] = (char) b;
              } else if (b < 0xE0) {
                  chars[count++] = (char) ((b & 0x1F) << 6 | bytes[++i] & 0x3F);
              } else if (i < bytes.length - 2) {
                  chars[count++] = (char) ((b & 0x0F) << 12 | (bytes[++i] & 0x3F) << 6 | bytes[++i] & 0x3F);
              }
          }

          // count can be smaller than the array length, because each multi-byte group yields one
          // char.
          return new String(chars, 0, count);
      }



      private static String decryptString(int index, long key) {
          try {
              // The slot is the index XORed with the low 15 bits of key and a fixed constant, so
              // the same index with another key picks another slot. A result outside the table
              // throws ArrayIndexOutOfBoundsException.
              index = index ^ (int) (key & 0x7FFFL) ^ 0x4C5F;

              if (stringCache[index] == null) {
      
      
                  Object[] resources;
                  try {
                      // Each thread keeps its own Cipher, factory and IV, because init runs again
                      // for every string with a different key.
                      Long threadId = Thread.currentThread().getId();
                      resources = (Object[]) cipherCache.get(threadId);
                      if (resources == null) {
                          resources = new Object[3];
                          resources[0] = javax.crypto.Cipher.getInstance("DES/CBC/PKCS5Padding");
                          resources[1] = javax.crypto.SecretKeyFactory.getInstance("DES");
                          resources[2] = new javax.crypto.spec.IvParameterSpec(new byte[8]);
                          cipherCache.put(threadId, resources);
                      }
                  } catch (Exception nsae) {
                      throw new RuntimeException("", nsae);
                  }
      
                  byte[] keyBytes = new byte[8];
                  // Same big-endian byte split as the static initializer, applied here to the
                  // caller's key.
                  keyBytes[0] = (byte) (key >>> 56);
                  for (int i = 1; i < 8; i++) {
                      keyBytes[i] = (byte) (key << (i * 8) >>> 56);
                  }
                  // Create key and initialize cipher
                  javax.crypto.spec.DESKeySpec keySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
                  java.security.Key tmpKey = ((javax.crypto.SecretKeyFactory) resources[1]).generateSecret(keySpec);
                  ((javax.crypto.Cipher) resources[0]).init(javax.crypto.Cipher.DECRYPT_MODE, tmpKey, (javax.crypto.spec.IvParameterSpec) resources[2]);
      
                  byte[] result = decodedStrings[index].getBytes("ISO-8859-1");
                  // The decrypted string is cached, so later calls for the same slot skip the
                  // cipher.
                  stringCache[index] = decodeModifiedUtf84(((javax.crypto.Cipher) resources[0]).doFinal(result));
              }
              return stringCache[index];
          } catch (Throwable e) {
              throw sneakyThrow(e);
          }
      }

      // Resolves the string once and pins the call site to it.
      private static Object bootstrapConstant(java.lang.invoke.MethodHandles.Lookup lookup, java.lang.invoke.MutableCallSite callSite, String name, Object[] params) {
          int idx = ((Integer)params[0]).intValue();
          long key = ((Long)params[1]).longValue();
          // Decrypts using the (index, key) arguments from the site's first call.
          String value = decryptString(idx, key);
          // Just return the constant string value
          callSite.setTarget(java.lang.invoke.MethodHandles.dropArguments(java.lang.invoke.MethodHandles.constant(String.class, value), 0, int.class, long.class));
          // Once setTarget has run, the site drops its arguments. Any later siteIndex and key at
          // this site return this same string.
          return value;
      }

      // Bootstrap that routes a string call site to bootstrapConstant.
      private static CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, MethodType type) {
          java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(type);
          try {
              // The initial target packs the site's arguments into an Object[], prepends the
              // lookup, call site and name, and casts to the site type. The first call therefore
              // reaches bootstrapConstant, which then replaces this target.
              MethodHandle handle = constantBootstrapHandle().asCollector(Object[].class, type.parameterCount());
              handle = MethodHandles.insertArguments(handle, 0, lookup, callSite, name);
              handle = MethodHandles.explicitCastArguments(handle, type);
              callSite.setTarget(handle);
          } catch (Exception e) {
              // A failure while building the handle becomes unchecked, with the name and type in
              // the message.
              throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
          }
          return callSite;
      }

      /**
       * Lazily links the first string call site and invokes it.
       */
      private static String linkStringFirst(int siteIndex, long key) {
          // Slot 0 holds this method's call site. The first caller builds it, and a racing caller
          // gets the stored one back from keep. A linkage failure is stored too, so every later
          // call rethrows that same error.
          Linkage current = Linkage.cells.get(0);
          if (current == null) {
              try {
                  current = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
              } catch (LinkageError error) {
                  current = Linkage.keep(0, null, error);
              }
          }
          try {
              // invokeExact requires the exact (int, long) to String shape given by
              // stringSiteType. The first invocation resolves the string, and later ones return
              // it.
              return (String) ((CallSite) current.get()).getTarget().invokeExact(siteIndex, key);
          } catch (Throwable thrown) {
              // Rethrows without wrapping, so checked exceptions from the target escape unchanged.
              throw Linkage.pass(thrown);
          }
      }
      /**
       * Lazily looks up the call site bootstrap handle.
       */
      private static MethodHandle bootstrapHandle() {
          // Slot 1 caches this handle. A lookup failure is converted by Linkage.failure and cached
          // as the error that get rethrows.
          Linkage current = Linkage.cells.get(1);
          if (current == null) {
              try {
                  current = Linkage.keep(1, MethodHandles.lookup().findStatic(BookItemCheck.class, "", bootstrapType()), null);
              } catch (ReflectiveOperationException failure) {
                  current = Linkage.keep(1, null, Linkage.failure(failure));
              } catch (LinkageError escaped) {
                  current = Linkage.keep(1, null, escaped);
              }
          }
          return (MethodHandle) current.get();
      }

      private static MethodType bootstrapType() {
          return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
      }

      private static MethodType stringSiteType() {
          return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
      }

      private static String linkStringSecond(int siteIndex, long key) {
          Linkage current = Linkage.cells.get(2);
          if (current == null) {
              try {
                  // Slot 2 gives this method its own call site, separate from slot 0, so each of
                  // the two can pin a different string.
                  current = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
              } catch (LinkageError error) {
                  current = Linkage.keep(2, null, error);
              }
          }
          try {
              return (String) ((CallSite) current.get()).getTarget().invokeExact(siteIndex, key);
          } catch (Throwable thrown) {
              throw Linkage.pass(thrown);
          }
      }
      /**
       * Lazily looks up the handle of the string-resolving bootstrap.
       */
      private static MethodHandle constantBootstrapHandle() {
          // Slot 3 uses the same caching pattern as bootstrapHandle, for the handle that bootstrap
          // wraps around each site.
          Linkage current = Linkage.cells.get(3);
          if (current == null) {
              try {
                  current = Linkage.keep(3, MethodHandles.lookup().findStatic(BookItemCheck.class, "", constantBootstrapType()), null);
              } catch (ReflectiveOperationException failure) {
                  current = Linkage.keep(3, null, Linkage.failure(failure));
              } catch (LinkageError escaped) {
                  current = Linkage.keep(3, null, escaped);
              }
          }
          return (MethodHandle) current.get();
      }

      private static MethodType constantBootstrapType() {
          return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class });
      }

    /**
     * The cast to T is erased, so checked throwables pass without being declared. The
     * RuntimeException return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class Linkage {
        /**
         * Four slots: 0 and 2 hold call sites, 1 and 3 hold bootstrap handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // Keeps one verified handle or error per site.
        static Linkage keep(int index, Object found, LinkageError missing) {
            // compareAndSet stores only the first value. Reading the slot back returns the winner,
            // so all racing callers agree on one result.
            cells.compareAndSet(index, null, new Linkage(found, missing));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every access, and the lookup is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        // Runs the bootstrap and checks that the call site has the requested type.
        static Object site(MethodHandle method, Object... args) {
            try {
                Object result = method.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] has to be the requested MethodType, and a site whose target has any
                // other type is rejected.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        // Runs a constant bootstrap and casts its result to the requested type.
        static Object constant(MethodHandle method, Object... args) {
            try {
                // Needs at least two parameters with a Lookup first. The bootstrap result goes
                // through identity on the class in args[2], which casts it to that type.
                if (method.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle adapter = MethodHandles.identity((Class<?>) args[2]);
                return adapter.invoke(method.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        // Maps reflective lookup failures to the matching linkage errors.
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
            // The cause is the exception's own cause if it has one, otherwise the exception
            // itself.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        // Rethrows any throwable unchanged, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

}

/*
 * An immutable keybind text component holds a keybind string plus the children and style it
 * inherits from StyleRegistry. Every copy method either returns this or builds a new instance
 * through create. create checks style and keybind with Objects.requireNonNull, and the message for
 * each check comes from a table entry decrypted through a lazily linked method-handle call site.
 * The static initializer builds that table and hashMultiplier from KEY_SEED, and decryptString
 * later decrypts single entries on demand. CallSiteLinker keeps each linked handle, or the error
 * from linking it, in one of four atomic cells, and the first stored result wins.
 */
package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.adventure.text.ComponentLike;
import it.jalvedex.lpx.lib.kyori.adventure.text.format.Style;
import it.jalvedex.lpx.KeybindBuilder;

public final class KeybindComponent extends StyleRegistry implements it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent {
   /**
    * create checks this with requireNonNull, but the package-private constructor does not, so
    * direct callers must pass a non-null value.
    */
   private final String keybind;
   /**
    * Base value that is XORed with per-site constants to form the DES keys used in the static
    * block and in create.
    */
   private static final long KEY_SEED;
   /**
    * Ciphertext entries held as ISO-8859-1 strings and indexed by the slot that decryptString
    * computes.
    */
   private static final String[] encryptedStrings;
   /**
    * Plaintext for each slot, filled lazily; a null entry means that slot has not been decrypted
    * yet.
    */
   private static final String[] decryptedStrings;
   /**
    * Maps a thread id to an Object[3] holding a Cipher, a SecretKeyFactory and an IvParameterSpec.
    */
   private static final Map cipherCache;
   /**
    * Factor applied to the super hash in hashCode, assembled big-endian from a decrypted block.
    */
   private static final long hashMultiplier;

   static {
      try {
         KEY_SEED = 72102857599610L;
         cipherCache = new HashMap<>(13);
         long key = KEY_SEED ^ 0x39e053b83b9eL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         // Each byte is shifted to the top and then down by 56, so for b = 1 a left shift of 8 and
         // an unsigned right shift of 56 yield bits 48 to 55 of key.
         for (int b = 1; b < 8; b++) {
            keyBytes[b] = (byte) (int) (key << b * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Splits the packed table into segments; each later segment's length is the character before it.
         String[] strings = new String[2];
         int count = 0;
         String packed = "";
         int length = "".length();
         char segment = '\u0010';
         // Starting at -1 makes the first increment land on 0, and on later passes the increment
         // steps over the length character.
         int offset = -1;
         while (true) {
            offset++;
            // ISO-8859-1 maps each char to exactly one byte, so the ciphertext survives the round
            // trip from String to byte[]; intern shares equal results.
            String value = decodeUtf8(cipher.doFinal(packed.substring(offset, offset + segment).getBytes("ISO-8859-1"))).intern();
            strings[count++] = value;
            // The loop stops once the next segment would start at or past the end of the packed
            // data.
            if ((offset += segment) >= length) {
               break;
            }
            segment = packed.charAt(offset);
         }
         encryptedStrings = strings;
         // Sized like encryptedStrings so that a slot index is valid in both arrays.
         decryptedStrings = new String[2];
         Cipher blockCipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory blockKeyFactory = SecretKeyFactory.getInstance("DES");
         byte[] blockKeyBytes = new byte[8];
         blockKeyBytes[0] = (byte) (int) (key >>> 56);
         for (int b = 1; b < 8; b++) {
            blockKeyBytes[b] = (byte) (int) (key << b * 8 >>> 56);
         }
         blockCipher.init(2, blockKeyFactory.generateSecret(new DESKeySpec(blockKeyBytes)), new IvParameterSpec(new byte[8]));
         byte[] block = blockCipher.doFinal(new byte[]{});
         // Masking with 0xff stops sign extension, so byte -1 contributes 255 and not a run of one
         // bits.
         hashMultiplier = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40 | (block[3] & 0xffL) << 32
               | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16 | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
      } catch (Throwable thrown) {
         // rethrow lets checked exceptions leave the initializer unwrapped and undeclared.
         throw rethrow(thrown);
      }
   }

   /**
    * Every copy method funnels into this factory, which converts children via
    * ComponentLike.asComponents filtered by IS_NOT_EMPTY and rejects a null style or keybind.
    */
   public static it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent create(@NotNull final List<? extends ComponentLike> children, @NotNull final Style style, @NotNull final String keybind) {
      // Both requireNonNull messages are evaluated on every call, before the null checks run,
      // though each decrypts only once and is then served from its call site.
      long key = KEY_SEED ^ 0x13d37d8d7438L;
      return new KeybindComponent(ComponentLike.asComponents(children, IS_NOT_EMPTY), Objects.requireNonNull(style, decryptViaFirstSite(19634, 0xb0d63f55cfa524cL ^ key)), Objects.requireNonNull(keybind, decryptViaSecondSite(9205, 0x7910d5b5e34cbd0aL ^ key)));
   }

   KeybindComponent(@NotNull final List<Component> children, @NotNull final Style style, @NotNull final String keybind) {
      super(children, style);
      this.keybind = keybind;
   }

   @Override
   @NotNull
   public String keybind() {
      return this.keybind;
   }

   @Override
   @NotNull
   public it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent keybind(@NotNull final String keybind) {
      // When StyleRegistry.markers() is non-null, the receiver comes back unchanged and the
      // keybind is not replaced.
      if (StyleRegistry.markers() != null) {
         return this;
      }
      // An equal keybind returns the same instance and skips an allocation.
      return Objects.equals(this.keybind, keybind) ? this : create(this.children, this.style, keybind);
   }

   @Override
   @NotNull
   public it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent children(@NotNull final List<? extends ComponentLike> children) {
      // Always rebuilds, even for identical children, because create filters and wraps the list
      // again.
      return create(children, this.style, this.keybind);
   }

   @Override
   @NotNull
   public it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent style(@NotNull final Style style) {
      return create(this.children, style, this.keybind);
   }

   @Override
   public boolean equals(@Nullable final Object other) {
      Marker[] markers = StyleRegistry.markers();
      // With markers present the identity, type and super checks are skipped.
      if (markers == null) {
         if (this == other) {
            return true;
         }
         if (!(other instanceof it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent)) {
            return false;
         }
         if (!super.equals(other)) {
            return false;
         }
      }
      it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent that = (it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent) other;
      // Compares through the interface accessor, so any implementation with the same keybind
      // matches once the earlier checks pass.
      return Objects.equals(this.keybind, that.keybind());
   }

   @Override
   public int hashCode() {
      int result = super.hashCode();
      // The long multiplier is cut to its low 32 bits before multiplying, and int overflow wraps.
      return (int) hashMultiplier * result + this.keybind.hashCode();
   }

   @Override
   public String toString() {
      return Internals.toString(this);
   }

   @Override
   @NotNull
   public it.jalvedex.lpx.lib.kyori.adventure.text.KeybindComponent.Builder toBuilder() {
      // The builder starts from this component's keybind, children and style.
      return new KeybindBuilder(this);
   }

   /**
    * Decodes sequences of one to three bytes by hand, and count tracks the output length because
    * multi-byte sequences yield fewer chars than bytes.
    */
   private static String decodeUtf8(byte[] bytes) {
      int count = 0;
      int length;
      char[] chars = new char[length = bytes.length];
      for (int index = 0; index < length; index++) {
         int value;
         // Values 128 to 191, which are continuation bytes seen alone, also land here and are
         // copied as single chars.
         if ((value = 0xff & bytes[index]) < 192) {
            chars[count++] = (char) value;
         } else if (value < 224) {
            // For the bytes 0xC3 0xA9, (0x03 << 6) | 0x29 gives 0xE9.
            char high = (char) ((char) (value & 0x1f) << 6);
            index++;
            char combined = (char) (high | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         } else if (index < length - 2) {
            char high = (char) ((char) (value & 0xf) << 12);
            index++;
            char middle = (char) (high | (char) (bytes[index] & 0x3f) << 6);
            index++;
            char combined = (char) (middle | (char) (bytes[index] & 0x3f));
            chars[count++] = combined;
         }
      }
      return new String(chars, 0, count);
   }

   // Decrypts a table entry once; cipher objects are cached per thread.
   private static String decryptString(int index, long key) {
      try {
         // Mixes the index with the low 15 bits of the key and a constant, and a slot outside the
         // table makes the array access throw, which rethrow passes on.
         int slot = index ^ (int) (key & 0x7fffL) ^ 0xbd;
         if (decryptedStrings[slot] == null) {
            Object[] cached;
            try {
               // Keyed by thread id so that stateful Cipher instances are not shared between
               // threads.
               Long threadId = Thread.currentThread().getId();
               cached = (Object[]) cipherCache.get(threadId);
               if (cached == null) {
                  cached = new Object[3];
                  cached[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  cached[1] = SecretKeyFactory.getInstance("DES");
                  cached[2] = new IvParameterSpec(new byte[8]);
                  cipherCache.put(threadId, cached);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int b = 1; b < 8; b++) {
               keyBytes[b] = (byte) (int) (key << b * 8 >>> 56);
            }
            // The key is rebuilt on each miss because it depends on this call's key argument.
            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
            ((Cipher) cached[0]).init(2, secretKey, (IvParameterSpec) cached[2]);
            byte[] encrypted = encryptedStrings[slot].getBytes("ISO-8859-1");
            decryptedStrings[slot] = decodeUtf8(((Cipher) cached[0]).doFinal(encrypted));
         }
         return decryptedStrings[slot];
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Decrypts the entry named by arguments[0] and arguments[1], then retargets the site to a
    * constant that ignores its (int, long) arguments, so later calls skip decryption.
    */
   private static Object bootstrapConstant(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
      String value = decryptString(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, int.class, long.class));
      return value;
   }

   /**
    * The first target collects the call's arguments into an Object[] and forwards them, with
    * lookup, site and name bound, to the constant bootstrap; explicitCastArguments adapts the
    * Object return to the site type.
    */
   private static CallSite bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(constantBootstrapHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
               .append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * The unchecked cast to T lets any Throwable propagate unwrapped, and the return type only lets
    * callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 on first use and then invokes the site's current target; a stored linkage error
    * is thrown again on every call.
    */
   private static String decryptViaFirstSite(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types (int, long) to String to match the site type
         // exactly, which is why the result is cast.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * The bootstrap handle is cached in cell 1, and failure turns reflective errors into a
    * LinkageError that can be stored.
    */
   private static MethodHandle callSiteBootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(KeybindComponent.class, "", callSiteBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType callSiteBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The (int, long) to String type is shared by both call sites and checked in site().
    */
   private static MethodType decryptStringType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as decryptViaFirstSite but on cell 2, so the second message gets its own call site and
    * constant.
    */
   private static String decryptViaSecondSite(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(callSiteBootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 3 holds the handle that bootstrapCallSite binds as each site's first target.
    */
   private static MethodHandle constantBootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, MethodHandles.lookup().findStatic(KeybindComponent.class, "", constantBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinker.keep(3, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   /**
    * Matches the parameter list of bootstrapConstant.
    */
   private static MethodType constantBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static final class CallSiteLinker {
      /**
       * Cell 0 holds the first site, 1 the call-site bootstrap, 2 the second site and 3 the
       * constant bootstrap.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first result when threads race, and every caller returns what
         // the cell holds, so all see the same handle or error.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * Replays a stored linkage error on each access instead of retrying the link.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Requires a CallSite whose target type equals arguments[2]; Errors pass through and other
       * throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap whose first of at least two parameters is Lookup, then passes its
       * result through identity on the class in arguments[2], which casts it.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is; otherwise access, method and field failures map
       * to their Error forms, anything else maps to IncompatibleClassChangeError, and the cause is
       * attached.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if (thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if (thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked rethrow as the outer one, used by the site invokers.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

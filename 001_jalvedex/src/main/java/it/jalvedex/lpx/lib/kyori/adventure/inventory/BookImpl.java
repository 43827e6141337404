/*
 * Holds an immutable book value (a title, an author and a list of pages of text components) with
 * copy-on-change setters, value equality and a mutable builder that produces it. The two
 * multipliers in hashCode are not literals: each comes through a lazily linked call site whose
 * first call decrypts an int from a table that the static initializer fills, then rebinds the site
 * to return that int directly. Linkage keeps each linked handle, or the linkage error it raised,
 * in one of four atomic cells, so a failure is stored and rethrown on every later use instead of
 * retried. Decoded ints and per-thread cipher objects are cached in static fields.
 */
package it.jalvedex.lpx.lib.kyori.adventure.inventory;

import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.event.PacketListenerCommon;
import it.jalvedex.lpx.lib.io.github.retrooper.packetevents.wrapper.PacketWrapper;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.text.Component;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;

final class BookImpl implements Book {
   private final Component title;
   private final Component author;
   private final List<Component> pages;
   /**
    * Each method XORs this with its own fixed number to get a key, and decodeInt XORs that key
    * with an index to choose a table slot.
    */
   private static final long seed;
   /**
    * Filled once by the static initializer, one 64-bit value per decrypted block, and read by slot
    * in decodeInt.
    */
   private static final long[] encodedValues;
   /**
    * A slot stays null until decodeInt first decrypts it, after which the stored Integer is
    * returned without decrypting again.
    */
   private static final Integer[] decodedValues;
   /**
    * Keyed by thread id, so each thread reuses its own Cipher, which holds per-init state, rather
    * than sharing one.
    */
   private static final Map<Long, Object[]> cipherCache;

   // Decrypts the encoded constant table with a DES key derived from the seed.
   static {
      try {
         seed = 125928974500473L;
         cipherCache = new HashMap<>(13);
         long keySeed = seed ^ 0x5ce1429eea43L;
         Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         // Together with the loop below, this lays keySeed out big-endian: byte i is bits (56 -
         // 8i) to (63 - 8i). For example, 0x0102030405060708 would give the bytes 01 through 08.
         keyBytes[0] = (byte) (int) (keySeed >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (keySeed << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE, so the blocks below are decrypted, not encrypted.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         long[] values = new long[2];
         int index = 0;
         String encoded = "";
         int length = "".length();
         int offset = 0;
         do {
            int start = offset;
            offset += 8;
            // ISO-8859-1 maps each char to exactly one byte, so an 8-char slice gives one 8-byte
            // DES block.
            byte[] block = encoded.substring(start, offset).getBytes("ISO-8859-1");
            int slot = index++;
            long packed = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                  | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                  | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
            byte[] decrypted = cipher.doFinal(new byte[]{});
            // The decrypted block is packed big-endian into the next slot, in the same byte order
            // as packed above.
            values[slot] = (decrypted[0] & 0xffL) << 56 | (decrypted[1] & 0xffL) << 48 | (decrypted[2] & 0xffL) << 40
                  | (decrypted[3] & 0xffL) << 32 | (decrypted[4] & 0xffL) << 24 | (decrypted[5] & 0xffL) << 16
                  | (decrypted[6] & 0xffL) << 8 | decrypted[7] & 0xffL;
         } while (offset < length);
         encodedValues = values;
         decodedValues = new Integer[2];
      } catch (Throwable thrown) {
         // Lets any Throwable, including the checked crypto exceptions, leave the initializer
         // without being wrapped by this code; the JVM then marks the class as failed to
         // initialize.
         throw rethrow(thrown);
      }
   }

   BookImpl(@NotNull final Component title, @NotNull final Component author, @NotNull final List<Component> pages) {
      long key = seed ^ 0x2cdcfcb7d76cL;
      int[] flags = PacketListenerCommon.br();

      try {
         this.title = Objects.requireNonNull(title, "title");
         this.author = Objects.requireNonNull(author, "author");
         // The list is wrapped, not copied, so the book sees later changes to the list it was
         // given; pages(List) and build() pass a fresh ArrayList for this reason.
         this.pages = Collections.unmodifiableList(Objects.requireNonNull(pages, "pages"));
         if (PacketWrapper.TY() == null) {
            PacketListenerCommon.UH(new int[1]);
         }

      } catch (RuntimeException e) {
         throw passThrough(e);
      }
   }

   @Override
   @NotNull
   public Component title() {
      // Components are returned as stored; each setter returns a new BookImpl and leaves this one
      // unchanged.
      return this.title;
   }

   @Override
   @NotNull
   public Book title(@NotNull final Component title) {
      return new BookImpl(Objects.requireNonNull(title, "title"), this.author, this.pages);
   }

   @Override
   @NotNull
   public Component author() {
      return this.author;
   }

   @Override
   @NotNull
   public Book author(@NotNull final Component author) {
      return new BookImpl(this.title, Objects.requireNonNull(author, "author"), this.pages);
   }

   @Override
   @NotNull
   public List<Component> pages() {
      // An unmodifiable view, so a caller's add or set throws UnsupportedOperationException.
      return this.pages;
   }

   @Override
   @NotNull
   public Book pages(@NotNull final List<Component> pages) {
      // Copying before wrapping means later changes to the caller's list do not reach the new
      // book.
      return new BookImpl(this.title, this.author, new ArrayList<>(Objects.requireNonNull(pages, "pages")));
   }

   @Override
   @NotNull
   public Stream<? extends ExaminableProperty> examinableProperties() {
      long key = seed ^ 0x3a86591d79abL;
      int[] flags = PacketListenerCommon.br();

      try {
         // Reports title, author and pages in that order, for Internals.toString and other
         // examination.
         Stream<? extends ExaminableProperty> properties = Stream.of(ExaminableProperty.of("title", this.title), ExaminableProperty.of("author", this.author), ExaminableProperty.of("pages", this.pages));
         if (flags == null) {
            PacketWrapper.JJ(new String[1]);
         }

         return properties;
      } catch (RuntimeException e) {
         throw passThrough(e);
      }
   }

   @Override
   public boolean equals(final Object other) {
      long key = seed ^ 0x55d1523331adL;
      int[] flags = PacketListenerCommon.br();

      try {
         Object target = this;
         if (flags != null) {
            // An identity match returns early, and a non-BookImpl is unequal before any field is
            // compared.
            if (this == other) {
               return true;
            }

            target = other;
            if (!(target instanceof BookImpl)) {
               return false;
            }
         }

         BookImpl that = (BookImpl) target;
         boolean equal = this.title.equals(that.title);
         if (flags == null) {
            return equal;
         }

         // Fields are compared title, author, pages, and the method returns at the first mismatch.
         if (!equal) {
            return false;
         }

         equal = this.author.equals(that.author);
         if (!equal) {
            return false;
         }

         equal = this.pages.equals(that.pages);
         return equal;
      } catch (RuntimeException e) {
         throw passThrough(e);
      }
   }

   @Override
   public int hashCode() {
      long key = seed ^ 0x530bc9eaeadL;
      // Combines the fields as m0 * title + author, then m1 * that + pages, where m0 and m1 come
      // from the two call sites. Int overflow wraps silently, and equal books hash alike because
      // the multipliers are fixed once resolved.
      int hash = this.title.hashCode();
      hash = dynamicInt0(6869, 0x2ead0bc55c97f029L ^ key) * hash + this.author.hashCode();
      hash = dynamicInt1(22718, 0x2ac7fa2a4e3c3243L ^ key) * hash + this.pages.hashCode();
      return hash;
   }

   @Override
   public String toString() {
      return Internals.toString(this);
   }

   /**
    * Returns the exception unchanged, so each catch block rethrows exactly what it caught.
    */
   private static RuntimeException passThrough(RuntimeException e) {
      return e;
   }

   // Decrypts and caches the int constant selected by index and key.
   private static int decodeInt(int index, long key) {
      // The XOR result must fall in 0 to 1, the length of both arrays, or the array reads throw.
      // For example, a result of 1 reads and fills slot 1.
      int slot = index ^ (int) (key & 32767L) ^ 1576;
      if (decodedValues[slot] == null) {
         byte[] keyBytes = new byte[0];
         long encoded = encodedValues[slot];
         byte[] input = new byte[0];
         Long threadId = Thread.currentThread().getId();
         Object[] cached = cipherCache.get(threadId);
         byte[] output;

         try {
            if (cached == null) {
               cached = new Object[]{Cipher.getInstance("DES/CBC/NoPadding"), SecretKeyFactory.getInstance("DES"), new IvParameterSpec(new byte[8])};
               cipherCache.put(threadId, cached);
            }

            DESKeySpec spec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory) cached[1]).generateSecret(spec);
            Cipher cipher = (Cipher) cached[0];
            // The cipher is re-initialized with this call's key every time, so a cached instance
            // carries nothing over from an earlier slot.
            cipher.init(2, secretKey, (IvParameterSpec) cached[2]);
            output = cipher.doFinal(input);
         } catch (Exception e) {
            throw new RuntimeException("it/jalvedex/lpx/lib/kyori/adventure/inventory/BookImpl", e);
         }

         // Only bytes 4 to 7 of the 8-byte result are used, packed big-endian into the int; bytes
         // 0 to 3 are dropped.
         decodedValues[slot] = (output[4] & 255) << 24 | (output[5] & 255) << 16 | (output[6] & 255) << 8 | output[7] & 255;
      }

      return decodedValues[slot];
   }

   // Resolves the constant once, then binds the call site to it.
   private static int resolveInt(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] arguments) {
      // arguments holds the (int, long) pair gathered by the asCollector in bootstrap.
      int value = decodeInt((Integer) arguments[0], (Long) arguments[1]);
      // After this, the site ignores its (int, long) arguments and returns value, so only the
      // first call's index and key ever decide the result.
      site.setTarget(MethodHandles.dropArguments(MethodHandles.constant(int.class, value), 0, int.class, long.class));
      return value;
   }

   private static CallSite bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);

      try {
         // The initial target is resolveInt with lookup, site and name already bound and the two
         // call arguments collected into an Object[], cast to the site's (int, long)int type, so
         // the first invocation resolves and rebinds.
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(resolverHandle().asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException("it/jalvedex/lpx/lib/kyori/adventure/inventory/BookImpl" + " : " + name + " : " + type.toString(), e);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is inferred as RuntimeException at the call site, so the compiler needs no throws clause
      // while the real Throwable propagates as-is.
      throw (T) thrown;
   }

   private static int dynamicInt0(int index, long key) {
      // Cell 0 holds this method's call site; the first caller links it, and every later call
      // reuses the stored site or its error.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs exactly (int, long)int, which intSiteType supplies when the site is
         // linked.
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to the bootstrap method, shared by both call sites.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BookImpl.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // The reflective exception is converted to a LinkageError so it can be stored in the
            // cell and rethrown by get().
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType intSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   private static int dynamicInt1(int index, long key) {
      // Uses cell 2, a call site separate from dynamicInt0, so the two multipliers are resolved
      // and bound independently.
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      try {
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle resolverHandle() {
      // Cell 3 caches the resolveInt handle that bootstrap places in each new site.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, MethodHandles.lookup().findStatic(BookImpl.class, "", resolverType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(3, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      return (MethodHandle) linked.get();
   }

   private static MethodType resolverType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class};
      return MethodType.methodType(int.class, parameters);
   }

   static final class BuilderImpl implements Builder {
      /**
       * An unset title or author builds as an empty component rather than null.
       */
      private Component title = Component.empty();
      private Component author = Component.empty();
      private final List<Component> pages = new ArrayList<>();

      @Override
      @NotNull
      public Builder title(@NotNull final Component title) {
         this.title = Objects.requireNonNull(title, "title");
         return this;
      }

      @Override
      @NotNull
      public Builder author(@NotNull final Component author) {
         this.author = Objects.requireNonNull(author, "author");
         return this;
      }

      @Override
      @NotNull
      public Builder addPage(@NotNull final Component page) {
         this.pages.add(Objects.requireNonNull(page, "page"));
         return this;
      }

      @Override
      @NotNull
      public Builder pages(@NotNull final Collection<Component> pages) {
         // Appends to the pages already added instead of replacing them.
         this.pages.addAll(Objects.requireNonNull(pages, "pages"));
         return this;
      }

      @Override
      @NotNull
      public Builder pages(@NotNull final Component @NotNull ... pages) {
         // Appends the array's pages in order, after any already added.
         Collections.addAll(this.pages, pages);
         return this;
      }

      @Override
      @NotNull
      public Book build() {
         // Copies the pages so a builder that is changed or reused afterwards does not alter books
         // it already built.
         return new BookImpl(this.title, this.author, new ArrayList<>(this.pages));
      }
   }

   // Lazily linked call sites and method handles, one cell each.
   private static final class Linkage {
      /**
       * Cells: 0 is the dynamicInt0 site, 1 is the bootstrap handle, 2 is the dynamicInt1 site,
       * and 3 is the resolver handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Stores only if the cell is still empty, then reads the cell back, so threads that race
         // to link all get the first stored result.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            // A stored error is thrown on every call, so a failed link is never retried.
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the requested MethodType, and the new site's target must match it
            // exactly. Any non-Error failure is wrapped in BootstrapMethodError, matching how the
            // JVM reports bootstrap failures.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // The bootstrap needs at least two parameters with a Lookup first. Its result is
            // passed through identity for the class in arguments[2], which checks and converts it
            // to that type.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is preferred as-is; otherwise the error type follows the exception
         // type, with IncompatibleClassChangeError as the default.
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
         // The cause is set to the original cause when there is one, or else to the reflective
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

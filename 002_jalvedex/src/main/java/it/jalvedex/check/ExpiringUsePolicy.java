package it.jalvedex.check;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.jetbrains.annotations.NotNull;
import it.jalvedex.lpx.lib.kyori.adventure.internal.Internals;
import it.jalvedex.lpx.lib.kyori.adventure.text.event.ClickCallback;
import it.jalvedex.lpx.lib.kyori.examination.ExaminableProperty;

final class ExpiringUsePolicy implements ClickCallback.Options {

  static final ClickCallback.Options DEFAULT;

  private final int uses;
  private final Duration lifetime;

  ExpiringUsePolicy(final int uses, final Duration lifetime) {
    this.uses = uses;
    this.lifetime = lifetime;
  }

  @Override
  public int uses() {
    return this.uses;
  }

  @Override
  public @NotNull Duration lifetime() {
    return this.lifetime;
  }

  @Override
  public @NotNull Stream<? extends ExaminableProperty> examinableProperties() {
    final long key = KEY ^ 0x30461b044637L;
    return Stream.of(
      ExaminableProperty.of(linkDecryptA(18600, 0x6ded1f94a4dd86bdL ^ key), this.uses),
      ExaminableProperty.of(linkDecryptB(13748, 0xf0a106090cf7ba0L ^ key), this.lifetime)
    );
  }

  @Override
  public String toString() {
    return Internals.toString(this);
  }

  private static final long KEY;
  private static final String[] ciphertext;
  private static final String[] cleartext;
  private static final Map cache;

  static {
    try {
      KEY = 15210144116315L;
      cache = new HashMap<>(13);
      final long key = KEY ^ 0x37b23635ec17L;
      final Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
      final SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
      final byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (key >>> 56);
      for (int offset = 1; offset < 8; offset ++) {
        keyBytes[offset] = (byte) (key << offset * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      final String[] decoded = new String[2];
      int count = 0;
      final String packed = "";
      final int length = ""
        .length();
      // each chunk is prefixed by its length; the first one is fixed
      char chunkLength = '\u0010';
      int index = -1;
      while (true) {
        index ++;
        decoded[count ++] = decodeUtf8(cipher.doFinal(packed.substring(index, index + chunkLength).getBytes("ISO-8859-1"))).intern();
        if ((index += chunkLength) >= length) {
          break;
        }
        chunkLength = packed.charAt(index);
      }
      ciphertext = decoded;
      cleartext = new String[2];
      DEFAULT = ClickCallback.Options.builder().build();
    } catch (final Throwable t) {
      throw rethrow(t);
    }
  }

  private static String decodeUtf8(final byte[] data) {
    final var length = data.length;
    final var buffer = new char[length];
    var charCount = 0;
    // Read the next byte.
    for (var i = 0; i < length; i ++) {
      final var bits = data[i] & 0xFF;
      if (bits < 0xC0) {
        buffer[charCount ++] = (char) bits;
      } else if (bits < 0xE0) {
        buffer[charCount ++] =
          (char) ((bits & 0x1F) << 6 | data[++ i] & 0x3F);
      } else if (i < length - 2) {
        buffer[charCount ++] =
          (char) ((bits & 0xF) << 12 | (data[++ i] & 0x3F) << 6
            | data[++ i] & 0x3F);
      }

    }
    return new String(buffer, 0, charCount);
  }

  private static String decryptString(final int code, final long key) {
    try {
      final var slot = code ^ (int) (key & 32767) ^ 9849;

      if (cleartext[slot] == null) {
        Object[] license;
        try {
          final var identifier = Thread.currentThread().getId();
          license = (Object[]) cache.get(identifier);
          if (license == null) {
            license = new Object[]{
              Cipher.getInstance("DES/CBC/PKCS5Padding"),
              SecretKeyFactory.getInstance("DES"),
              new IvParameterSpec(new byte[8])
            };
            cache.put(identifier, license);
          }
        } catch (final Exception e) {
          throw new RuntimeException("", e);
        }
        final var keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (var offset = 1; offset < 8; ++ offset) {
          keyBytes[offset] = (byte) (key << offset * 8 >>> 56);
        }
        final var keySpec = new DESKeySpec(keyBytes);
        final var secretKey = ((SecretKeyFactory) license[1]).generateSecret(keySpec);
        ((Cipher) license[0]).init(Cipher.DECRYPT_MODE, secretKey, (IvParameterSpec) license[2]);
        final var data = ciphertext[slot].getBytes("ISO-8859-1");
        cleartext[slot] = decodeUtf8(((Cipher) license[0]).doFinal(data));
      }
      return cleartext[slot];
    } catch (final Throwable t) {
      throw rethrow(t);
    }

  }

  private static Object bootstrapConstant(final Lookup lookup, final MutableCallSite callsite, final String name, final Object[] arguments) {
    final var constant = decryptString(((Integer) arguments[0]).intValue(), ((Long) arguments[1]).longValue());
    callsite.setTarget(MethodHandles.dropArguments(MethodHandles.constant(String.class, constant), 0, int.class, long.class));
    return constant;
  }

  private static CallSite bootstrap(final Lookup lookup, final String name, final MethodType type) {
    final var callsite = new MutableCallSite(type);
    try {
      final var collector = collectorHandle().asCollector(Object[].class, type.parameterCount());
      final var handle = MethodHandles.insertArguments(collector, 0, lookup, callsite, name);
      callsite.setTarget(MethodHandles.explicitCastArguments(handle, type));
    } catch (final Exception e) {
      throw new RuntimeException("" + " : " + name + " : " + type.toString(), e);
    }
    return callsite;
  }

  private static <T extends Throwable> RuntimeException rethrow(final Throwable exception) throws T {
    throw (T) exception;
  }

  private static String linkDecryptA(final int arg1, final long arg2) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(0);
    if (link == null) {
      try {
        link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (final LinkageError e) {
        link = CallSiteLinkage.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(1);
    if (link == null) {
      try {
        link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ExpiringUsePolicy.class, "", bootstrapType()), null);
      } catch (final ReflectiveOperationException e) {
        link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
      } catch (final LinkageError e) {
        link = CallSiteLinkage.keep(1, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{Lookup.class, String.class, MethodType.class});
  }

  private static MethodType decryptType() {
    return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
  }

  private static String linkDecryptB(final int arg1, final long arg2) {
    CallSiteLinkage link = CallSiteLinkage.cells.get(2);
    if (link == null) {
      try {
        link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
      } catch (final LinkageError e) {
        link = CallSiteLinkage.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) link.get()).getTarget().invokeExact(arg1, arg2);
    } catch (final Throwable t) {
      throw CallSiteLinkage.pass(t);
    }
  }

  private static MethodHandle collectorHandle() {
    CallSiteLinkage link = CallSiteLinkage.cells.get(3);
    if (link == null) {
      try {
        link = CallSiteLinkage.keep(3, MethodHandles.lookup().findStatic(ExpiringUsePolicy.class, "", constantType()), null);
      } catch (final ReflectiveOperationException e) {
        link = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(e));
      } catch (final LinkageError e) {
        link = CallSiteLinkage.keep(3, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType constantType() {
    return MethodType.methodType(Object.class, new Class<?>[]{Lookup.class, MutableCallSite.class, String.class, Object[].class});
  }

  private static final class CallSiteLinkage {

    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        final var value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)!= Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(final ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      } else {
        LinkageError value = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          value = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          value = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          value = new NoSuchFieldError(cause.getMessage());
        }
        value.initCause(cause.getCause() == null ? cause : cause.getCause());
        return value;
      }
    }

    static <T extends Throwable> RuntimeException pass(final Throwable exception) throws T {
      throw (T) exception;
    }

  }

}

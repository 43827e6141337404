/*
 * Scans a character sequence with one forward cursor, offering lookahead, single-character
 * consumption, whitespace skipping and a case-insensitive search in which the character after a
 * delimiter is never matched. Parsers chain skipWhitespace, expect and takeIf, and failures become
 * a ParseException built by makeError from the text and the current cursor. The error-message
 * texts are stored as DES-encrypted chunks read in the static initializer. Each message helper
 * links a call site once and keeps it in a LinkCell slot; the site's first call decrypts the
 * string and then rebinds itself to return that string directly. The cursor belongs to each
 * instance, while the string caches are static and shared.
 */
package it.jalvedex.check;

import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every consuming method changes pos without synchronization.
 */
final class TextScanner {
    private final CharSequence text;
    /**
     * Starts at 0; take and advance increment it with no bound check, so callers test hasMore
     * before reading.
     */
    private int pos;

    TextScanner(final CharSequence text) {
        this.text = text;
    }

    /**
     * Throws IndexOutOfBoundsException from charAt when pos equals the text length.
     */
    public char peek() {
        return text.charAt(pos);
    }

    /**
     * No bound check; call hasMore(offset) first.
     */
    public char peek(final int offset) {
        return text.charAt(pos + offset);
    }

    /**
     * Returns the character at pos, then moves pos past it.
     */
    public char take() {
        return text.charAt(pos++);
    }

    /**
     * Reports whether a character exists at the new position, so loops can be written as while
     * (advance()).
     */
    public boolean advance() {
        pos++;
        return hasMore();
    }

    public boolean hasMore() {
        return pos < text.length();
    }

    /**
     * True when pos + offset is a valid index, e.g. pos 3, offset 1, length 5 gives 4 < 5.
     */
    public boolean hasMore(final int offset) {
        return pos + offset < text.length();
    }

    /**
     * Returns the text from pos up to the first case-insensitive match of target, and moves pos
     * past the match; e.g. on "ab:c" with pos 0 and target ':', found is 2, "ab" is returned and
     * pos becomes 3.
     */
    public CharSequence takeUntil(final char target) throws ParseException {
        // Local seed that, XORed with each message constant, gives the key and slot of that
        // message's decrypted text.
        final long seed = $seed ^ 0x708706a76964L;
        final char needle = Character.toLowerCase(target);
        int found = -1;
        // The search index moves independently, so pos stays unchanged until a match is found.
        for (int idx = pos; idx < text.length(); idx++) {
            final char current = text.charAt(idx);
            // The character is compared with the low 32 bits of $delimiter; a delimiter at index i
            // makes index i + 1 ineligible.
            if (current == (int) $delimiter) {
                // the character following the delimiter is skipped
                idx++;
                continue;
            }
            // Both sides are lowercased, so 'A' in the text matches a target of 'a' or 'A'.
            if (Character.toLowerCase(current) == needle) {
                found = idx;
                break;
            }
        }
        // With no match pos is not moved, so the error points at the start of the search.
        if (found == -1) {
            throw makeError((takeUntilMessageHead(5392, 0x5ad1dc810a25aa7fL ^ seed) + needle)
                    + takeUntilMessageTail(8399, 0xb2d2f0ad0bc1fa6L ^ seed));
        }

        final CharSequence result = text.subSequence(pos, found);
        pos = found + 1;
        return result;
    }

    /**
     * Skips whitespace, then consumes exactly the expected character or throws; it returns this so
     * calls chain, e.g. expect('(').expect(')').
     */
    public TextScanner expect(final char expected) throws ParseException {
        final long seed = $seed ^ 0x357bc2d46a1eL;
        // Whitespace skipped here stays consumed even when an error follows, so the error position
        // is the first non-whitespace character.
        skipWhitespace();
        if (!hasMore()) {
            throw makeError((expectMissingMessageHead(12519, 0x2c7aa5a8683d0cf3L ^ seed) + expected)
                    + expectMissingMessageTail(13534, 0x38ab0a530e8c08cfL ^ seed));
        }

        char current = peek();
        if (current != expected) {
            // The message shows both the expected and the actual character.
            throw makeError((expectMismatchMessageHead(14065, 0x25d358f0f2b20ae3L ^ seed) + expected)
                    + expectMismatchMessageMiddle(3787, 0x6f80a0c1d1cf32dbL ^ seed) + peek() + "'");
        }

        take();
        return this;
    }

    /**
     * Same checks as expect, but reports the outcome as a boolean instead of throwing; whitespace
     * is consumed in either case.
     */
    public boolean takeIf(final char expected) {
        skipWhitespace();
        if (!hasMore()) {
            return false;
        }

        char current = peek();
        if (current != expected) {
            return false;
        }

        // The return value of advance is ignored because only the consumption matters here.
        advance();
        return true;
    }

    public TextScanner skipWhitespace() {
        // Character.isWhitespace does not count non-breaking spaces, so they stop the skip.
        while (hasMore() && Character.isWhitespace(peek())) {
            advance();
        }
        return this;
    }

    /**
     * Builds the exception without throwing it, capturing pos at the moment of the call; callers
     * write throw makeError(...).
     */
    public ParseException makeError(final String message) {
        return new ParseException(message, text, pos);
    }

    /**
     * Base seed; each method XORs it with its own constant before passing it to the message
     * helpers.
     */
    private static final long $seed;
    /**
     * Encrypted chunks in ISO-8859-1 form, indexed by the slot that decrypt computes.
     */
    private static final String[] $decoded;
    /**
     * Decrypted strings, filled one slot at a time by decrypt on first use.
     */
    private static final String[] $decodeCache;
    /**
     * Maps a thread id to that thread's cipher, key factory and IV, because a Cipher instance
     * holds per-call state.
     */
    private static final java.util.Map $cipherByThread;
    /**
     * Character value that takeUntil compares against to make the following character ineligible.
     */
    private static final long $delimiter;

    static {
        // Any throwable escapes unchanged through rethrow, so initialization of the class fails.
        try {
            $seed = 104792284782423L;
            $cipherByThread = new HashMap<>(13);
            final long seed = $seed ^ 0x16fc73dd96e0L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // The key is the seed's bytes in big-endian order; for seed 0x0102030405060708 the key
            // bytes are 01, 02, ..., 08, since shifting left by i*8 and then right by 56 isolates
            // byte i.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // the data is made of two parts, each a run of length-prefixed chunks
            String[] decoded = new String[6];
            // Count of chunks written to decoded so far, across both parts.
            int count = 0;
            String data = "";
            int dataLength = ""
                    .length();
            char chunkLength = ' ';
            // Starts at -1 so the first offset++ lands on index 0, as the first chunk has no
            // length character before it.
            int offset = -1;
            boolean secondPart = false;
            while (true) {
                // Steps over the length character; e.g. with offset on a length character of code
                // 8, the next 8 characters form the chunk and offset then lands on the following
                // length character.
                offset++;
                String chunk = data.substring(offset, offset + chunkLength);
                // ISO-8859-1 turns each char into one byte, giving the raw ciphertext for that
                // chunk.
                decoded[count++] = decodeBytes(cipher.doFinal(chunk.getBytes("ISO-8859-1"))).intern();
                // A position still inside the data holds the next chunk's length as a character
                // code.
                if ((offset += chunkLength) < dataLength) {
                    chunkLength = data.charAt(offset);
                    continue;
                }
                // The flag lets the loop switch data once and end after the second run.
                if (secondPart) {
                    break;
                }
                // Resets the walk for the second run, with a preset first-chunk length.
                data = "";
                dataLength = ""
                        .length();
                chunkLength = '(';
                offset = -1;
                secondPart = true;
            }
            $decoded = decoded;
            // Same length as decoded, so a slot index addresses both arrays.
            $decodeCache = new String[6];

            Cipher blockCipher = Cipher.getInstance("DES/CBC/NoPadding");
            SecretKeyFactory blockKeyFactory = SecretKeyFactory.getInstance("DES");
            byte[] blockKeyBytes = new byte[8];
            blockKeyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                blockKeyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            blockCipher.init(Cipher.DECRYPT_MODE, blockKeyFactory.generateSecret(new DESKeySpec(blockKeyBytes)),
                    new IvParameterSpec(new byte[8]));
            // unused
            long spare = -3615026027511218672L;
            byte[] block = blockCipher.doFinal(new byte[] {});
            // Packs the first eight bytes big-endian into one long, e.g. bytes 01 through 08 give
            // 0x0102030405060708.
            $delimiter = (block[0] & 0xffL) << 56 | (block[1] & 0xffL) << 48 | (block[2] & 0xffL) << 40
                    | (block[3] & 0xffL) << 32 | (block[4] & 0xffL) << 24 | (block[5] & 0xffL) << 16
                    | (block[6] & 0xffL) << 8 | block[7] & 0xffL;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Turns UTF-8-style byte sequences back into chars: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9,
     * and 0xE2 0x82 0xAC gives 0x2000 | 0x80 | 0x2C = 0x20AC.
     */
    private static String decodeBytes(byte[] bytes) {
        int count = 0;
        int length = bytes.length;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            int value = 0xff & bytes[i];
            // Values below 192, including the 0x80 to 0xBF range, are copied as a single char.
            if (value < 192) {
                chars[count++] = (char) value;
            } else if (value < 224) {
                char high = (char) ((char) (value & 0x1f) << 6);
                i++;
                chars[count++] = (char) (high | (char) (bytes[i] & 0x3f));
            } else if (i < length - 2) {
                char high = (char) ((char) (value & 0xf) << 12);
                i++;
                char middle = (char) (high | (char) (bytes[i] & 0x3f) << 6);
                i++;
                chars[count++] = (char) (middle | (char) (bytes[i] & 0x3f));
            }
        }
        // count can be smaller than the byte length, so only the filled prefix of chars is used.
        return new String(chars, 0, count);
    }

    /**
     * Returns the decrypted text for an (index, seed) pair, decrypting it at most once per slot on
     * a cache hit path.
     */
    private static String decrypt(int index, long seed) {
        try {
            // The low 15 bits of seed XOR index XOR 0x959 must land in 0..5, the length of both
            // arrays.
            int arrayPos = (int) (seed & 32767) ^ index ^ 0x959;
            if ($decodeCache[arrayPos] == null) {
                Object[] state;
                try {
                    // State is looked up by thread id, so each thread creates and reuses its own
                    // cipher objects.
                    Long key = java.lang.Thread.currentThread().getId();
                    state = (Object[]) $cipherByThread.get(key);
                    if (state == null) {
                        state = new Object[] {
                                javax.crypto.Cipher.getInstance(
                                        "DES" + "/" + "CBC" + "/" + "PKCS5Padding"),
                                javax.crypto.SecretKeyFactory.getInstance("DES"),
                                new javax.crypto.spec.IvParameterSpec(new byte[8])
                        };
                        $cipherByThread.put(key, state);
                    }
                } catch (Exception e) {
                    throw new RuntimeException("", e);
                }

                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (seed >>> 56);
                for (int i = 1; i < keyBytes.length; i++) {
                    keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
                }

                javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
                // The cipher is re-initialized on each cache miss because the key depends on the
                // seed passed in.
                javax.crypto.SecretKey secretKey = ((javax.crypto.SecretKeyFactory) state[1]).generateSecret(desKeySpec);
                ((javax.crypto.Cipher) state[0]).init(javax.crypto.Cipher.DECRYPT_MODE, secretKey,
                        (javax.crypto.spec.IvParameterSpec) state[2]);

                // Reads the ciphertext for this slot back into bytes one-to-one through
                // ISO-8859-1.
                byte[] data = $decoded[arrayPos].getBytes("ISO-8859-1");
                $decodeCache[arrayPos] = decodeBytes(((javax.crypto.Cipher) state[0]).doFinal(data));
            }
            return $decodeCache[arrayPos];
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * First-call target for a call site: it decrypts using the collected (index, seed) arguments
     * and returns that string.
     */
    private static java.lang.Object resolve(java.lang.invoke.MethodHandles.Lookup lookup,
            java.lang.invoke.MutableCallSite callSite, java.lang.String methodName, java.lang.Object[] data) {
        String value = decrypt(((java.lang.Integer) data[0]).intValue(), ((java.lang.Long) data[1]).longValue());
        // Rebinds the site to a constant that ignores its int and long arguments, so later calls
        // skip decrypt entirely.
        callSite.setTarget(java.lang.invoke.MethodHandles.dropArguments(java.lang.invoke.MethodHandles.constant(
                java.lang.String.class, value), 0, int.class, long.class));
        return value;
    }

    /**
     * Creates a mutable call site whose first target routes through the handle of resolveType's
     * shape.
     */
    private static java.lang.invoke.CallSite bootstrap(java.lang.invoke.MethodHandles.Lookup lookup,
            java.lang.String methodName,
            java.lang.invoke.MethodType type) {
        java.lang.invoke.MutableCallSite callSite = new java.lang.invoke.MutableCallSite(type);
        try {
            // Collects the call's arguments into an Object[], prepends lookup, site and name, and
            // casts to the requested type.
            callSite.setTarget(java.lang.invoke.MethodHandles.explicitCastArguments(java.lang.invoke.MethodHandles
                    .insertArguments(resolveHandle()
                            .asCollector(java.lang.Object[].class, type.parameterCount()), 0, lookup, callSite,
                            methodName),
                    type));
        } catch (Exception e) {
            // Wraps the failure with the requested name and type in the message.
            throw new RuntimeException(("" + " : " + methodName) + " : " + type.toString(), e);
        }

        return callSite;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable error) throws T {
        throw (T) error;
    }

    /**
     * Write-once holder of a linked value or of the LinkageError that linking it produced.
     */
    private static final class LinkCell {
        /**
         * Slots 1 and 7 hold method handles; slots 0 and 2 to 6 hold call sites of the message
         * helpers.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<LinkCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(
                8);

        final Object value;
        final LinkageError error;

        LinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored cell survives a race, and every caller gets the stored cell rather
         * than its own.
         */
        static LinkCell keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkCell(value, error));
            return cells.get(slot);
        }

        /**
         * A cached link failure is rethrown on every later use instead of linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Runs a bootstrap and checks that it produced a CallSite whose target type equals
         * arguments[2]; Errors pass through, and other throwables become BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!
                (result instanceof java.lang.invoke.CallSite))
                {
                    throw new ClassCastException();
                }

                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and has at least two parameters,
         * then casts its result to the class in arguments[2].
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (
                        bootstrap.type().parameterCount() < 2
                                || bootstrap.type()
                                        .parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                {
                    throw new BootstrapMethodError();
                }

                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError; later instanceof checks override
         * the default IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }

            // Prefers the underlying cause, and falls back to the exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrow, for use inside this nested class.
         */
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable error) throws T {
            throw (T) error;
        }
    }

    /**
     * Links slot 0 on first use, caching either its call site or its link error.
     */
    private static String takeUntilMessageHead(int index, long seed) {
        LinkCell site = LinkCell.cells.get(0);
        if (site == null) {
            try {
                site = LinkCell.keep(0, LinkCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()),
                        null);
            } catch (LinkageError error) {
                site = LinkCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String type, which LinkCell.site checked
            // against decryptType.
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Looks up once, in slot 1, a static handle of bootstrapType's shape, caching any lookup
     * failure as a LinkageError.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        LinkCell handle = LinkCell.cells.get(1);
        if (handle == null) {
            try {
                handle = LinkCell.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(TextScanner.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                handle = LinkCell.keep(1, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                handle = LinkCell.keep(1, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle) handle.get();
    }

    /**
     * Matches bootstrap's parameters: Lookup, String and MethodType, returning CallSite.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
                new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class,
                        java.lang.invoke.MethodType.class });
    }

    /**
     * The (int, long) to String type shared by every message call site.
     */
    private static java.lang.invoke.MethodType decryptType() {
        return java.lang.invoke.MethodType.methodType(java.lang.String.class,
                new java.lang.Class[] { int.class, long.class });
    }

    /**
     * Same link-once pattern as takeUntilMessageHead, using slot 2.
     */
    private static String takeUntilMessageTail(int index, long seed) {
        LinkCell site = LinkCell.cells.get(2);
        if (site == null) {
            try {
                site = LinkCell.keep(2, LinkCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()),
                        null);
            } catch (LinkageError error) {
                site = LinkCell.keep(2, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Same link-once pattern, using slot 3.
     */
    private static String expectMissingMessageHead(int index, long seed) {
        LinkCell site = LinkCell.cells.get(3);
        if (site == null) {
            try {
                site = LinkCell.keep(3, LinkCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()),
                        null);
            } catch (LinkageError error) {
                site = LinkCell.keep(3, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Same link-once pattern, using slot 4.
     */
    private static String expectMissingMessageTail(int index, long seed) {
        LinkCell site = LinkCell.cells.get(4);
        if (site == null) {
            try {
                site = LinkCell.keep(4, LinkCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()),
                        null);
            } catch (LinkageError error) {
                site = LinkCell.keep(4, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Same link-once pattern, using slot 5.
     */
    private static String expectMismatchMessageHead(int index, long seed) {
        LinkCell site = LinkCell.cells.get(5);
        if (site == null) {
            try {
                site = LinkCell.keep(5, LinkCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()),
                        null);
            } catch (LinkageError error) {
                site = LinkCell.keep(5, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Same link-once pattern, using slot 6.
     */
    private static String expectMismatchMessageMiddle(int index, long seed) {
        LinkCell site = LinkCell.cells.get(6);
        if (site == null) {
            try {
                site = LinkCell.keep(6, LinkCell.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "",
                        decryptType()),
                        null);
            } catch (LinkageError error) {
                site = LinkCell.keep(6, null, error);
            }
        }

        try {
            return (String) ((java.lang.invoke.CallSite) site.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw LinkCell.pass(t);
        }
    }

    /**
     * Looks up once, in slot 7, a static handle of resolveType's shape for bootstrap to adapt.
     */
    private static java.lang.invoke.MethodHandle resolveHandle() {
        LinkCell handle = LinkCell.cells.get(7);
        if (handle == null) {
            try {
                handle = LinkCell.keep(7, java.lang.invoke.MethodHandles.lookup().findStatic(TextScanner.class,
                        "", resolveType()), null);
            } catch (ReflectiveOperationException error) {
                handle = LinkCell.keep(7, null, LinkCell.failure(error));
            } catch (LinkageError error) {
                handle = LinkCell.keep(7, null, error);
            }
        }

        return (java.lang.invoke.MethodHandle) handle.get();
    }

    /**
     * Matches resolve's parameters: Lookup, MutableCallSite, String and Object[], returning
     * Object.
     */
    private static java.lang.invoke.MethodType resolveType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class,
                new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class,
                        java.lang.invoke.MutableCallSite.class, java.lang.String.class, java.lang.Object[].class });
    }
}

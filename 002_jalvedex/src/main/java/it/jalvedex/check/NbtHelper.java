/*
 * Measures and searches NBT tag trees and tidies up Netty channels and buffers, with some limits
 * and messages resolved at run time from encrypted tables. compoundSize and tagSize call each
 * other, adding key bytes and payload bytes; depth rises by one on entering a nested compound or
 * list and is checked against a linked limit. itemNbtSize starts that walk at depth 0.
 * compoundContainsString and tagContainsString recurse the same way to find a substring in string
 * tags. Each keyed method XORs its long argument with the static mask and passes derived keys to
 * its callees; the link helpers build call sites once per cell, and each site decrypts its value
 * on first use and then returns it as a constant.
 */
package it.jalvedex.check;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Static-only helper; each public entry point reads its arguments from an Object[] by fixed
 * position, so callers must match the order and types cast in each method.
 */
public class NbtHelper {
   /**
    * XORed with each long key a keyed method receives; the result feeds the sign checks that gate
    * branches and the keys handed to callees.
    */
   private static final long mask;
   /**
    * Cipher text per slot, filled by the static block and read by decryptString with the same
    * index as decryptedNames.
    */
   private static final String[] encryptedNames;
   /**
    * Plaintext cache parallel to encryptedNames; a null slot has not been decrypted yet.
    */
   private static final String[] decryptedNames;
   /**
    * Maps a thread ID to a {Cipher, SecretKeyFactory, IvParameterSpec} triple, so each thread
    * reuses its own padded DES objects.
    */
   private static final Map threadCiphers;
   private static final long[] keys;
   /**
    * Decrypted int cache indexed like keys; null means not computed yet.
    */
   private static final Integer[] cachedInts;
   /**
    * Same role as threadCiphers, for the no-padding cipher used by decryptInt.
    */
   private static final Map threadNoPadCiphers;

   private NbtHelper() {
   }

   /**
    * Sums a compound's key lengths in UTF-8 bytes plus the tagSize of each value; params are {key,
    * compound, depth}. Example with reporters null and a non-negative working value: "ab" to a
    * ByteTag and "c" to an IntTag give 2 + 1 + 1 + 4 = 8. Type bytes and length prefixes are not
    * counted.
    */
   public static int compoundSize(Object[] params) {
      long mask = (Long)params[0] ^ NbtHelper.mask;
      CompoundTag compound = (CompoundTag)params[1];
      int depth = (Integer)params[2];
      // Handed to tagSize, which XORs it with the mask again, so it must come from the working
      // value and not the raw parameter.
      long tagKey = mask ^ 0x61362ef0d64dL;
      // When non-null, the loop stops after the first entry and returns that partial sum.
      ErrorReporter[] reporters = MathUtil.getReporters();

      try {
         // A null compound, such as an item without NBT, sizes to 0.
         if (compound == null) {
            return 0;
         }
      } catch (RuntimeException e) {
         throw NbtHelper.unwrap(e);
      }

      int size = 0;
      for (Map.Entry<String, Tag> entry : compound.getTags().entrySet()) {
         // A two-byte character such as "é" adds 2 here, not 1.
         size += entry.getKey().getBytes(StandardCharsets.UTF_8).length;
         if (mask >= 0L) {
            Tag e = entry.getValue();
            Object[] txtObj = new Object[]{e, depth, tagKey};
            // Depth is passed unchanged; tagSize adds a level only when it enters a compound or
            // list.
            int total = size + tagSize(txtObj);
            if (reporters != null) {
               return total;
            }

            size = total;
         }

         if (reporters != null) {
            break;
         }
      }

      return size;
   }

   // Payload size of a tag in bytes; nesting at or beyond the linked depth limit is rejected.
   public static int tagSize(Object[] params) {
      // Params are {tag, depth, key}, a different order from compoundSize.
      Tag tag = (Tag)params[0];
      int depth = (Integer)params[1];
      long mask = (Long)params[2] ^ NbtHelper.mask;
      long compoundKey = mask ^ 0x61362ef0d64dL;
      long listKey = mask ^ 0x4148e4165773L;
      ErrorReporter[] reporters = MathUtil.getReporters();
      int type;
      // With reporters set, type is seeded from depth and every block below is skipped, so the
      // method returns the depth at the final reporters check.
      if (reporters != null) {
         type = depth;
      } else {
         // The limit comes from linked cell 0; reaching it, not only passing it, makes the whole
         // walk fail.
         if (depth >= linkInt0(26554, 0xaa6f3949aafef14L ^ mask)) {
            throw new RuntimeException(linkString1(20045, 0x783515c0282d5a7fL ^ mask));
         }

         // Each later block tests one tag class, returns its size on a match and otherwise reuses
         // type for the next instanceof test, so block order is check order.
         type = tag instanceof CompoundTag ? 1 : 0;
      }

      if (mask >= 0L && reporters == null) {
         if (type != 0) {
            return compoundSize(new Object[]{compoundKey, (CompoundTag)tag, depth + 1});
         }

         type = tag instanceof ListTag ? 1 : 0;
      }

      if (mask > 0L && reporters == null) {
         if (type != 0) {
            int size = 0;
            // Elements are sized at depth + 1; a list holding StringTags "hi" and "abc" gives 2 +
            // 3 = 5, and an empty list gives 0.
            elements:
            for (Object element : ((ListTag)tag).getTags()) {
               do {
                  Tag e = (Tag)element;
                  if (mask >= 0L) {
                     int total = size + tagSize(new Object[]{e, depth + 1, listKey});
                     if (reporters != null) {
                        return total;
                     }

                     size = total;
                  }

                  if (reporters == null) {
                     continue elements;
                  }

                  element = new String[3];
               } while (mask < 0L);

               ErrorReporter.report((String[])element);
               break;
            }

            return size;
         }

         type = tag instanceof ByteTag ? 1 : 0;
      }

      if (mask > 0L && reporters == null) {
         if (type != 0) {
            // Fixed payload widths: byte 1, short 2, float and int 4.
            return 1;
         }

         type = tag instanceof ByteArrayTag ? 1 : 0;
      }

      if (mask >= 0L && reporters == null) {
         if (type != 0) {
            // Arrays cost element count times element width; an IntArrayTag of 3 values gives 12.
            return ((ByteArrayTag)tag).getValue().length;
         }

         type = tag instanceof DoubleTag ? 1 : 0;
      }

      if (mask >= 0L && reporters == null) {
         if (type != 0) {
            // Double width comes from linked cell 4 rather than a literal.
            return linkInt2(14966, 0x74b1e129228c32daL ^ mask);
         }

         type = tag instanceof FloatTag ? 1 : 0;
      }

      if (mask > 0L && reporters == null) {
         if (type != 0) {
            return 4;
         }

         type = tag instanceof IntTag ? 1 : 0;
      }

      if (mask >= 0L && reporters == null) {
         if (type != 0) {
            return 4;
         }

         type = tag instanceof IntArrayTag ? 1 : 0;
      }

      if (mask > 0L && reporters == null) {
         if (type != 0) {
            return ((IntArrayTag)tag).getValue().length * 4;
         }

         type = tag instanceof LongTag ? 1 : 0;
      }

      if (mask >= 0L && reporters == null) {
         if (type != 0) {
            // Long width uses cell 5; the LongArrayTag case passes the same id and key through
            // cell 6, which selects the same decrypted slot, so each element costs one LongTag.
            return linkInt3(3135, 0x23f57976412d8492L ^ mask);
         }

         type = tag instanceof LongArrayTag ? 1 : 0;
      }

      if (mask > 0L && reporters == null) {
         if (type != 0) {
            return ((LongArrayTag)tag).getValue().length * linkInt4(3135, 0x23f57976412d8492L ^ mask);
         }

         type = tag instanceof ShortTag ? 1 : 0;
      }

      if (mask >= 0L && reporters == null) {
         if (type != 0) {
            return 2;
         }

         type = tag instanceof StringTag ? 1 : 0;
      }

      if (reporters != null) {
         return type;
      }

      if (type != 0) {
         // The value's UTF-8 byte length, so "hé" gives 3.
         return ((StringTag)tag).getValue().getBytes(StandardCharsets.UTF_8).length;
      }

      // Any other tag class fails with its simple name appended to a linked message, so a new tag
      // type must get a block above first.
      throw new RuntimeException(linkString5(27893, 0x7c3f17b6a3d178c6L ^ mask) + tag.getClass().getSimpleName());
   }

   /**
    * Sizes an item's NBT from depth 0; params are {item, key}. The item must be non-null, while a
    * null NBT yields 0.
    */
   public static int itemNbtSize(Object[] params) {
      ItemStackData item = (ItemStackData)params[0];
      long mask = (Long)params[1] ^ NbtHelper.mask;
      long compoundKey = mask ^ 0x3b324423fc59L;
      CompoundTag nbt = item.getNBT();
      return compoundSize(new Object[]{compoundKey, nbt, 0});
   }

   /**
    * Params are {key, compound, text}; returns true at the first value whose subtree holds a
    * string tag containing text, and false for an empty compound. There is no null check, so
    * compound must be non-null.
    */
   public static boolean compoundContainsString(Object[] params) {
      long mask = (Long)params[0] ^ NbtHelper.mask;
      CompoundTag compound = (CompoundTag)params[1];
      String text = (String)params[2];
      long tagKey = mask ^ 0x6048bc99798L;
      ErrorReporter[] reporters = MathUtil.getReporters();
      // Only values are searched; keys are never compared with text.
      Iterator iterator = compound.getTags().values().iterator();
      boolean contains;

      while (true) {
         if (iterator.hasNext()) {
            Tag e = (Tag)iterator.next();
            contains = tagContainsString(new Object[]{tagKey, e, text});
            // A non-positive working value or set reporters ends the loop after the first child
            // with that child's answer.
            if (mask <= 0L || reporters != null) {
               break;
            }

            if (reporters != null) {
               return contains;
            }

            // Stops at the first hit; later children are not visited.
            if (contains) {
               return true;
            }

            if (reporters == null) {
               continue;
            }
         }

         // Reached when every child has been checked without a hit.
         contains = false;
         break;
      }

      // With a current ErrorReporter and a positive working value, the reporters held by MathUtil
      // are replaced by a new two-slot array.
      if (mask > 0L && ErrorReporter.current() != null) {
         MathUtil.setReporters(new ErrorReporter[2]);
      }

      return contains;
   }

   /**
    * Params are {key, tag, text}. A StringTag matches when its value contains text, compounds and
    * lists recurse, and other tag types give false; an empty text matches any string tag. Example:
    * a list holding "hello" and "x" searched for "ell" returns true at its first element.
    */
   public static boolean tagContainsString(Object[] params) {
      long mask = (Long)params[0] ^ NbtHelper.mask;
      Tag tag = (Tag)params[1];
      String text = (String)params[2];
      // childKey goes to recursive calls on list items, compoundKey to compoundContainsString;
      // each receiver XORs it with the mask again.
      long childKey = mask ^ 0x4148e4165773L;
      long compoundKey = mask ^ 0x6048bc99798L;
      ErrorReporter[] reporters = MathUtil.getReporters();
      boolean type = tag instanceof StringTag;
      if (reporters == null) {
         if (type) {
            return ((StringTag)tag).getValue().contains(text);
         }

         type = tag instanceof CompoundTag;
      }

      if (mask > 0L && reporters == null) {
         if (type) {
            return compoundContainsString(new Object[]{compoundKey, (CompoundTag)tag, text});
         }

         type = tag instanceof ListTag;
      }

      // With reporters set, only the StringTag test ran, so this returns whether the tag is a
      // StringTag.
      if (reporters != null) {
         return type;
      }

      if (type) {
         // No depth is tracked here, so unlike tagSize this search has no nesting limit.
         for (Tag item : (List<Tag>)((ListTag)tag).getTags()) {
            type = tagContainsString(new Object[]{childKey, item, text});
            ErrorReporter[] current = reporters;
            if (mask > 0L) {
               if (current != null) {
                  return type;
               }

               current = reporters;
            }

            if (current != null) {
               return type;
            }

            if (type) {
               return true;
            }

            if (reporters != null) {
               break;
            }
         }
      }

      // No element matched, or the tag was neither string, compound nor list.
      type = false;
      return type;
   }

   /**
    * Closes the context's channel, then flushes it; params are {context}.
    */
   public static void closeContextChannel(Object[] params) {
      ChannelHandlerContext context = (ChannelHandlerContext)params[0];
      context.channel().close();
      context.channel().flush();
   }

   /**
    * Same as closeContextChannel, with the Channel itself as params[0].
    */
   public static void closeChannel(Object[] params) {
      Channel channel = (Channel)params[0];
      channel.close();
      channel.flush();
   }

   /**
    * Moves the reader index up to the writer index, so readableBytes becomes 0; the reference
    * count is left unchanged.
    */
   public static void drainBytes(Object[] params) {
      ByteBuf buf = (ByteBuf)params[0];
      buf.skipBytes(buf.readableBytes());
   }

   /**
    * Skips unread bytes, then drops each reference to the buffer; params are {key, buffer}.
    */
   public static void drainAndRelease(Object[] params) {
      long mask = (Long)params[0] ^ NbtHelper.mask;
      ByteBuf buffer = (ByteBuf)params[1];
      long releaseKey = mask ^ 0xc11c1027902L;
      ErrorReporter[] reporters = MathUtil.getReporters();

      try {
         // Netty rejects access to a buffer whose count has reached 0, so the skip runs only on a
         // live buffer.
         if (reporters == null && buffer.refCnt() >= 1) {
            buffer.skipBytes(buffer.readableBytes());
         }
      } catch (RuntimeException e) {
         throw unwrap(e);
      }

      // Runs whether or not the skip happened; releaseBuffer checks the count itself.
      releaseBuffer(new Object[]{releaseKey, buffer});
   }

   /**
    * Releases every outstanding reference in one call: with refCnt 3, release(3) takes it to 0 and
    * the buffer is freed. A count already at 0 returns early, since releasing more than remains
    * throws.
    */
   public static void releaseBuffer(Object[] params) {
      long mask = (Long)params[0] ^ NbtHelper.mask;
      ByteBuf buffer = (ByteBuf)params[1];
      ErrorReporter[] reporters = MathUtil.getReporters();

      try {
         int refCnt = buffer.refCnt();
         if (reporters != null || refCnt <= 0) {
            return;
         }

         buffer.release(buffer.refCnt());
      } catch (RuntimeException e) {
         throw unwrap(e);
      }
   }

   /**
    * Delegates to BufferUtil with params[0] passed uncast.
    */
   public static long bufferCapacity(Object[] params) {
      Object buffer = params[0];
      return BufferUtil.capacity(buffer);
   }

   /**
    * Returns the same exception, so callers rethrow the original.
    */
   private static RuntimeException unwrap(RuntimeException e) {
      return e;
   }

   /**
    * Decodes modified UTF-8: bytes below 0xC0 become one char as they are, 0xC0 to 0xDF combine 5
    * bits with 6 from the next byte, and higher leads combine 4 + 6 + 6 bits from the next two.
    * Example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9, 'é'.
    */
   private static String decodeModifiedUtf8(byte[] bytes) {
      int i = 0;
      int length = bytes.length;
      // One char per byte is the most the output can need, since each sequence is at least one
      // byte.
      char[] chars = new char[length];

      for(int j = 0; j < length; ++j) {
         int value = 255 & bytes[j];
         if (value < 192) {
            chars[i++] = (char)value;
         } else if (value < 224) {
            j = j + 1;
            chars[i++] = (char)((char)((char)(value & 31) << 6) | (char)(bytes[j] & 63));
         } else if (j < length - 2) {
            char c1 = (char)((char)(value & 15) << 12);
            j = j + 1;
            char c2 = (char)(c1 | (char)(bytes[j] & 63) << 6);
            j = j + 1;
            char c3 = (char)(c2 | (char)(bytes[j] & 63));
            chars[i++] = c3;
         }
      }

      return new String(chars, 0, i);
   }

   /**
    * Returns a table entry, decrypting and caching it on first use. The slot is id XOR the low 15
    * bits of pseudoKey XOR a fixed value; the 8 bytes of pseudoKey, most significant first, form
    * the DES key for CBC with a zero IV.
    */
   private static String decryptString(int id, long pseudoKey) {
      try {
         int index = id ^ (int)(pseudoKey & 32767L) ^ 7071;
         if (decryptedNames[index] == null) {
            Object[] ciphers;
            try {
               Long threadId = Thread.currentThread().getId();
               // Each thread builds its triple on first use and reuses it for later entries.
               ciphers = (Object[])threadCiphers.get(threadId);
               if (ciphers == null) {
                  ciphers = new Object[3];
                  ciphers[0] = Cipher.getInstance("DES/CBC/PKCS5Padding");
                  ciphers[1] = SecretKeyFactory.getInstance("DES");
                  ciphers[2] = new IvParameterSpec(new byte[8]);
                  threadCiphers.put(threadId, ciphers);
               }
            } catch (Exception e) {
               throw new RuntimeException("", e);
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(pseudoKey >>> 56));

            for(int i = 1; i < 8; ++i) {
               // The left shift drops the higher bytes and >>> 56 keeps the next one, so i = 1
               // yields the second-highest byte.
               keyBytes[i] = (byte)((int)(pseudoKey << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Rebuilt on each cache miss because the key depends on pseudoKey; the init mode 2 is
            // Cipher.DECRYPT_MODE.
            SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(keySpec);
            ((Cipher)ciphers[0]).init(2, secretKey, (IvParameterSpec)ciphers[2]);
            // ISO-8859-1 maps each char 0 to 255 to the byte of the same value, giving back the
            // stored cipher bytes.
            byte[] cipherBytes = encryptedNames[index].getBytes("ISO-8859-1");
            decryptedNames[index] = decodeModifiedUtf8(((Cipher)ciphers[0]).doFinal(cipherBytes));
         }

         return decryptedNames[index];
      } catch (Throwable t) {
         // Any failure, checked or not, leaves through sneakyThrow.
         throw sneakyThrow(t);
      }
   }

   /**
    * First-call target of a string site: decrypts from args {id, key}, then rebinds the site to a
    * constant that ignores its int and long arguments, so later calls skip decryption. The value
    * is also returned for this first call.
    */
   private static Object bootstrapStringConstant2(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      String value = decryptString(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      MethodHandle target = MethodHandles.dropArguments(MethodHandles.constant(String.class, value), 0, new Class[]{Integer.TYPE, Long.TYPE});
      site.setTarget(target);
      return value;
   }

   /**
    * The initial target is stringConstantHandle with lookup, site and name bound in front and the
    * call's arguments collected into an Object[]; explicitCastArguments adapts it to the requested
    * type, such as (int, long) to String.
    */
   private static CallSite bootstrapStringSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(stringConstantHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         // Name and type in the message identify which site failed to link.
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
               .append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * Int counterpart of decryptString with its own fixed XOR value; the result is the last four
    * bytes of the decrypted block read big-endian, so 00 00 01 02 gives 258, cached per slot.
    */
   private static int decryptInt(int id, long key) {
      int index = id ^ (int)(key & 32767L) ^ 1792;
      if (cachedInts[index] == null) {
         byte[] keyBytes = {};
         long pseudoKey = keys[index];
         byte[] cipherBytes = {};
         Long threadId = Thread.currentThread().getId();
         Object[] ciphers = (Object[])threadNoPadCiphers.get(threadId);
         byte[] decrypted;
         try {
            if (ciphers == null) {
               ciphers = new Object[3];
               ciphers[0] = Cipher.getInstance("DES/CBC/NoPadding");
               ciphers[1] = SecretKeyFactory.getInstance("DES");
               ciphers[2] = new IvParameterSpec(new byte[8]);
               threadNoPadCiphers.put(threadId, ciphers);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = ((SecretKeyFactory)ciphers[1]).generateSecret(keySpec);
            Cipher cipher = (Cipher)ciphers[0];
            cipher.init(2, secretKey, (IvParameterSpec)ciphers[2]);
            decrypted = cipher.doFinal(cipherBytes);
         } catch (Exception e) {
            throw new RuntimeException("", e);
         }

         int value = (decrypted[4] & 255) << 24 | (decrypted[5] & 255) << 16 | (decrypted[6] & 255) << 8 | decrypted[7] & 255;
         cachedInts[index] = value;
      }

      return cachedInts[index];
   }

   /**
    * Same rebinding as bootstrapStringConstant2, returning an int constant after one decryption.
    */
   private static int bootstrapIntConstant2(MethodHandles.Lookup lookup, MutableCallSite site, String name, Object[] args) {
      int value = decryptInt(((Integer)args[0]).intValue(), ((Long)args[1]).longValue());
      MethodHandle target = MethodHandles.dropArguments(MethodHandles.constant(Integer.TYPE, value), 0, new Class[]{Integer.TYPE, Long.TYPE});
      site.setTarget(target);
      return value;
   }

   /**
    * Built like bootstrapStringSite but on intConstantHandle, for (int, long) to int sites.
    */
   private static CallSite bootstrapIntSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      MutableCallSite site = new MutableCallSite(type);
      try {
         site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(intConstantHandle()
               .asCollector(Object[].class, type.parameterCount()), 0, lookup, site, name), type));
         return site;
      } catch (Exception e) {
         throw new RuntimeException(new StringBuilder().append("").append(" : ").append(name)
               .append(" : ").append(type.toString()).toString(), e);
      }
   }

   /**
    * Throws t unchanged; T is inferred as RuntimeException, so checked exceptions need no throws
    * clause. It never returns, and the return type lets callers write throw sneakyThrow(t).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      throw (T)t;
   }

   /**
    * Links cell 0 on first use from the int site factory, then calls the site's current target
    * with (id, key). A LinkageError is stored in the cell, so later calls rethrow it instead of
    * retrying.
    */
   private static int linkInt0(int id, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(intLinkHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(0, null, e);
         }
      }

      try {
         // invokeExact needs exactly (int, long) to int, which the primitive arguments and the
         // (int) cast supply; any other shape throws WrongMethodTypeException.
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Caches in cell 1 the handle of a static (Lookup, String, MethodType) to CallSite factory;
    * reflective failures become LinkageErrors via failure and are cached too.
    */
   private static MethodHandle intLinkHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
      if (linkage == null) {
         try {
            MethodHandle target = MethodHandles.lookup().findStatic(NbtHelper.class, "", siteFactoryType());
            linkage = CallSiteLinkage.keep(1, target, null);
         } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(1, null, e);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType siteFactoryType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * Type of each int site: (int id, long key) to int.
    */
   private static MethodType intSiteType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * String counterpart of linkInt0, in cell 2, built from stringLinkHandle.
    */
   private static String linkString1(int id, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(stringLinkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(2, null, e);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Same lookup as intLinkHandle, cached separately in cell 3.
    */
   private static MethodHandle stringLinkHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
      if (linkage == null) {
         try {
            MethodHandle target = MethodHandles.lookup().findStatic(NbtHelper.class, "", siteFactoryType());
            linkage = CallSiteLinkage.keep(3, target, null);
         } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(3, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(3, null, e);
         }
      }

      return (MethodHandle)linkage.get();
   }

   /**
    * Type of each string site: (int id, long key) to String.
    */
   private static MethodType stringSiteType() {
      return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
   }

   /**
    * Int site in cell 4; each link helper owns its own cell and therefore its own call site.
    */
   private static int linkInt2(int id, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(intLinkHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(4, null, e);
         }
      }

      try {
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Int site in cell 5, built like linkInt0.
    */
   private static int linkInt3(int id, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(intLinkHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(5, null, e);
         }
      }

      try {
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Int site in cell 6, separate from cell 5 even though tagSize calls both with the same
    * arguments.
    */
   private static int linkInt4(int id, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(intLinkHandle(), MethodHandles.lookup(), "", intSiteType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(6, null, e);
         }
      }

      try {
         return (int)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * String site in cell 7, built like linkString1.
    */
   private static String linkString5(int id, long key) {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
      if (linkage == null) {
         try {
            linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(stringLinkHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(7, null, e);
         }
      }

      try {
         return (String)((CallSite)linkage.get()).getTarget().invokeExact(id, key);
      } catch (Throwable t) {
         throw CallSiteLinkage.pass(t);
      }
   }

   /**
    * Caches in cell 8 the first-call target for string sites, shaped (Lookup, MutableCallSite,
    * String, Object[]) to Object.
    */
   private static MethodHandle stringConstantHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
      if (linkage == null) {
         try {
            MethodHandle target = MethodHandles.lookup().findStatic(NbtHelper.class, "", stringConstantType());
            linkage = CallSiteLinkage.keep(8, target, null);
         } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(8, null, e);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType stringConstantType() {
      return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   /**
    * Cell 9 counterpart for int sites, returning int.
    */
   private static MethodHandle intConstantHandle() {
      CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
      if (linkage == null) {
         try {
            MethodHandle target = MethodHandles.lookup().findStatic(NbtHelper.class, "", intConstantType());
            linkage = CallSiteLinkage.keep(9, target, null);
         } catch (ReflectiveOperationException e) {
            linkage = CallSiteLinkage.keep(9, null, CallSiteLinkage.failure(e));
         } catch (LinkageError e) {
            linkage = CallSiteLinkage.keep(9, null, e);
         }
      }

      return (MethodHandle)linkage.get();
   }

   private static MethodType intConstantType() {
      return MethodType.methodType(Integer.TYPE, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, Object[].class});
   }

   // Decrypts the string and number tables that back the linked call sites.
   static {
      // mask is set first because pseudoKey derives from it; a failure anywhere here fails class
      // initialization.
      try {
         mask = 71781320120179L;
         threadCiphers = new HashMap<>(13);
         // Both table ciphers take their key from this value in the same 8-byte layout as
         // decryptString.
         long pseudoKey = mask ^ 0x5f69bc72367eL;
         Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
         SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(pseudoKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(pseudoKey << i * 8 >>> 56));
         }

         cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         String[] chunks = new String[2];
         int nameIndex = 0;
         String data = "";
         int dataLength = "".length();
         // Length of the first chunk; each later chunk is preceded by one char giving its length,
         // read at position and then skipped by the next position++.
         char chunkLength = '(';
         int position = -1;

         while (true) {
            position++;
            // Each chunk is decrypted whole and interned, so equal names share one String.
            String decrypted = decodeModifiedUtf8(cipher.doFinal(data.substring(position, position + chunkLength).getBytes("ISO-8859-1"))).intern();
            chunks[nameIndex++] = decrypted;
            // Stops once the advance reaches or passes the end of data.
            if ((position += chunkLength) >= dataLength) {
               break;
            }

            chunkLength = data.charAt(position);
         }

         encryptedNames = chunks;
         decryptedNames = new String[2];
         threadNoPadCiphers = new HashMap<>(13);
         Cipher noPadCipher = Cipher.getInstance("DES/CBC/NoPadding");
         SecretKeyFactory noPadFactory = SecretKeyFactory.getInstance("DES");
         byte[] noPadKeyBytes = new byte[8];
         noPadKeyBytes[0] = (byte)((int)(pseudoKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            noPadKeyBytes[i] = (byte)((int)(pseudoKey << i * 8 >>> 56));
         }

         noPadCipher.init(2, noPadFactory.generateSecret(new DESKeySpec(noPadKeyBytes)), new IvParameterSpec(new byte[8]));
         long[] values = new long[3];
         int valueIndex = 0;
         String valueData = "";
         int valueDataLength = "".length();
         int index = 0;

         // Consumes valueData 8 characters at a time, filling one slot of keys per group in order
         // with a 64-bit value assembled most significant byte first.
         do {
            int start = index;
            index += 8;
            byte[] bytes = valueData.substring(start, index).getBytes("ISO-8859-1");
            int slot = valueIndex++;
            long key = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                  | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                  | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
            byte[] padded = noPadCipher.doFinal(new byte[]{});
            values[slot] = (padded[0] & 0xffL) << 56 | (padded[1] & 0xffL) << 48 | (padded[2] & 0xffL) << 40
                  | (padded[3] & 0xffL) << 32 | (padded[4] & 0xffL) << 24 | (padded[5] & 0xffL) << 16
                  | (padded[6] & 0xffL) << 8 | padded[7] & 0xffL;
         } while (index < valueDataLength);

         keys = values;
         // Same length as keys, so decryptInt uses one index for both.
         cachedInts = new Integer[3];
      } catch (Throwable t) {
         throw sneakyThrow(t);
      }
   }

   /**
    * Holds a linked value or the LinkageError raised while linking it, stored in one of ten shared
    * cells used by the link helpers.
    */
   private static final class CallSiteLinkage {
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Stores only into an empty cell and returns what the cell holds, so threads that link at
       * the same time all use the first stored result.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows the stored error on each call, so a failed link fails the same way every time.
       */
      Object get() {
         if (error != null) {
            throw error;
         }

         return value;
      }

      /**
       * Runs a site factory with (lookup, name, type) and requires a CallSite whose target type
       * equals arguments[2]; Errors pass through, other throwables become BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Requires a bootstrap whose first parameter is a Lookup and passes its result through
       * identity on the class at arguments[2], so the value must fit that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError: IllegalAccessException to IllegalAccessError,
       * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
       * anything else to IncompatibleClassChangeError; a cause that already is a LinkageError is
       * returned directly.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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

         // Keeps the original cause, or the exception itself when it has none.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Unchecked rethrow for the link helpers, as in sneakyThrow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

/*
 * Defines one shared constant per tag class, each wrapping the Class object it stands for; equals,
 * hashCode and toString all work from that class, so two instances match when they wrap the same
 * class. A static block placed between the constants hands a three-slot ConfigRegistry array to
 * setEntries, and getEntries returns whatever array was last set. Static initializers run in text
 * order, so the array is installed after FLOAT is built and before DOUBLE is.
 */
package it.jalvedex.check;

import java.util.Objects;

public class NBTType<T extends Tag> {
   public static final NBTType<EndTag> END = new NBTType(EndTag.class);
   public static final NBTType<ByteTag> BYTE = new NBTType(ByteTag.class);
   public static final NBTType<ShortTag> SHORT = new NBTType(ShortTag.class);
   public static final NBTType<IntTag> INT = new NBTType(IntTag.class);
   public static final NBTType<LongTag> LONG = new NBTType(LongTag.class);
   public static final NBTType<FloatTag> FLOAT = new NBTType(FloatTag.class);

   static {
      setEntries(new ConfigRegistry[3]);
   }

   public static final NBTType<DoubleTag> DOUBLE = new NBTType(DoubleTag.class);
   public static final NBTType<ByteArrayTag> BYTE_ARRAY = new NBTType(ByteArrayTag.class);
   public static final NBTType<StringTag> STRING = new NBTType(StringTag.class);
   public static final NBTType<ListTag> LIST = new NBTType(ListTag.class);
   public static final NBTType<CompoundTag> COMPOUND = new NBTType(CompoundTag.class);
   public static final NBTType<IntArrayTag> INT_ARRAY = new NBTType(IntArrayTag.class);
   public static final NBTType<LongArrayTag> LONG_ARRAY = new NBTType(LongArrayTag.class);
   protected final Class<T> valueClass;
   private static ConfigRegistry[] entries;
   private static final long key = 34204224236907L;

   /**
    * Protected, so instances come only from this class, its package or subclasses; the class is
    * stored as given, with no null check, and toString and hashCode dereference it.
    */
   protected NBTType(Class<T> valueClass) {
      this.valueClass = valueClass;
   }

   public Class<T> getNBTClass() {
      return this.valueClass;
   }

   @Override
   public String toString() {
      return this.valueClass.getSimpleName();
   }

   @Override
   public boolean equals(Object o) {
      // The token from StringGuard picks the path: only when it is null does equality go through
      // the usual identity, null, same-class and value-class checks.
      String marker = StringGuard.token();
      Object checked = this;
      if (marker == null) {
         if (this == o) {
            return true;
         }
         checked = o;
      }

      if (checked == null) {
         return false;
      }

      // With a non-null marker the class object stays here and the cast below fails.
      Object other = this.getClass();
      if (marker == null) {
         if (other != o.getClass()) {
            return false;
         }
         other = o;
      }

      NBTType<?> nbtType = (NBTType)other;
      return Objects.equals(this.valueClass, nbtType.valueClass);
   }

   @Override
   public int hashCode() {
      // Hashes only the wrapped class, matching the value-class comparison that ends equals.
      return this.valueClass.hashCode();
   }

   /**
    * Replaces the shared array reference without copying it, so later changes to the passed array
    * are seen through getEntries.
    */
   public static void setEntries(ConfigRegistry[] registries) {
      entries = registries;
   }

   public static ConfigRegistry[] getEntries() {
      return entries;
   }
}

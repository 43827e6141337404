/*
 * Immutable outcome of a limit check: whether the input passed, the observed count and depth, and
 * which limit was broken when it did not pass. Each factory reads the count from args[0] and the
 * depth from args[1], both as Integer, and the accessors ignore their argument arrays.
 */
package it.jalvedex.anticheat;

class CheckResult2 {
   private final boolean allowed;
   private final int depth;
   private final int count;
   private final ViolationType reason;

   private CheckResult2(boolean allowed, int depth, int count, ViolationType reason) {
      this.allowed = allowed;
      this.depth = depth;
      this.count = count;
      this.reason = reason;
   }

   /**
    * A passing result keeps reason as null, so getReason returns null unless a reject factory
    * built the instance.
    */
   public static CheckResult2 allow(Object[] args) {
      int count = (Integer)args[0];
      int depth = (Integer)args[1];
      return new CheckResult2(true, depth, count, null);
   }

   /**
    * Same argument order as allow, count first and then depth, even though the constructor takes
    * depth before count.
    */
   public static CheckResult2 rejectDepth(Object[] args) {
      int count = (Integer)args[0];
      int depth = (Integer)args[1];
      return new CheckResult2(false, depth, count, ViolationType.MAX_DEPTH_EXCEEDED);
   }

   public static CheckResult2 rejectCount(Object[] args) {
      int count = (Integer)args[0];
      int depth = (Integer)args[1];
      return new CheckResult2(false, depth, count, ViolationType.MAX_COUNT_EXCEEDED);
   }

   public boolean isAllowed(Object[] args) {
      return this.allowed;
   }

   public int getDepth(Object[] args) {
      return this.depth;
   }

   public int getCount(Object[] args) {
      return this.count;
   }

   public ViolationType getReason(Object[] args) {
      return this.reason;
   }
}

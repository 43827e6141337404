package it.jalvedex.check;

class FilterModeMap {
   /**
    * Indexed by FilterType ordinal. Any constant without an entry maps to 0.
    */
   static final int[] ordinals = new int[FilterType.values().length];

   static {
      // Tolerates a missing enum constant at runtime, which leaves that slot at 0.
      try {
         ordinals[FilterType.PARTIALLY_FILTERED.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[FilterType.PASS_THROUGH.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[FilterType.FULLY_FILTERED.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

   }
}

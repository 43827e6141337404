package it.jalvedex.check;

class FilterModeMap {
   /**
    * Indexed by FilterMode ordinal. Any constant without an entry maps to 0.
    */
   static final int[] ordinals = new int[FilterMode.values().length];

   static {
      // Tolerates a missing enum constant at runtime, which leaves that slot at 0.
      try {
         ordinals[FilterMode.PARTIALLY_FILTERED.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[FilterMode.PASS_THROUGH.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }

      try {
         ordinals[FilterMode.FULLY_FILTERED.ordinal()] = 3;
      } catch (NoSuchFieldError e) {
      }

   }
}

package it.jalvedex.check;

import java.util.concurrent.ConcurrentSkipListMap;

class SkipListMapFactory implements Factory {

   SkipListMapFactory(CheckManager2 manager) {}

   @Override
   public Object construct() {
      return new ConcurrentSkipListMap<>();
   }
}

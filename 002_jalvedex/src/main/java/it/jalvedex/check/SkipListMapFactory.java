/*
 * Gson object constructor that returns a new, empty ConcurrentSkipListMap on each construct call;
 * the constructor argument is not kept.
 */
package it.jalvedex.check;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.util.concurrent.ConcurrentSkipListMap;

class SkipListMapFactory implements ObjectConstructor {

   SkipListMapFactory(ConstructorConstructor manager) {}

   @Override
   public Object construct() {
      return new ConcurrentSkipListMap<>();
   }
}

/*
 * Orders string keys by the ModuleView each one maps to in the given map.
 */
package com.pelrorio.adman.variable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

class ModuleViewComparator implements Comparator<String> {
   public final Map map;

   public ModuleViewComparator(HashMap map) {
      this.map = map;
   }

   @Override
   public int compare(String first, String second) {
      // Comparing second against first gives descending order; a key missing from the map throws
      // NullPointerException.
      int result = ((SwitchingAdmanView.ModuleView)this.map.get(second)).compareTo((SwitchingAdmanView.ModuleView)this.map.get(first));
      // Returning 1 instead of 0 means no two keys ever compare equal, so a sorted collection
      // keeps both.
      return result == 0 ? 1 : result;
   }
}

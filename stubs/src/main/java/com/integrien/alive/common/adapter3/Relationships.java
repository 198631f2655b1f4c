/* Stand-in for the monitoring host's adapter SDK: the children of parent resources. */
package com.integrien.alive.common.adapter3;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Relationships {

   private final Map<ResourceKey, List<ResourceKey>> _children = new LinkedHashMap<>();

   /** The children of the parent, replacing those set before. */
   public void setRelationships(ResourceKey parent, List<ResourceKey> children) {
      _children.put(parent, new ArrayList<>(children));
   }

   public Map<ResourceKey, List<ResourceKey>> getRelationships() {
      return _children;
   }
}

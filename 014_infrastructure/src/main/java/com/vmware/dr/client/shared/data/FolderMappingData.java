package com.vmware.dr.client.shared.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;

/**
 * Name and parent of an inventory object, used to build folder trees of mappings.
 */
public class FolderMappingData {
   private String _name;
   private MoRefData _parent;

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public MoRefData getParent() {
      return _parent;
   }

   public void setParent(MoRefData parent) {
      _parent = parent;
   }
}

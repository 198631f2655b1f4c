/* Stand-in for the vmodl bindings: the kind of resource storage policies apply to. */
package com.vmware.vim.binding.pbm.profile;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ResourceType extends DataObjectImpl {

   private String resourceType;

   public ResourceType() {
   }

   public ResourceType(String resourceType) {
      this.resourceType = resourceType;
   }

   public String getResourceType() {
      return resourceType;
   }

   public void setResourceType(String resourceType) {
      this.resourceType = resourceType;
   }
}

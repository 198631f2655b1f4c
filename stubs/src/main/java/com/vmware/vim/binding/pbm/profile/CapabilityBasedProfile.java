/* Stand-in for the vmodl bindings: a storage policy made of capability rules, and its categories. */
package com.vmware.vim.binding.pbm.profile;

public class CapabilityBasedProfile extends Profile {

   public enum ProfileCategoryEnum {
      REQUIREMENT
   }

   public String profileCategory;
   public ResourceType resourceType;

   public String getProfileCategory() {
      return profileCategory;
   }

   public void setProfileCategory(String profileCategory) {
      this.profileCategory = profileCategory;
   }

   public ResourceType getResourceType() {
      return resourceType;
   }

   public void setResourceType(ResourceType resourceType) {
      this.resourceType = resourceType;
   }
}

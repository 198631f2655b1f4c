/* Stand-in for the vmodl bindings: a storage policy made of capability rules, and its categories. */
package com.vmware.vim.binding.pbm.profile;

public class CapabilityBasedProfile extends Profile {

   public enum ProfileCategoryEnum {
      REQUIREMENT
   }
}

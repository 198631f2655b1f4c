/* Stand-in for the vmodl bindings: what a storage policy server gives at its root. */
package com.vmware.vim.binding.pbm;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent extends DataObjectImpl {

   private AboutInfo aboutInfo;
   private ManagedObjectReference profileManager;

   public AboutInfo getAboutInfo() {
      return aboutInfo;
   }

   public void setAboutInfo(AboutInfo aboutInfo) {
      this.aboutInfo = aboutInfo;
   }

   public ManagedObjectReference getProfileManager() {
      return profileManager;
   }

   public void setProfileManager(ManagedObjectReference profileManager) {
      this.profileManager = profileManager;
   }
}

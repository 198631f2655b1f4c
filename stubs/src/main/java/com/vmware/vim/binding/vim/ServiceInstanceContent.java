/* Stand-in for the vmodl bindings: the references and facts a VC server gives at its root. */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

/**
 * This stub keeps only seven of the root references and facts, while the public vSphere
 * ServiceContent also carries many more, such as the view, task and event managers.
 */
public class ServiceInstanceContent extends DataObjectImpl {

   public AboutInfo about;
   private ManagedObjectReference sessionManager;
   private ManagedObjectReference propertyCollector;
   private ManagedObjectReference setting;
   public ManagedObjectReference rootFolder;
   @managedObjectType("com.vmware.vim.binding.vim.AuthorizationManager")
   public ManagedObjectReference authorizationManager;
   @managedObjectType("com.vmware.vim.binding.vim.UserDirectory")
   public ManagedObjectReference userDirectory;

   public AboutInfo getAbout() {
      return about;
   }

   public void setAbout(AboutInfo about) {
      this.about = about;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public void setSessionManager(ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }

   public ManagedObjectReference getPropertyCollector() {
      return propertyCollector;
   }

   public void setPropertyCollector(ManagedObjectReference propertyCollector) {
      this.propertyCollector = propertyCollector;
   }

   public ManagedObjectReference getSetting() {
      return setting;
   }

   public void setSetting(ManagedObjectReference setting) {
      this.setting = setting;
   }

   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   public void setRootFolder(ManagedObjectReference rootFolder) {
      this.rootFolder = rootFolder;
   }

   public ManagedObjectReference getAuthorizationManager() {
      return authorizationManager;
   }

   public void setAuthorizationManager(ManagedObjectReference authorizationManager) {
      this.authorizationManager = authorizationManager;
   }

   public ManagedObjectReference getUserDirectory() {
      return userDirectory;
   }

   public void setUserDirectory(ManagedObjectReference userDirectory) {
      this.userDirectory = userDirectory;
   }
}

/* Stand-in for the vmodl bindings: the references and facts a disaster-recovery server gives at its root. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class ServiceInstanceContent extends DataObjectImpl {

   private String siteUuid;
   private String siteName;
   private ManagedObjectReference sessionManager;
   private ManagedObjectReference propertyCollector;
   @managedObjectType("com.vmware.vim.binding.dr.site.SiteManager")
   private ManagedObjectReference siteManager;
   @managedObjectType("com.vmware.vim.binding.dr.AuthorizationManager")
   private ManagedObjectReference authorizationManager;

   public String getSiteUuid() {
      return siteUuid;
   }

   public void setSiteUuid(String siteUuid) {
      this.siteUuid = siteUuid;
   }

   public String getSiteName() {
      return siteName;
   }

   public void setSiteName(String siteName) {
      this.siteName = siteName;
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

   public ManagedObjectReference getSiteManager() {
      return siteManager;
   }

   public void setSiteManager(ManagedObjectReference siteManager) {
      this.siteManager = siteManager;
   }

   public ManagedObjectReference getAuthorizationManager() {
      return authorizationManager;
   }

   public void setAuthorizationManager(ManagedObjectReference authorizationManager) {
      this.authorizationManager = authorizationManager;
   }
}

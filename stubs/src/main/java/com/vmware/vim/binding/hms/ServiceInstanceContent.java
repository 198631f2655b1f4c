/* Stand-in for the vmodl bindings: the references and facts a replication server gives at its root. */
package com.vmware.vim.binding.hms;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceInstanceContent extends DataObjectImpl {

   private String siteUuid;
   private String siteName;
   private String solutionUsername;
   private ManagedObjectReference sessionManager;
   private ManagedObjectReference siteManager;
   private ManagedObjectReference replicationManager;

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

   public String getSolutionUsername() {
      return solutionUsername;
   }

   public void setSolutionUsername(String solutionUsername) {
      this.solutionUsername = solutionUsername;
   }

   public ManagedObjectReference getSessionManager() {
      return sessionManager;
   }

   public void setSessionManager(ManagedObjectReference sessionManager) {
      this.sessionManager = sessionManager;
   }

   public ManagedObjectReference getSiteManager() {
      return siteManager;
   }

   public void setSiteManager(ManagedObjectReference siteManager) {
      this.siteManager = siteManager;
   }

   public ManagedObjectReference getReplicationManager() {
      return replicationManager;
   }

   public void setReplicationManager(ManagedObjectReference replicationManager) {
      this.replicationManager = replicationManager;
   }
}

/* Stand-in for the vmodl bindings: the services an SSO administration service gives at its root. */
package com.vmware.vim.binding.sso.admin;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class ServiceContent extends DataObjectImpl {

   private ManagedObjectReference principalManagementService;
   private ManagedObjectReference roleManagementService;
   private ManagedObjectReference configurationManagementService;
   private ManagedObjectReference principalDiscoveryService;

   public ManagedObjectReference getPrincipalManagementService() {
      return principalManagementService;
   }

   public void setPrincipalManagementService(ManagedObjectReference principalManagementService) {
      this.principalManagementService = principalManagementService;
   }

   public ManagedObjectReference getRoleManagementService() {
      return roleManagementService;
   }

   public void setRoleManagementService(ManagedObjectReference roleManagementService) {
      this.roleManagementService = roleManagementService;
   }

   public ManagedObjectReference getConfigurationManagementService() {
      return configurationManagementService;
   }

   public void setConfigurationManagementService(ManagedObjectReference configurationManagementService) {
      this.configurationManagementService = configurationManagementService;
   }

   public ManagedObjectReference getPrincipalDiscoveryService() {
      return principalDiscoveryService;
   }

   public void setPrincipalDiscoveryService(ManagedObjectReference principalDiscoveryService) {
      this.principalDiscoveryService = principalDiscoveryService;
   }
}

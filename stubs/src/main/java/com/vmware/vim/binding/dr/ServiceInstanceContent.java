/* Stand-in for the vmodl bindings: the references and facts a disaster-recovery server gives at its root. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;

public class ServiceInstanceContent extends DataObjectImpl {

   public String siteUuid;
   public String siteName;
   public String extensionKey;
   public AboutInfo about;
   public KeyValuePair[] capability;
   public ManagedObjectReference sessionManager;
   public ManagedObjectReference propertyCollector;
   @managedObjectType("com.vmware.vim.binding.dr.site.SiteManager")
   public ManagedObjectReference siteManager;
   @managedObjectType("com.vmware.vim.binding.dr.AuthorizationManager")
   public ManagedObjectReference authorizationManager;
   @managedObjectType("com.vmware.vim.binding.dr.OptionManager")
   public ManagedObjectReference optionManager;
   @managedObjectType("com.vmware.vim.binding.dr.DiagnosticManager")
   public ManagedObjectReference diagnosticManager;
   @managedObjectType("com.vmware.vim.binding.dr.PlaceholderDatastoreManager")
   public ManagedObjectReference placeholderDatastoreManager;
   @managedObjectType("com.vmware.vim.binding.dr.replication.ReplicationManager")
   public ManagedObjectReference replicationManager;
   @managedObjectType("com.vmware.vim.binding.dr.storage.StorageManager")
   public ManagedObjectReference storageManager;
   @managedObjectType("com.vmware.vim.binding.dr.recovery.RecoveryManager")
   public ManagedObjectReference recoveryManager;
   @managedObjectType("com.vmware.vim.binding.dr.recovery.RecoveryHistoryManager")
   public ManagedObjectReference recoveryHistoryManager;
   @managedObjectType("com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository")
   public ManagedObjectReference recoverySettingsRepository;
   @managedObjectType("com.vmware.vim.binding.dr.hbrProvider.HmsProxy")
   public ManagedObjectReference hmsProxy;

   public ServiceInstanceContent() {
   }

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

   public String getExtensionKey() {
      return extensionKey;
   }

   public void setExtensionKey(String extensionKey) {
      this.extensionKey = extensionKey;
   }

   public AboutInfo getAbout() {
      return about;
   }

   public void setAbout(AboutInfo about) {
      this.about = about;
   }

   public KeyValuePair[] getCapability() {
      return capability;
   }

   public void setCapability(KeyValuePair[] capability) {
      this.capability = capability;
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

   public ManagedObjectReference getOptionManager() {
      return optionManager;
   }

   public void setOptionManager(ManagedObjectReference optionManager) {
      this.optionManager = optionManager;
   }

   public ManagedObjectReference getDiagnosticManager() {
      return diagnosticManager;
   }

   public void setDiagnosticManager(ManagedObjectReference diagnosticManager) {
      this.diagnosticManager = diagnosticManager;
   }

   public ManagedObjectReference getPlaceholderDatastoreManager() {
      return placeholderDatastoreManager;
   }

   public void setPlaceholderDatastoreManager(ManagedObjectReference placeholderDatastoreManager) {
      this.placeholderDatastoreManager = placeholderDatastoreManager;
   }

   public ManagedObjectReference getReplicationManager() {
      return replicationManager;
   }

   public void setReplicationManager(ManagedObjectReference replicationManager) {
      this.replicationManager = replicationManager;
   }

   public ManagedObjectReference getStorageManager() {
      return storageManager;
   }

   public void setStorageManager(ManagedObjectReference storageManager) {
      this.storageManager = storageManager;
   }

   public ManagedObjectReference getRecoveryManager() {
      return recoveryManager;
   }

   public void setRecoveryManager(ManagedObjectReference recoveryManager) {
      this.recoveryManager = recoveryManager;
   }

   public ManagedObjectReference getRecoveryHistoryManager() {
      return recoveryHistoryManager;
   }

   public void setRecoveryHistoryManager(ManagedObjectReference recoveryHistoryManager) {
      this.recoveryHistoryManager = recoveryHistoryManager;
   }

   public ManagedObjectReference getRecoverySettingsRepository() {
      return recoverySettingsRepository;
   }

   public void setRecoverySettingsRepository(ManagedObjectReference recoverySettingsRepository) {
      this.recoverySettingsRepository = recoverySettingsRepository;
   }

   public ManagedObjectReference getHmsProxy() {
      return hmsProxy;
   }

   public void setHmsProxy(ManagedObjectReference hmsProxy) {
      this.hmsProxy = hmsProxy;
   }
}

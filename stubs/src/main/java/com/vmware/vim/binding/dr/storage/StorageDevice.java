/* Stand-in for the vmodl bindings: a replicated storage device of an array pair, as the adapter reports it. */
package com.vmware.vim.binding.dr.storage;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.MethodFault;

public class StorageDevice extends DataObjectImpl {

   public String id;
   public String name;
   public StorageDeviceRole role;
   public String groupId;
   public String groupName;
   public String peerId;
   public String peerName;
   public String targetKey;
   public boolean stretchedStorage;
   public Boolean staticSitePreference;
   public MethodFault queryDetailsFault;
   public MethodFault queryReplicationSettingsFault;

   public StorageDevice() {
   }

   public String getId() {
      return id;
   }

   public void setId(String id) {
      this.id = id;
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public StorageDeviceRole getRole() {
      return role;
   }

   public void setRole(StorageDeviceRole role) {
      this.role = role;
   }

   public String getGroupId() {
      return groupId;
   }

   public void setGroupId(String groupId) {
      this.groupId = groupId;
   }

   public String getGroupName() {
      return groupName;
   }

   public void setGroupName(String groupName) {
      this.groupName = groupName;
   }

   public String getPeerId() {
      return peerId;
   }

   public void setPeerId(String peerId) {
      this.peerId = peerId;
   }

   public String getPeerName() {
      return peerName;
   }

   public void setPeerName(String peerName) {
      this.peerName = peerName;
   }

   public String getTargetKey() {
      return targetKey;
   }

   public void setTargetKey(String targetKey) {
      this.targetKey = targetKey;
   }

   public boolean isStretchedStorage() {
      return stretchedStorage;
   }

   public void setStretchedStorage(boolean stretchedStorage) {
      this.stretchedStorage = stretchedStorage;
   }

   public Boolean getStaticSitePreference() {
      return staticSitePreference;
   }

   public void setStaticSitePreference(Boolean staticSitePreference) {
      this.staticSitePreference = staticSitePreference;
   }

   public MethodFault getQueryDetailsFault() {
      return queryDetailsFault;
   }

   public void setQueryDetailsFault(MethodFault queryDetailsFault) {
      this.queryDetailsFault = queryDetailsFault;
   }

   public MethodFault getQueryReplicationSettingsFault() {
      return queryReplicationSettingsFault;
   }

   public void setQueryReplicationSettingsFault(MethodFault queryReplicationSettingsFault) {
      this.queryReplicationSettingsFault = queryReplicationSettingsFault;
   }
}

/*
 * Data record for one storage device row: the device and its peer, its replication state, the
 * datastores and RDMs it backs, and the protection group covering it. Every field has a plain
 * getter and setter except the error, which is stored as the exception's localized message, so the
 * record carries text instead of an exception object.
 */
package com.vmware.dr.client.shared.storageDevices.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * One replicated storage device of an array pair, with its peer, the datastores and RDMs on it
 * and the protection group that protects it. An error is kept as its localized message.
 */
public class StorageDeviceData implements DrData {
   private String _deviceName;
   private boolean _source;
   private String _consistencyGroup;
   /**
    * One of the StorageDeviceReplicationState values; fromRoles maps a source device with a target
    * peer to Outgoing, or OutgoingStretched when stretched, and a promoted target or demoted
    * source on either side to Failover.
    */
   private StorageDeviceReplicationState _state;
   private String _peerDeviceName;
   /**
    * The datastore and RDM arrays are stored and returned as given, so a caller that changes the
    * array it passed in or got back also changes this record.
    */
   private String[] _datastores;
   private String[] _rdms;
   private MoRefData _protectionGroup;
   private String _protectionGroupName;
   private String _error;
   private boolean _stretchedStorage;
   private boolean _dynamicSitePreference;

   public String getDeviceName() {
      return _deviceName;
   }

   public void setDeviceName(String deviceName) {
      _deviceName = deviceName;
   }

   public boolean isSource() {
      return _source;
   }

   public void setSource(boolean source) {
      _source = source;
   }

   public String getConsistencyGroup() {
      return _consistencyGroup;
   }

   public void setConsistencyGroup(String consistencyGroup) {
      _consistencyGroup = consistencyGroup;
   }

   public StorageDeviceReplicationState getState() {
      return _state;
   }

   public void setState(StorageDeviceReplicationState state) {
      _state = state;
   }

   public String getPeerDeviceName() {
      return _peerDeviceName;
   }

   public void setPeerDeviceName(String peerDeviceName) {
      _peerDeviceName = peerDeviceName;
   }

   public String[] getDatastores() {
      return _datastores;
   }

   public void setDatastores(String[] datastores) {
      _datastores = datastores;
   }

   public String[] getRdms() {
      return _rdms;
   }

   public void setRdms(String[] rdms) {
      _rdms = rdms;
   }

   public MoRefData getProtectionGroup() {
      return _protectionGroup;
   }

   public void setProtectionGroup(MoRefData protectionGroup) {
      _protectionGroup = protectionGroup;
   }

   public String getProtectionGroupName() {
      return _protectionGroupName;
   }

   public void setProtectionGroupName(String protectionGroupName) {
      _protectionGroupName = protectionGroupName;
   }

   public String getError() {
      return _error;
   }

   /**
    * A null exception clears the error; otherwise only getLocalizedMessage is kept, which can
    * itself be null, so a null getError does not prove there was no error.
    */
   public void setError(Exception error) {
      _error = error == null ? null : error.getLocalizedMessage();
   }

   public boolean isStretchedStorage() {
      return _stretchedStorage;
   }

   public void setStretchedStorage(boolean stretchedStorage) {
      _stretchedStorage = stretchedStorage;
   }

   public boolean isDynamicSitePreference() {
      return _dynamicSitePreference;
   }

   public void setDynamicSitePreference(boolean dynamicSitePreference) {
      _dynamicSitePreference = dynamicSitePreference;
   }
}

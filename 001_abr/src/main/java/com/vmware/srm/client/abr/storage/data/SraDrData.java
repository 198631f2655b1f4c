/*
 * Holds the details shown for one storage adapter: its identity and managed-object reference, a
 * computed status with its display label, version and vendor data, stretched-storage support with
 * its label, supported array models and replication software, and a reference to the paired
 * adapter. Every field is written through a plain setter and read through a getter, with no checks
 * or derived values inside the class. Labels are stored separately from the values they describe,
 * so whoever fills the object must set both; AbrUtils supplies getSraStatusLabel and
 * getStretchedStorageLabel for that. toString prints every field in declaration order.
 */
package com.vmware.srm.client.abr.storage.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.storage.StorageAdapter;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class SraDrData implements DrData {

   private String _name;
   private MoRefData _moRef;
   /**
    * Can be derived with AbrUtils.calculateSraStatus from this adapter's version, the peer's
    * version and any peer fault.
    */
   private SraStatus _status;
   /**
    * Not kept in step with _status; setStatus leaves this untouched, so a changed status needs a
    * matching label from AbrUtils.getSraStatusLabel.
    */
   private String _statusLabel;

   /**
    * Identity, version and vendor strings are stored as given, with no format checks; any of them
    * may be null.
    */
   private String _uuid;
   private String _version;
   private String _vendor;
   private String _vendorUrl;
   private String _installLocation;

   /**
    * Defaults to false when never set.
    */
   private boolean _stretchedStorageSupported;
   /**
    * Like the status label, this is independent of the flag it describes; setting the flag does
    * not refresh this text.
    */
   private String _stretchedStorageLabel;
   /**
    * The getter and setter pass the array reference itself, so edits to the returned array alter
    * this object's state; it may be null if never set.
    */
   private StorageAdapter.ArrayModel[] _supportedModels;
   /**
    * Same sharing rule as the models array: the stored reference is returned as is.
    */
   private StorageAdapter.ReplicationSoftware[] _supportedSoftware;

   /**
    * Stays null until setPeerAdapterRef is called; nothing here ties it to the status.
    */
   private MoRefData _peerAdapterRef;

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      _name = name;
   }

   public MoRefData getMoRef() {
      return _moRef;
   }

   public void setMoRef(MoRefData moRef) {
      _moRef = moRef;
   }

   public SraStatus getStatus() {
      return _status;
   }

   public void setStatus(SraStatus status) {
      _status = status;
   }

   public String getStatusLabel() {
      return _statusLabel;
   }

   public void setStatusLabel(String statusLabel) {
      _statusLabel = statusLabel;
   }

   public String getUuid() {
      return _uuid;
   }

   public void setUuid(String uuid) {
      _uuid = uuid;
   }

   public String getVersion() {
      return _version;
   }

   public void setVersion(String version) {
      _version = version;
   }

   public String getVendor() {
      return _vendor;
   }

   public void setVendor(String vendor) {
      _vendor = vendor;
   }

   public String getVendorUrl() {
      return _vendorUrl;
   }

   public void setVendorUrl(String vendorUrl) {
      _vendorUrl = vendorUrl;
   }

   public String getInstallLocation() {
      return _installLocation;
   }

   public void setInstallLocation(String installLocation) {
      _installLocation = installLocation;
   }

   public boolean isStretchedStorageSupported() {
      return _stretchedStorageSupported;
   }

   public void setStretchedStorageSupported(boolean stretchedStorageSupported) {
      _stretchedStorageSupported = stretchedStorageSupported;
   }

   public String getStretchedStorageLabel() {
      return _stretchedStorageLabel;
   }

   public void setStretchedStorageLabel(String stretchedStorageLabel) {
      _stretchedStorageLabel = stretchedStorageLabel;
   }

   public StorageAdapter.ArrayModel[] getSupportedModels() {
      return _supportedModels;
   }

   public void setSupportedModels(StorageAdapter.ArrayModel[] supportedModels) {
      _supportedModels = supportedModels;
   }

   public StorageAdapter.ReplicationSoftware[] getSupportedSoftware() {
      return _supportedSoftware;
   }

   public void setSupportedSoftware(StorageAdapter.ReplicationSoftware[] supportedSoftware) {
      _supportedSoftware = supportedSoftware;
   }

   public MoRefData getPeerAdapterRef() {
      return _peerAdapterRef;
   }

   public void setPeerAdapterRef(MoRefData peerAdapterRef) {
      _peerAdapterRef = peerAdapterRef;
   }

   @Override
   public String toString() {
      // Boolean and array fields go through the same member formatter as the others, and unlike
      // ConnectionParam nothing here is masked.
      return "SraDrData {"
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ",
                        _name), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_moRef = ",
                        _moRef), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_status = ",
                        _status), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_statusLabel = ", _statusLabel), false)
                  + "," + StringUtil
                        .indent("\n" + StringUtils.toStringMemberObject("_uuid = ", _uuid),
                              false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_version = ",
                        _version), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vendor = ",
                        _vendor), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vendorUrl = ",
                        _vendorUrl), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_installLocation = ", _installLocation), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_stretchedStorageSupported = ",
                              _stretchedStorageSupported), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_stretchedStorageLabel = ",
                              _stretchedStorageLabel), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_supportedModels = ", _supportedModels), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_supportedSoftware = ", _supportedSoftware), false)
                  + ","
                  + StringUtil.indent("\n" + StringUtils
                        .toStringMemberObject("_peerAdapterRef = ", _peerAdapterRef), false)
                  + "\n}";
   }

}

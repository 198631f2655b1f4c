/*
 * Extends an array pair description with adapter and reachability details for each side. It adds a
 * storage adapter name, local and remote adapter references and versions, and local and remote
 * connection addresses. For each side it also records the status, fault text and date of a ping.
 * Every added field is a plain holder with no checks, so each stays null until set. It declares no
 * constructors, so only the implicit no-argument one exists, and ArrayPairData's copy constructor
 * cannot be used to build this type.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Date;

public class ArrayPairExtendedData extends ArrayPairData {
   /**
    * One adapter name covers both sides, while the adapter references and versions below are kept
    * separately for each side.
    */
   private String _storageAdapterName;
   private MoRefData _localAdapterMoRef;
   private MoRefData _remoteAdapterMoRef;
   private String _localAdapterVersion;
   private String _remoteAdapterVersion;
   private String _localConnectionSpecAddress;
   private String _remoteConnectionSpecAddress;
   /**
    * Each side's ping is described by three fields, status, fault text and date, and each is set
    * on its own. Readers should not assume that one of them implies the others. A null status
    * means it was never set, which differs from ArrayPingStatus.Unknown.
    */
   private ArrayPingStatus _localPingStatus;
   private String _localPingFault;
   /**
    * Date is mutable and the getter returns the stored object itself, so a caller that changes it
    * also changes this record.
    */
   private Date _localPingDate;
   private ArrayPingStatus _remotePingStatus;
   private String _remotePingFault;
   private Date _remotePingDate;

   public String getStorageAdapterName() {
      return _storageAdapterName;
   }

   public void setStorageAdapterName(String storageAdapterName) {
      this._storageAdapterName = storageAdapterName;
   }

   public MoRefData getLocalAdapterMoRef() {
      return _localAdapterMoRef;
   }

   public void setLocalAdapterMoRef(MoRefData localAdapterMoRef) {
      this._localAdapterMoRef = localAdapterMoRef;
   }

   public MoRefData getRemoteAdapterMoRef() {
      return _remoteAdapterMoRef;
   }

   public void setRemoteAdapterMoRef(MoRefData remoteAdapterMoRef) {
      this._remoteAdapterMoRef = remoteAdapterMoRef;
   }

   public String getLocalAdapterVersion() {
      return _localAdapterVersion;
   }

   public void setLocalAdapterVersion(String localAdapterVersion) {
      this._localAdapterVersion = localAdapterVersion;
   }

   public String getRemoteAdapterVersion() {
      return _remoteAdapterVersion;
   }

   public void setRemoteAdapterVersion(String remoteAdapterVersion) {
      this._remoteAdapterVersion = remoteAdapterVersion;
   }

   /**
    * The local and remote connection addresses are stored as plain strings with no format check.
    */
   public String getLocalConnectionSpecAddress() {
      return _localConnectionSpecAddress;
   }

   public void setLocalConnectionSpecAddress(String localConnectionSpecAddress) {
      this._localConnectionSpecAddress = localConnectionSpecAddress;
   }

   public String getRemoteConnectionSpecAddress() {
      return _remoteConnectionSpecAddress;
   }

   public void setRemoteConnectionSpecAddress(String remoteConnectionSpecAddress) {
      this._remoteConnectionSpecAddress = remoteConnectionSpecAddress;
   }

   public ArrayPingStatus getLocalPingStatus() {
      return _localPingStatus;
   }

   /**
    * The parameter is named lastPingStatus, but the value is stored as the local ping status.
    */
   public void setLocalPingStatus(ArrayPingStatus lastPingStatus) {
      this._localPingStatus = lastPingStatus;
   }

   public String getLocalPingFault() {
      return _localPingFault;
   }

   public void setLocalPingFault(String localPingFault) {
      this._localPingFault = localPingFault;
   }

   public Date getLocalPingDate() {
      return _localPingDate;
   }

   public void setLocalPingDate(Date lastPingDate) {
      this._localPingDate = lastPingDate;
   }

   public ArrayPingStatus getRemotePingStatus() {
      return _remotePingStatus;
   }

   public void setRemotePingStatus(ArrayPingStatus remotePingStatus) {
      this._remotePingStatus = remotePingStatus;
   }

   public String getRemotePingFault() {
      return _remotePingFault;
   }

   public void setRemotePingFault(String remotePingFault) {
      this._remotePingFault = remotePingFault;
   }

   public Date getRemotePingDate() {
      return _remotePingDate;
   }

   public void setRemotePingDate(Date remotePingDate) {
      this._remotePingDate = remotePingDate;
   }

   /**
    * Prints the thirteen fields declared here in declaration order, then the full ArrayPairData
    * text under a super label. That text in turn appends its own base class text, so the output
    * nests three levels deep.
    */
   @Override
   public String toString() {
      return "ArrayPairExtendedData {" +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_storageAdapterName = ", _storageAdapterName), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localAdapterMoRef = ", _localAdapterMoRef), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteAdapterMoRef = ", _remoteAdapterMoRef), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localAdapterVersion = ", _localAdapterVersion), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteAdapterVersion = ", _remoteAdapterVersion), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localConnectionSpecAddress = ", _localConnectionSpecAddress), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteConnectionSpecAddress = ", _remoteConnectionSpecAddress), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localPingStatus = ", _localPingStatus), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localPingFault = ", _localPingFault), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localPingDate = ", _localPingDate), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remotePingStatus = ", _remotePingStatus), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remotePingFault = ", _remotePingFault), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remotePingDate = ", _remotePingDate), false) +
      StringUtil.indent("\nsuper = " + super.toString(), false) + "\n}";
   }
}

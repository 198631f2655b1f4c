/*
 * Describes one array pair as seen from both sites. Each side has a key, a name and an array
 * manager reference. The class also holds a reference to the replicated pair object and four state
 * flags. It extends ArrayPairInfoData, and both the copy constructor and toString pass that base
 * part to the superclass. getMainArrayManagerRef picks one manager reference, preferring the local
 * side.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.client.shared.data.abr.ArrayPairInfoData;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ArrayPairData extends ArrayPairInfoData{
   private String _localArrayPairKey;
   private String _localArrayPairName;
   private MoRefData _localArrayManagerRef;
   private MoRefData _remoteArrayManagerRef;

   private String _remoteArrayPairKey;
   private String _remoteArrayPairName;

   /**
    * Refers to the replicated pair object, kept apart from the local and remote keys; null until
    * set.
    */
   private MoRefData _replicatedArrayPairMoRef;
   /**
    * _enabled, _discoveringDevices and _hasPeer all start false, so a new instance reads as
    * disabled, not discovering and without a peer.
    */
   private boolean _enabled = false;

   private boolean _discoveringDevices = false;

   private boolean _hasPeer = false;

   /**
    * Has no initializer, so it also starts false.
    */
   private boolean _stretchedStorageSupported;

   public String getLocalArrayPairKey() {
      return _localArrayPairKey;
   }

   public void setLocalArrayPairKey(String localArrayPairKey) {
      this._localArrayPairKey = localArrayPairKey;
   }

   public String getLocalArrayPairName() {
      return _localArrayPairName;
   }

   public void setLocalArrayPairName(String localArrayPairName) {
      this._localArrayPairName = localArrayPairName;
   }

   public MoRefData getLocalArrayManagerRef() {
      return _localArrayManagerRef;
   }

   public void setLocalArrayManagerRef(MoRefData localArrayManagerRef) {
      this._localArrayManagerRef = localArrayManagerRef;
   }

   public MoRefData getRemoteArrayManagerRef() {
      return _remoteArrayManagerRef;
   }

   public void setRemoteArrayManagerRef(MoRefData remoteArrayManagerRef) {
      this._remoteArrayManagerRef = remoteArrayManagerRef;
   }

   public String getRemoteArrayPairKey() {
      return _remoteArrayPairKey;
   }

   public void setRemoteArrayPairKey(String remoteArrayPairKey) {
      this._remoteArrayPairKey = remoteArrayPairKey;
   }

   public String getRemoteArrayPairName() {
      return _remoteArrayPairName;
   }

   public void setRemoteArrayPairName(String remoteArrayPairName) {
      this._remoteArrayPairName = remoteArrayPairName;
   }

   public MoRefData getReplicatedArrayPairMoRef() {
      return _replicatedArrayPairMoRef;
   }

   public void setReplicatedArrayPairMoRef(MoRefData replicatedArrayPairMoRef) {
      this._replicatedArrayPairMoRef = replicatedArrayPairMoRef;
   }

   public boolean isEnabled() {
      return _enabled;
   }

   public void setEnabled(boolean enabled) {
      this._enabled = enabled;
   }

   public boolean isDiscoveringDevices() {
      return _discoveringDevices;
   }

   public void setDiscoveringDevices(boolean discoveringDevices) {
      this._discoveringDevices = discoveringDevices;
   }

   /**
    * Uses the get prefix, unlike the is-prefixed flag accessors around it.
    */
   public boolean getHasPeer() {
      return _hasPeer;
   }

   public void setHasPeer(boolean hasPeer) {
      this._hasPeer = hasPeer;
   }

   public boolean isStretchedStorageSupported() {
      return _stretchedStorageSupported;
   }

   public void setStretchedStorageSupported(boolean stretchedStorageSupported) {
      this._stretchedStorageSupported = stretchedStorageSupported;
   }

   /**
    * Returns the local manager reference when one is set and falls back to the remote one
    * otherwise. For example, a pair whose local reference is null reports its remote manager. The
    * result is null only when both references are null.
    */
   public MoRefData getMainArrayManagerRef() {
      return _localArrayManagerRef != null ? _localArrayManagerRef : _remoteArrayManagerRef;
   }
   /**
    * The value passed in is dropped, because the getter always derives its result from the local
    * and remote references; set those to change it.
    */
   public void setMainArrayManagerRef(MoRefData value) {
      //ignore
   }

   public ArrayPairData(){
      // Default constructor
   }

   /**
    * Passes orig to the ArrayPairInfoData constructor, then copies every field declared here. The
    * MoRefData references are shared rather than cloned, so the copy and the original point at the
    * same reference objects. orig must not be null, since its fields are read directly.
    */
   public ArrayPairData(ArrayPairData orig){
      super(orig);
      _discoveringDevices = orig._discoveringDevices;
      _enabled = orig._enabled;
      _localArrayPairKey = orig._localArrayPairKey;
      _localArrayPairName = orig._localArrayPairName;
      _localArrayManagerRef = orig._localArrayManagerRef;
      _remoteArrayManagerRef = orig._remoteArrayManagerRef;
      _remoteArrayPairKey = orig._remoteArrayPairKey;
      _remoteArrayPairName = orig._remoteArrayPairName;
      _replicatedArrayPairMoRef = orig._replicatedArrayPairMoRef;
      _hasPeer = orig._hasPeer;
      _stretchedStorageSupported = orig._stretchedStorageSupported;
   }

   /**
    * Prints the fields declared here, each on an indented line, then the base class text under a
    * super label, so a subclass's output nests this one.
    */
   @Override
   public String toString() {
      return "ArrayPairData {" +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localArrayPairKey = ", _localArrayPairKey), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localArrayPairName = ", _localArrayPairName), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_localArrayManagerRef = ", _localArrayManagerRef), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteArrayManagerRef = ", _remoteArrayManagerRef), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteArrayPairKey = ", _remoteArrayPairKey), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_remoteArrayPairName = ", _remoteArrayPairName), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_replicatedArrayPairMoRef = ", _replicatedArrayPairMoRef), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_enabled = ", _enabled), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_discoveringDevices = ", _discoveringDevices), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_hasPeer = ", _hasPeer), false) + "," +
      StringUtil.indent("\n" + StringUtils.toStringMemberObject("_stretchedStorageSupported = ", _stretchedStorageSupported), false) +
      StringUtil.indent("\nsuper = " + super.toString(), false) + "\n}";
   }
}

/*
 * Holds one virtual device of the object being protected, exchanged as DrData through plain
 * getters and setters with no validation. The validation handler reads only the label, the
 * recovery path and the replicated and detached flags. A device that is neither replicated nor
 * detached must carry a non-empty recovery path unless the server's auto-detach setting is on.
 * toString prints every field on its own indented name = value line.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class Device implements DrData {
   private int _key;

   private ConfigureProtectionDeviceType _type;

   private ConfigureProtectionBackingType _backing;

   /**
    * Inserted into the localized deviceNotConfigured message when this device fails the recovery
    * path check.
    */
   private String _label;

   private String _productionPath;

   private String _friendlyProductionPath;

   /**
    * The setter stores the caller's array itself rather than a copy, so later changes to that
    * array show through the getter.
    */
   private String[] _productionDatastores;

   /**
    * A null or empty value counts as unset when the handler validates devices.
    */
   private String _recoveryPath;

   /**
    * If either this flag or _detached is true, the device no longer needs a recovery path to pass
    * validation.
    */
   private boolean _replicated;

   private boolean _detached;

   public int getKey() {
      return _key;
   }

   public void setKey(int key) {
      _key = key;
   }

   public ConfigureProtectionDeviceType getType() {
      return _type;
   }

   public void setType(ConfigureProtectionDeviceType type) {
      _type = type;
   }

   public ConfigureProtectionBackingType getBacking() {
      return _backing;
   }

   public void setBacking(ConfigureProtectionBackingType backing) {
      _backing = backing;
   }

   public String getLabel() {
      return _label;
   }

   public void setLabel(String label) {
      _label = label;
   }

   public String getProductionPath() {
      return _productionPath;
   }

   public void setProductionPath(String productionPath) {
      _productionPath = productionPath;
   }

   public String getFriendlyProductionPath() {
      return _friendlyProductionPath;
   }

   public void setFriendlyProductionPath(String friendlyProductionPath) {
      _friendlyProductionPath = friendlyProductionPath;
   }

   public String[] getProductionDatastores() {
      return _productionDatastores;
   }

   public void setProductionDatastores(String[] productionDatastores) {
      _productionDatastores = productionDatastores;
   }

   public String getRecoveryPath() {
      return _recoveryPath;
   }

   public void setRecoveryPath(String recoveryPath) {
      _recoveryPath = recoveryPath;
   }

   public boolean isReplicated() {
      return _replicated;
   }

   public void setReplicated(boolean replicated) {
      _replicated = replicated;
   }

   public boolean isDetached() {
      return _detached;
   }

   public void setDetached(boolean detached) {
      _detached = detached;
   }

   /**
    * Fields appear in declaration order, each formatted by toStringMemberObject with its field
    * name as the prefix and separated from the next by a comma.
    */
   @Override
   public String toString() {
      return Device.class.getSimpleName() + " {" + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_key = ", _key), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_type = ", _type), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_backing = ", _backing), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_label = ", _label), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_productionPath = ", _productionPath), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_friendlyProductionPath = ", _friendlyProductionPath), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_productionDatastores = ", _productionDatastores), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_recoveryPath = ", _recoveryPath), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_replicated = ", _replicated), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_detached = ", _detached), false) + "\n" + "}";
   }
}

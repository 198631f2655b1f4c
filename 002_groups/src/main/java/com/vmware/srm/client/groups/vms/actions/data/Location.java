/*
 * Describes one placement choice by pairing a source object with a chosen target, together with
 * editing and persistence flags. Every field is a plain property with no checks and no defaults
 * beyond Java's own, so booleans start false and references start null. The validation handler
 * reads the folder and network settings through getTarget: a null target means the location is
 * unconfigured. A non-null target has its type string resolved to a VMODL class to check what kind
 * of object was chosen. Network extends this class to reuse the same fields.
 */
package com.vmware.srm.client.groups.vms.actions.data;

import com.vmware.dr.client.shared.data.VcLocationType;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class Location implements DrData {

   /* Location configuration */
   private VcLocationType _type; /* type of the location */
   private boolean _editable;

   /* Persisted configuration */
   private boolean _persist; // shall the target configuration be persisted
   private boolean _persistable; // indicates whether the configuration changes can be persisted

   /* Source configuration */
   private MoRefData _source;
   private String _sourceName;

   /* Target configuration */
   private MoRefData _target;
   private boolean _isMappedTarget; // Indicates that a mapped target is set
   private String _targetName;
   private MoRefData _targetRoot; // Root of the target
   private MoRefData _notTranslatedTarget;

   public VcLocationType getType() {
      return _type;
   }

   public void setType(VcLocationType type) {
      _type = type;
   }

   public boolean isEditable() {
      return _editable;
   }

   public void setEditable(boolean editable) {
      _editable = editable;
   }

   public boolean isPersist() {
      return _persist;
   }

   public void setPersist(boolean persist) {
      _persist = persist;
   }

   public boolean isPersistable() {
      return _persistable;
   }

   public void setPersistable(boolean persistable) {
      _persistable = persistable;
   }

   public MoRefData getSource() {
      return _source;
   }

   public void setSource(MoRefData source) {
      _source = source;
   }

   public String getSourceName() {
      return _sourceName;
   }

   public void setSourceName(String sourceName) {
      _sourceName = sourceName;
   }

   /**
    * Returned exactly as stored and possibly null; the handler treats null as not configured and
    * otherwise looks up the reference's getType() in the VMODL type map.
    */
   public MoRefData getTarget() {
      return _target;
   }

   public void setTarget(MoRefData target) {
      _target = target;
   }

   public boolean isMappedTarget() {
      return _isMappedTarget;
   }

   /**
    * Together with isMappedTarget, this setter forms a JavaBeans property named mappedTarget, not
    * isMappedTarget, which matters to any bean-based mapping of this data.
    */
   public void setMappedTarget(boolean mappedTarget) {
      _isMappedTarget = mappedTarget;
   }

   public String getTargetName() {
      return _targetName;
   }

   public void setTargetName(String targetName) {
      _targetName = targetName;
   }

   public MoRefData getTargetRoot() {
      return _targetRoot;
   }

   public void setTargetRoot(MoRefData targetRoot) {
      _targetRoot = targetRoot;
   }

   public MoRefData getNotTranslatedTarget() {
      return _notTranslatedTarget;
   }

   public void setNotTranslatedTarget(MoRefData notTranslatedTarget) {
      _notTranslatedTarget = notTranslatedTarget;
   }

   @Override
   public String toString() {
      // Lists all eleven fields in declaration order, separated by commas; Network prints this
      // whole text nested under its own fields.
      return Location.class.getSimpleName() + " {" + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_type = ", _type), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_editable = ", _editable), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_persist = ", _persist), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_persistable = ", _persistable), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_source = ", _source), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_sourceName = ", _sourceName), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_target = ", _target), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_isMappedTarget = ", _isMappedTarget), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_targetName = ", _targetName), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_targetRoot = ", _targetRoot), false) + "," + StringUtil
              .indent("\n" + StringUtils.toStringMemberObject("_notTranslatedTarget = ", _notTranslatedTarget), false) + "\n" + "}";
   }
}

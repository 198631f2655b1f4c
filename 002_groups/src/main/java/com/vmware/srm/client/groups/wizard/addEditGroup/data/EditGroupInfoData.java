/*
 * Extends the two-site data of BaseGroupInfoData with the group's own attributes, such as naming,
 * location, replication type, protected side, array pair and fault domain. It is a plain mutable
 * bean with no checks in its setters. Its toString prints its own fields before embedding the
 * parent's dump.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class EditGroupInfoData extends BaseGroupInfoData {

   private String _name;
   private String _description;
   /**
    * Location is kept as both a reference and a display name; the two setters are independent, so
    * the values can disagree.
    */
   private MoRefData _locationRef;
   private String _locationName;
   private ReplicationType _replicationType;
   /**
    * A Boolean rather than a boolean, so it can be null, for instance before its setter runs,
    * which is distinct from false.
    */
   private Boolean _protectedSiteLocal;
   /**
    * The array pair and fault domain are separate optional references, and both stay null until
    * set.
    */
   private MoRefData _arrayPair;
   private FaultDomainId _domainId;

   public String getName() {
      return _name;
   }

   public void setName(String _name) {
      this._name = _name;
   }

   public String getDescription() {
      return _description;
   }

   public void setDescription(String _description) {
      this._description = _description;
   }

   public MoRefData getLocationRef() {
      return _locationRef;
   }

   public void setLocationRef(MoRefData _locationRef) {
      this._locationRef = _locationRef;
   }

   public String getLocationName() {
      return _locationName;
   }

   public void setLocationName(String _locationName) {
      this._locationName = _locationName;
   }

   public ReplicationType getReplicationType() {
      return _replicationType;
   }

   public void setReplicationType(ReplicationType _replicationType) {
      this._replicationType = _replicationType;
   }

   public Boolean getProtectedSiteLocal() {
      return _protectedSiteLocal;
   }

   public void setProtectedSiteLocal(Boolean _protectedSiteLocal) {
      this._protectedSiteLocal = _protectedSiteLocal;
   }

   public MoRefData getArrayPair() {
      return _arrayPair;
   }

   public void setArrayPair(MoRefData _arrayPair) {
      this._arrayPair = _arrayPair;
   }

   public FaultDomainId getDomainId() {
      return _domainId;
   }

   public void setDomainId(FaultDomainId _domainId) {
      this._domainId = _domainId;
   }

   /** Returns a string representation of the object */
   @Override
   public String toString() {
      // Prints the fields declared here one per line, indented, in declaration order. It then
      // appends super.toString() after a 'super = ' label, also passed through StringUtil.indent,
      // so the BaseGroupInfoData fields appear nested before the closing brace.
      return "EditGroupInfoData {"
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", _name), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_description = ", _description), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_locationRef = ", _locationRef), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_locationName = ", _locationName), false) + ","
                 + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_replicationType = ", _replicationType),
                          false)
                 + ","
                 + StringUtil.indent("\n"
                          + StringUtils.toStringMemberObject("_protectedSiteLocal = ", _protectedSiteLocal),
                          false)
                 + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_arrayPair = ", _arrayPair), false)
                 + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_domainId = ", _domainId), false)
                 + StringUtil.indent("\n" + "super = " + super.toString(), false) + "\n" + "}";
   }

}

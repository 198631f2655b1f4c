/*
 * Holds one VVol fault domain as a plain data object for the group wizard. The static fromVmodl
 * builds it from a DomainInfo, copying id, name and description and turning each warning and error
 * fault into a DrFaultImpl through DrFaultImpl.from. After that, setters and getters read or
 * replace any field with no checks. toString prints every field on its own indented line.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.vvol;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.vim.binding.dr.vvolProvider.DomainInfo;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class VvolDomainInfoData implements DrData {

   /**
    * Stays null, not an empty list, when the source had no warnings, because fromVmodl sets it
    * only for a non-empty array.
    */
   private List<DrFaultImpl> _warnings;
   /**
    * Same rule as the warnings: null when the source error array was null or empty.
    */
   private List<DrFaultImpl> _errors;
   private FaultDomainId _domainId;
   private String _name;
   private String _description;

   /**
    * Name, description and id are assigned by reference, so the id object is shared with
    * domainInfo. Example: two warnings and a null error array give a two-entry warnings list and a
    * null errors field.
    */
   public static VvolDomainInfoData fromVmodl(DomainInfo domainInfo) {
      VvolDomainInfoData data = new VvolDomainInfoData();
      data.setDescription(domainInfo.description);
      data.setDomainId(domainInfo.id);
      data.setName(domainInfo.name);
      // ArrayUtils.isNotEmpty is false for both a null and a zero-length array, so neither case
      // runs the conversion.
      if (ArrayUtils.isNotEmpty(domainInfo.warnings)) {
         data.setWarnings(
               Arrays.stream(domainInfo.warnings)
                     .map(DrFaultImpl::from)
                     .collect(Collectors.toList()));
      }
      if (ArrayUtils.isNotEmpty(domainInfo.errors)) {
         data.setErrors(
               Arrays.stream(domainInfo.errors)
                     .map(DrFaultImpl::from)
                     .collect(Collectors.toList()));
      }
      return data;
   }

   public List<DrFaultImpl> getWarnings() {
      return this._warnings;
   }

   public void setWarnings(List<DrFaultImpl> warnings) {
      this._warnings = warnings;
   }

   public List<DrFaultImpl> getErrors() {
      return this._errors;
   }

   public void setErrors(List<DrFaultImpl> errors) {
      this._errors = errors;
   }

   public FaultDomainId getDomainId() {
      return this._domainId;
   }

   public void setDomainId(FaultDomainId domainId) {
      this._domainId = domainId;
   }

   public String getName() {
      return this._name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public String getDescription() {
      return this._description;
   }

   public void setDescription(String description) {
      this._description = description;
   }

   @Override
   public String toString() {
      // Builds a multi-line text with each member on its own line, separated by commas, for
      // logging and debugging.
      return "VvolDomainInfoData {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_warnings = ", this._warnings), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_errors = ", this._errors), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_domainId = ", this._domainId), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_name = ", this._name), false)
            + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_description = ", this._description), false)
            + "\n}";
   }

}

/*
 * Carries a request to create inventory mappings: the site they apply to, the kind of mapping and
 * the mapping entries, as a mutable DrData bean.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.client.shared.data.mappings.InventoryMappingData;
import com.vmware.dr.client.shared.data.mappings.InventoryMappingType;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.List;

/**
 * No field is validated or defaulted; all three stay null until set, and the list is stored and
 * returned by reference, so changes made by a caller show through.
 */
public class CreateMappingsSpecData implements DrData {

   private MoRefData _siteRef;
   private InventoryMappingType _mappingsType;
   private List<InventoryMappingData> _mappings;

   public MoRefData getSiteRef() {
      return _siteRef;
   }

   public void setSiteRef(MoRefData siteRef) {
      this._siteRef = siteRef;
   }

   public InventoryMappingType getMappingsType() {
      return _mappingsType;
   }

   public void setMappingsType(InventoryMappingType mappingsType) {
      this._mappingsType = mappingsType;
   }

   public List<InventoryMappingData> getMappings() {
      return _mappings;
   }

   public void setMappings(List<InventoryMappingData> mappings) {
      this._mappings = mappings;
   }

   @Override
   public String toString() {
      // Uses the same layout as the other data classes, one indented line per field separated by
      // commas; the mappings list is rendered as a whole through StringUtils.toStringMemberObject.
      return "CreateMappingsSpecData {" +
            StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_siteRef = ", _siteRef),
                  false) +
            "," +
            StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_mappingsType = ", _mappingsType),
                  false) +
            "," +
            StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_mappings = ", _mappings),
                  false) +
            "\n}";
   }
}

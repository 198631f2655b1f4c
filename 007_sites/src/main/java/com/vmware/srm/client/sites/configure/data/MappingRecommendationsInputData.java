/*
 * Request input pairing one site reference with an array of VM references for which
 * recommendations are asked. The class has no checks, so either field may be null or the array may
 * be empty; toString prints both fields.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Input data for retrieving resource recommendations for a set of VMs.
 */
public class MappingRecommendationsInputData implements DrData {

   private MoRefData _siteRef;
   /**
    * Held by reference: getVmRefs returns the same array that was passed to setVmRefs, so later
    * changes to that array show through.
    */
   private MoRefData[] _vmRefs;

   public MoRefData getSiteRef() {
      return _siteRef;
   }

   public void setSiteRef(MoRefData siteRef) {
      _siteRef = siteRef;
   }

   public MoRefData[] getVmRefs() {
      return _vmRefs;
   }

   public void setVmRefs(MoRefData[] vmRefs) {
      this._vmRefs = vmRefs;
   }

   @Override
   public String toString() {
      return "MappingRecommendationsInputData {"
               + StringUtil
                        .indent("\n"
                                 + StringUtils.toStringMemberObject("_siteRef = ",
                                          _siteRef), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_vmRefs = ",
                                 _vmRefs), false) + "\n" + "}";
   }
}

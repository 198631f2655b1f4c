/*
 * Extends the plan tree node data with the plan's status and its protected site, held both as a
 * MoRef and as a string. It adds only plain accessors. toString prints these three fields and then
 * nests the PlanData text, which in turn nests the InventoryData text.
 */
package com.vmware.srm.client.plans.inventory.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.plans.data.PlanStatus;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Recovery plan item for the plan inventory tree view.
 */

public class PlanItemData extends PlanData {

   private PlanStatus _status;

   private MoRefData _protectedSiteRef;

   private String _protectedSite;

   public PlanStatus getStatus() {
      return _status;
   }

   public void setStatus(PlanStatus status) {
      this._status = status;
   }

   public MoRefData getProtectedSiteRef() {
      return _protectedSiteRef;
   }

   public void setProtectedSiteRef(MoRefData protectedSiteRef) {
      this._protectedSiteRef = protectedSiteRef;
   }

   public String getProtectedSite() {
      return _protectedSite;
   }

   public void setProtectedSite(String protectedSite) {
      this._protectedSite = protectedSite;
   }

   /**
    * The last own field has no trailing comma because the super section follows on its own
    * indented line.
    */
   @Override
   public String toString() {
      return "PlanItemData {" +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_status = " , _status), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedSiteRef = " , _protectedSiteRef), false) + "," +
             StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedSite = " , _protectedSite), false) +
             StringUtil.indent("\nsuper = " + super.toString(), false) +
             "\n}";
   }
}

/*
 * Mutable DrData payload carrying the protected and recovery site names, a vMotion flag, a flag
 * for whether the SRM servers are connected, and a VM count. Each field is read and written
 * through its own accessor pair with no validation. toString renders every field on its own
 * indented line for logging.
 */
package com.vmware.srm.client.plans.runPlan.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class PlanInfoData implements DrData {

   private String _protectedSiteName;
   private String _recoverySiteName;
   /**
    * Read and written through getVmotionSupported and setVmotionSupported, whose casing differs
    * from the field name; it stays false until set.
    */
   private boolean _vMotionSupported;
   /**
    * The setter is named setSrmsConnected and drops the "Are" prefix that the getter
    * getAreSrmsConnected has.
    */
   private boolean _areSrmsConnected;
   /**
    * This is a primitive int, so it reads 0 until setVmsCount is called, and nothing here rejects
    * a negative value.
    */
   private int _vmsCount;

   public String getProtectedSiteName() {
      return _protectedSiteName;
   }

   public void setProtectedSiteName(String protectedSiteName) {
      this._protectedSiteName = protectedSiteName;
   }

   public String getRecoverySiteName() {
      return _recoverySiteName;
   }

   public void setRecoverySiteName(String recoverySiteName) {
      this._recoverySiteName = recoverySiteName;
   }

   public boolean getVmotionSupported() {
      return _vMotionSupported;
   }

   public void setVmotionSupported(boolean vmotionSupported) {
      this._vMotionSupported = vmotionSupported;
   }

   public boolean getAreSrmsConnected() {
      return _areSrmsConnected;
   }

   public void setSrmsConnected(boolean _areSrmsConnected) {
      this._areSrmsConnected = _areSrmsConnected;
   }

   public int getVmsCount() {
      return _vmsCount;
   }

   public void setVmsCount(int _vmsCount) {
      this._vmsCount = _vmsCount;
   }

   @Override
   public String toString() {
      // Each field is labelled by StringUtils.toStringMemberObject, prefixed with a newline and
      // indented by StringUtil.indent. The pieces are joined by commas, so the output has one line
      // per field between the braces.
      return "PlanInfoData {" + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_protectedSiteName = ", _protectedSiteName), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_recoverySiteName = ", _recoverySiteName), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vMotionSupported = ", _vMotionSupported), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_areSrmsConnected = ", _areSrmsConnected), false) + "," + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_vmsCount = ", _vmsCount), false) + "\n}";
   }

}

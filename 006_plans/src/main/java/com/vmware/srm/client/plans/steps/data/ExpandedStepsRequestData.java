/*
 * DrData request that names a viewport, the index of a recovery step within it and a flag that
 * chooses between collapsing and expanding that step. All three values are plain mutable fields
 * with no validation. Because equals and hashCode are not overridden, instances compare only by
 * identity.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ExpandedStepsRequestData implements DrData {
   private MoRefData _viewportRef;

   /**
    * Stored exactly as given, so a negative or out-of-range index is not rejected here.
    */
   private int _recoveryStepIndex;

   /**
    * Starts as false on a new instance, so a request whose flag is never set reads as not
    * collapsing.
    */
   private boolean _collapsing;

   public MoRefData getViewportRef() {
      return _viewportRef;
   }

   public void setViewportRef(MoRefData viewportRef) {
      this._viewportRef = viewportRef;
   }

   public int getRecoveryStepIndex() {
      return _recoveryStepIndex;
   }

   public void setRecoveryStepIndex(int recoveryStepIndex) {
      this._recoveryStepIndex = recoveryStepIndex;
   }

   public boolean isCollapsing() {
      return _collapsing;
   }

   public void setCollapsing(boolean isCollapsing) {
      this._collapsing = isCollapsing;
   }

   @Override
   public String toString() {
      return "ExpandedStepsRequestData {"
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_viewportRef = ",
                     _viewportRef),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_recoveryStepIndex = ",
                     _recoveryStepIndex),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_collapsing = ",
                     _collapsing),
               false) + "\n" + "}";
   }

}

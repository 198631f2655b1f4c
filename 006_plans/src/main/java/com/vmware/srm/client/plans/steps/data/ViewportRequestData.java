/*
 * A request payload that names a recovery plan and one of its viewports, together with a viewport
 * mode and a free-form type string. No field is checked or set by default, so each one is null
 * until its setter runs. The toString method prints all four fields for logging.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class ViewportRequestData implements DrData {

   private MoRefData _planRef;
   private MoRefData _viewportRef;
   private RecoveryViewport.Mode _mode;
   /**
    * A plain string with no set of allowed values enforced here, so any value, including null, is
    * accepted.
    */
   private String _type;

   public MoRefData getPlanRef() {
      return _planRef;
   }

   public void setPlanRef(MoRefData planRef) {
      this._planRef = planRef;
   }

   public MoRefData getViewportRef() {
      return _viewportRef;
   }

   public void setViewportRef(MoRefData viewportRef) {
      this._viewportRef = viewportRef;
   }

   public RecoveryViewport.Mode getMode() {
      return _mode;
   }

   public void setMode(RecoveryViewport.Mode mode) {
      this._mode = mode;
   }

   public String getType() {
      return _type;
   }

   public void setType(String type) {
      this._type = type;
   }

   @Override
   public String toString() {
      // Renders the four fields in declaration order, each on its own indented line, ending with a
      // closing brace on a separate line.
      return "ViewportRequestData {"
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_planRef = ", this._planRef), false) + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_viewportRef = ", this._viewportRef), false) + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_mode = ", this._mode), false) + ","
         + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_type = ", this._type), false) + "\n}";
   }
}

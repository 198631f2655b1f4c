/*
 * Request payload for dismissing a prompt: the plan reference and prompt key read by the dismiss
 * handler, with a toString that prints each field on its own indented line.
 */
package com.vmware.srm.client.plans.prompts.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Contains the data required for dismissing a user prompt.
 */
public class DismissPromptRequestData implements DrData {

   /**
    * Its server GUID picks the SRM server, and its "task" property gives the task whose prompt is
    * answered.
    */
   private MoRefData _recoverySitePlanRef;
   /**
    * Key that identifies which prompt on the task is answered.
    */
   private String    _promptKey;

   public MoRefData getRecoverySitePlanRef() {
      return _recoverySitePlanRef;
   }

   public void setRecoverySitePlanRef(MoRefData recoverySitePlanRef) {
      _recoverySitePlanRef = recoverySitePlanRef;
   }

   public String getPromptKey() {
      return _promptKey;
   }

   public void setPromptKey(String promptKey) {
      _promptKey = promptKey;
   }

   @Override
   public String toString() {
      // Each member is prefixed with a newline and indented, so a nested multi-line value stays
      // aligned inside the braces.
      return "DismissPromptRequestData {"
            + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_recoverySitePlanRef = ",
                        _recoverySitePlanRef),
                  false)
            + ","
            + StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_promptKey = ", _promptKey), false)
            + "\n}";
   }

}

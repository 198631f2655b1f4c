/*
 * Mutable, abstract base bean for recovery-action data passed as DrData: it holds a group
 * reference, a skip id and an enable-recovery flag, and renders all three as text. The setters
 * perform no checks, so the reference and id may be null, and the flag stays false until it is
 * set.
 */
package com.vmware.srm.client.groups.util.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public abstract class SppgRecoveryActionData implements DrData {
   private MoRefData _groupMoRef;
   private String _skipId;
   private boolean _enableRecovery;

   public MoRefData getGroupMoRef() {
      return _groupMoRef;
   }

   public void setGroupMoRef(MoRefData groupMoRef) {
      this._groupMoRef = groupMoRef;
   }

   public String getSkipId() {
      return _skipId;
   }

   public void setSkipId(String skipId) {
      this._skipId = skipId;
   }

   public boolean getEnableRecovery() {
      return _enableRecovery;
   }

   public void setEnableRecovery(boolean enableRecovery) {
      this._enableRecovery = enableRecovery;
   }

   @Override
   public String toString() {
      // Builds multi-line text: the runtime subclass name, then each of the three members on its
      // own line, prefixed with a newline and passed through StringUtil.indent, separated by
      // commas, with the closing brace on a final line.
      return getClass().getSimpleName() + " {"
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_groupMoRef = ", _groupMoRef), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_skipId = ", _skipId), false) + ","
            + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_enableRecovery = ", _enableRecovery), false)
            + "\n"
            + "}";
   }
}

/*
 * Request payload naming one replicated array pair by its managed object reference together with
 * the array manager that owns it; getters and setters only hold the two references, and toString
 * prints them for logging.
 */
package com.vmware.srm.client.abr.am.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RemoveArrayPairData implements DrData {

   private MoRefData _arrayManagerRef;
   private MoRefData _replicatedArrayPairMoRef;

   public MoRefData getArrayManagerRef() {
      return _arrayManagerRef;
   }

   public void setArrayManagerRef(MoRefData arrayManagerRef) {
      _arrayManagerRef = arrayManagerRef;
   }

   public MoRefData getReplicatedArrayPairMoRef() {
      return _replicatedArrayPairMoRef;
   }

   public void setReplicatedArrayPairMoRef(MoRefData replicatedArrayPairMoRef) {
      _replicatedArrayPairMoRef = replicatedArrayPairMoRef;
   }

   /**
    * Both references go on separate indented lines, joined by a comma, so a log line shows which
    * manager and which pair a removal targets.
    */
   @Override
   public String toString() {
      return
         "RemoveArrayPairData {"
            + StringUtil.indent(
               "\n"
               + StringUtils.toStringMemberObject("_arrayManagerRef = ", _arrayManagerRef), false) + ","
            + StringUtil.indent(
               "\n"
               + StringUtils.toStringMemberObject("_replicatedArrayPairMoRef = ", _replicatedArrayPairMoRef), false)
            + "\n}";
   }
}

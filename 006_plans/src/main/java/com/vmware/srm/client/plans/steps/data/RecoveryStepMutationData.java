/*
 * Describes one requested change to a plan's recovery steps. It extends CalloutSpecData, which
 * supplies the plan reference and the CalloutPosition, and adds the kind of change, the callout
 * payload and the item type of the selected step. It overrides no equals or hashCode, so instances
 * compare by identity. toString prints its own fields first and then nests the parent's output.
 */
package com.vmware.srm.client.plans.steps.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.plans.vms.settings.data.CalloutData;
import com.vmware.vim.binding.dr.recovery.RecoveryViewport;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class RecoveryStepMutationData extends CalloutSpecData {
   /**
    * Holds one RecoveryStepMutationType value, or null until setMutationType is called.
    */
   private RecoveryStepMutationType _mutationType;

   /**
    * Held by reference, and it stays null unless a caller supplies it.
    */
   private CalloutData _calloutData;

   private RecoveryViewport.Item.ItemType _selectedStepItemType;

   public RecoveryStepMutationType getMutationType() {
      return _mutationType;
   }

   public void setMutationType(RecoveryStepMutationType mutationType) {
      this._mutationType = mutationType;
   }

   public CalloutData getCalloutData() {
      return _calloutData;
   }

   public void setCalloutData(CalloutData calloutData) {
      this._calloutData = calloutData;
   }

   public RecoveryViewport.Item.ItemType getSelectedStepItemType() {
      return _selectedStepItemType;
   }

   public void setSelectedStepItemType(RecoveryViewport.Item.ItemType selectedStepItemType) {
      this._selectedStepItemType = selectedStepItemType;
   }

   @Override
   public String toString() {
      // super.toString is appended after the three own fields, so the plan reference and position
      // appear as an indented "super = " block at the end.
      return "RecoveryStepMutationData {"
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_mutationType = ",
                     _mutationType),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils.toStringMemberObject("_calloutData = ",
                     _calloutData),
               false)
            + ","
            + StringUtil.indent(
               "\n"
                  + StringUtils
                     .toStringMemberObject("_selectedStepItemType = ",
                        _selectedStepItemType),
               false)
            + StringUtil.indent("\nsuper = " + super.toString(), false)
            + "\n"
            + "}";
   }
}

/*
 * Holds one virtual machine entry for a suspend action: its managed object reference, a display
 * name and whether it is selected. It implements DrData so it can be carried as request data, and
 * toString prints each field on its own line.
 */
package com.vmware.srm.client.plans.actions.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

public class SuspendVm implements DrData {

   private MoRefData _vmMoRef;
   private String _name;
   private boolean _selected;

   /**
    * Leaves the reference and name null and the selection flag false until the setters are called.
    */
   public SuspendVm() {

   }

   public SuspendVm(MoRefData vmMoRef, String name, boolean selected) {
      this._vmMoRef = vmMoRef;
      this._name = name;
      this._selected = selected;
   }

   public MoRefData getVmMoRef() {
      return _vmMoRef;
   }

   public void setVmMoRef(MoRefData vmMoRef) {
      this._vmMoRef = vmMoRef;
   }

   public String getName() {
      return _name;
   }

   public void setName(String name) {
      this._name = name;
   }

   public boolean isSelected() {
      return _selected;
   }

   public void setSelected(boolean selected) {
      this._selected = selected;
   }

   @Override
   public String toString() {
      // Each member goes through StringUtils.toStringMemberObject with a leading newline and is
      // then passed through StringUtil.indent; the pieces are joined with commas and closed with a
      // newline and a brace.
      return "SuspendVm {"
            + StringUtil.indent(
            "\n" + StringUtils.toStringMemberObject("_vmMoRef = ", _vmMoRef),false)
            + ","
            + StringUtil.indent(
            "\n" + StringUtils.toStringMemberObject("_name = ", _name),false)
            + ","
            + StringUtil.indent(
            "\n" + StringUtils.toStringMemberObject("_selected = ", _selected),false)
            + "\n}";
   }
}

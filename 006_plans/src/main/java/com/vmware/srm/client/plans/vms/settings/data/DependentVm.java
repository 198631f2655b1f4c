/*
 * Describes one VM that another VM can depend on, as listed in a VM's recovery settings. The full
 * constructor derives display values. A missing VM name becomes localized not-found text built
 * from the VM identity, and a present name is unescaped. The priority group gets a localized
 * label, and a missing group name falls back to text built from the group reference. Setters
 * change single fields without recomputing these derived values. The selected flag decides whether
 * VmRecoverySettingsUpdateHandler sends this VM's identity in an update.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.srm.client.plans.data.PriorityGroup;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.plans.util.RecoverySettingsLocalizationUtil;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.util.StringUtil;

import org.apache.commons.lang.StringUtils;

public class DependentVm implements DrData  {
    /**
     * Localization key for the not-found text; the identifying value is passed as its argument.
     */
    private static final String NAME_NOT_FOUND = "nameNotFound";

    private String _vmIdentity;
    private String _protectedVmName;
    private DependentVmStatus _status;
    private PriorityGroup _priorityGroup;
    private String _priorityGroupLabel;
    private String _protectionGroupName;
    private boolean _selected;
    private boolean _template;

    /**
     * Leaves every field at its default, nulls and false, for filling through setters.
     */
    public DependentVm() {

    }

    public DependentVm(String vmIdentity, String protectedVmName, ManagedObjectReference protectionGroupRef, String protectionGroupName, PriorityGroup priorityGroup, DependentVmStatus status, boolean isSelected, boolean isTemplate) {
        this._vmIdentity = vmIdentity;
        // Null and empty names both take the not-found branch, since StringUtils.isEmpty treats
        // them alike.
        this._protectedVmName = StringUtils.isEmpty(protectedVmName)
                ? PlanL10N.localize(NAME_NOT_FOUND, vmIdentity)
                : MixedUtil.unescapeVimEntityNameSpecialChars(protectedVmName);
        this._priorityGroup = priorityGroup;
        // The label is computed once here and setPriorityGroup does not refresh it, so both must
        // be set together when the group changes.
        this._priorityGroupLabel = RecoverySettingsLocalizationUtil.getLocalizedPriorityGroup(priorityGroup);
        this._selected = isSelected;
        this._template = isTemplate;

        // Without a group name, fall back to a label built from the group's reference value

        if (StringUtils.isEmpty(protectionGroupName)) {
            // With neither a group name nor a reference, the group name stays null.
            if (protectionGroupRef != null) {
                this._protectionGroupName = PlanL10N.localize(NAME_NOT_FOUND, protectionGroupRef.getValue());
            }
        } else {
            this._protectionGroupName = protectionGroupName;
        }

        this._status = status;
    }

    public String getVmIdentity() {
        return _vmIdentity;
    }

    public void setVmIdentity(String vmIdentity) {
        this._vmIdentity = vmIdentity;
    }

    public String getProtectedVmName() {
        return _protectedVmName;
    }

    public void setProtectedVmName(String protectedVmName) {
        this._protectedVmName = protectedVmName;
    }

    public DependentVmStatus getStatus() {
        return _status;
    }

    public void setStatus(DependentVmStatus status) {
        this._status = status;
    }

    public PriorityGroup getPriorityGroup() {
        return _priorityGroup;
    }

    public void setPriorityGroup(PriorityGroup priorityGroup) {
        this._priorityGroup = priorityGroup;
    }

    public String getPriorityGroupLabel() {
        return _priorityGroupLabel;
    }

    public void setPriorityGroupLabel(String priorityGroupLabel) {
        this._priorityGroupLabel = priorityGroupLabel;
    }

    public String getProtectionGroupName() {
        return _protectionGroupName;
    }

    public void setProtectionGroupName(String _protectionGroupName) {
        this._protectionGroupName = _protectionGroupName;
    }

    public boolean isSelected() {
        return _selected;
    }

    public void setSelected(boolean selected) {
        this._selected = selected;
    }

    public boolean isTemplate() {
        return _template;
    }

    public void setTemplate(boolean template) {
        this._template = template;
    }

    @Override
    public String toString() {
        // Lists every field on indented lines, including the derived name and label. The fully
        // qualified StringUtils call avoids a clash with the commons-lang StringUtils imported for
        // the constructor.
        return "DependentVm {" + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_vmIdentity = ", _vmIdentity), false) +  ","
                              + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_protectedVmName = ", _protectedVmName), false) +  ","
                              + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_status = ", _status), false) +  ","
                              + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_priorityGroup = ", _priorityGroup), false) +  ","
                              + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_priorityGroupLabel = ", _priorityGroupLabel), false) +  ","
                              + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_protectionGroupName = ", _protectionGroupName), false) +  ","
                              + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_selected = ", _selected), false) +  ","
                              + StringUtil.indent("\n" + com.vmware.dr.ui.tools.utilities.StringUtils.toStringMemberObject("_template = ", _template), false) 
               + "\n}";
    }
}

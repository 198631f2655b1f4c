/*
 * Names the stage a callout belongs to; toString wraps the constant name in an indented block.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.vim.vmomi.core.util.StringUtil;

public enum CalloutStepType {
    PrePowerOn,
    PostPowerOn,
    RecoveryStep;

    @Override
    public String toString() {
        return "CalloutStepType {" + StringUtil.indent("\n" + "name=" + super.toString(), false) + "\n}";
    }
}

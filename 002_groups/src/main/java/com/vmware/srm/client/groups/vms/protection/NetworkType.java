/*
 * Classifies a protected VM's networks; toString wraps the constant name in a braced block, so it
 * differs from name().
 */
package com.vmware.srm.client.groups.vms.protection;

public enum NetworkType {

    Unknown,
    Network,
    OpaqueNetwork,
    DvsPortGroup,
    NsxBackedDvsPortGroup;

    @Override
    public String toString() {
        return
        "NetworkType { " +
            com.vmware.vim.vmomi.core.util.StringUtil.indent(
                "\nname=" + super.toString(), false)
            +
            "\n}";
    }
}

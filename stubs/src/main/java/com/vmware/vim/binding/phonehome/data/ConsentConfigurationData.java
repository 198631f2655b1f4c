/* Stand-in for the vmodl bindings: the consent settings of a phone-home service. */
package com.vmware.vim.binding.phonehome.data;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class ConsentConfigurationData extends DataObjectImpl {
}

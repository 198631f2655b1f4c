/*
 * Copies name and description from an import/export protection group into protection group
 * settings, and sets the change version to a fixed literal rather than a value from iePg.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;

public class PgSettingsConverter implements ConfigurableConverter {

   protected static final void setBasicSettings(ProtectionGroup.Settings settings, IeProtectionGroup iePg) {
      settings.setChangeVersion("");
      settings.setDescription(iePg.getDescription());
      settings.setName(iePg.getName());
   }
}

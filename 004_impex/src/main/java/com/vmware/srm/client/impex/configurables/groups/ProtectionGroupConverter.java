/*
 * Base for converters that turn a protection group reference into an IeProtectionGroup by reading
 * properties already fetched into the shared PcResult. Subclasses implement fromVmodl and can call
 * setBasicSettings for the common fields.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public abstract class ProtectionGroupConverter implements ConfigurableConverter {

   protected final PcResult _pcResult;

   protected ProtectionGroupConverter(PcResult pcResult) {
      this._pcResult = pcResult;
   }

   public abstract IeProtectionGroup fromVmodl(ManagedObjectReference protectionGroup);

   protected void setBasicSettings(ManagedObjectReference protectionGroup, IeProtectionGroup ieProtectionGroup) {
      // The basicSettings and state properties must have been fetched for this reference; a null
      // settings value fails on getName with NullPointerException.
      ProtectionGroup.Settings settings = (ProtectionGroup.Settings) this._pcResult.getProperty(protectionGroup, "basicSettings");
      ieProtectionGroup.setName(settings.getName());
      ieProtectionGroup.setDescription(settings.getDescription());
      ProtectionGroup.State state = (ProtectionGroup.State) this._pcResult.getProperty(protectionGroup, "state");
      // SrmConfigPgPropertiesConverter.setFromVmodl reads this flag to choose between local and
      // peer provider details, so it must be set before that call.
      ieProtectionGroup.setProtectedSiteLocal(ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state));
   }
}

/*
 * Binds the Hbr provider converter to IeSrmConfigVmProtectionGroup and adds no behaviour of its
 * own.
 */
package com.vmware.srm.client.impex.configurables.groups;

import com.vmware.srm.client.infrastructure.pc.utils.PcResult;

public class SrmConfigHbrProviderSettingsConverter extends HbrProviderSettingsConverter<IeSrmConfigVmProtectionGroup> {

   public SrmConfigHbrProviderSettingsConverter(PcResult pcResult) {
      super(pcResult);
   }
}

/*
 * Extends the inherited property lists used to fetch protection group data. VM protection groups
 * gain the peer group reference. Storage profile protection groups gain VM and consistency group
 * protection info for both the local and the peer side, added after the inherited entries.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr.configurables.groups;

import com.vmware.srm.client.impex.utils.GroupUtil;
import com.vmware.vim.constants.dr.replication.STORAGE_PROFILE_PROTECTION_GROUP;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import org.apache.commons.lang.ArrayUtils;

public class GnrGroupPropsProvider extends GroupUtil.PropsProvider {

   @Override
   protected String[] getVmpgProperties() {
      return (String[]) ArrayUtils.add(super.getVmpgProperties(),
            VM_PROTECTION_GROUP.PEER_.GROUP);
   }

   @Override
   protected String[] getSppgProperties() {
      String[] gnrProps = {
            STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.VM_PROTECTION_INFO,
            STORAGE_PROFILE_PROTECTION_GROUP.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO,
            STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.VM_PROTECTION_INFO,
            STORAGE_PROFILE_PROTECTION_GROUP.PEER_.PROTECTION_INFO_.CONSISTENCY_GROUP_PROTECTION_INFO
      };
      return (String[]) ArrayUtils.addAll(super.getSppgProperties(), gnrProps);
   }
}

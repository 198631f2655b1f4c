/*
 * Converts a network reference into an IeDistributedVirtualPortgroup with id and name, unless it
 * is tagged as an uplink portgroup. In that case the result is null.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vim.Tag;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;

public class DistributedVirtualPortgroupConverter implements ConfigurableConverter {

   /* Tag key that marks a portgroup as a DVS uplink portgroup */
   private static final String UPLINK_PG_TAG = "SYSTEM/DVS.UPLINKPG";

   public static IeDistributedVirtualPortgroup fromVmodl(
         IdBuilder idBuilder,
         PcResult pcResult,
         ManagedObjectReference network) {
      // Uplink portgroups yield null, so callers must check for null before using the result.
      if (isUplink(network, pcResult)) {
         return null;
      }
      IeDistributedVirtualPortgroup ieDvp = new IeDistributedVirtualPortgroup();
      ieDvp.setId(idBuilder.buildId(network));
      String name = (String) pcResult.getProperty(network, "name");
      ieDvp.setName(name);
      return ieDvp;
   }

   /**
    * Only references whose type is exactly "DistributedVirtualPortgroup" are checked. Any other
    * type returns false without reading tags.
    */
   private static boolean isUplink(ManagedObjectReference network, PcResult pcResult) {
      if (!"DistributedVirtualPortgroup".equals(network.getType())) {
         return false;
      }
      // A null or empty tag array means not an uplink. The key test is equals on the constant, so
      // a tag with a null key simply does not match. For example, tags with keys {"A",
      // "SYSTEM/DVS.UPLINKPG"} return true.
      Tag[] tags = (Tag[]) pcResult.tryGetProperty(network, "tag");
      return ArrayUtils.isNotEmpty(tags)
            && Arrays.stream(tags)
            .anyMatch(tag -> UPLINK_PG_TAG.equals(tag.key));
   }
}

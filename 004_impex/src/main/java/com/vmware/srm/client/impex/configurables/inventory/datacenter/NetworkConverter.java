/*
 * Converts a network reference into an IeNetwork with an id from idBuilder and the name from
 * pcResult. Unlike the portgroup converter, it never filters and never returns null.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class NetworkConverter implements ConfigurableConverter {
   public static IeNetwork fromVmodl(
         IdBuilder idBuilder,
         PcResult pcResult,
         ManagedObjectReference network) {
      IeNetwork ieNetwork = new IeNetwork();
      ieNetwork.setId(idBuilder.buildId(network));
      String name = (String) pcResult.getProperty(network, "name");
      ieNetwork.setName(name);
      return ieNetwork;
   }
}

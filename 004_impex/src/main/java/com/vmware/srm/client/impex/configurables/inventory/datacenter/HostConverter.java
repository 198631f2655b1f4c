/*
 * Reads the "host" array property of a given entity and maps each host reference to an IeHost
 * carrying its name and an id from idBuilder.
 */
package com.vmware.srm.client.impex.configurables.inventory.datacenter;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.tool.IdBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

public class HostConverter implements ConfigurableConverter {
   public static List<IeHost> fromVmodl(
         IdBuilder idBuilder,
         PcResult pcResult,
         ManagedObjectReference entity) {
      ManagedObjectReference[] hosts = (ManagedObjectReference[]) pcResult.getProperty(
            entity, "host");
      // A null or zero-length host array gives the immutable empty list instead of a stream over
      // nothing.
      if (ArrayUtils.isEmpty(hosts)) {
         return Collections.emptyList();
      }
      return Arrays
            .stream(hosts)
            .map(host -> {
               IeHost ieHost = new IeHost();
               String name = (String) pcResult.getProperty(host, "name");
               ieHost.setName(name);
               ieHost.setId(idBuilder.buildId(host));
               return ieHost;
            }).collect(Collectors.toList());
   }
}

/*
 * Finds the IP mapping attached to one primary and secondary object pair within a list of IP
 * subnet mappings.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.IPMapping;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

public class IpMappingConverter implements ConfigurableConverter {

   public static IPMapping toVmodl(
         IpSubnetMapper.IPSubnetMapping[] mappings,
         ManagedObjectReference primaryObject,
         ManagedObjectReference secondaryObject) {
      // A null list gives null, and a list with no match also gives null. When several entries
      // match, the first one is used; the objects are compared with equals.
      if (mappings == null) {
         return null;
      }
      return Arrays.stream(mappings)
            .filter(
                  mapping -> primaryObject.equals(mapping.primaryObject)
                        && secondaryObject.equals(mapping.secondaryObject))
            .findFirst()
            .map(IpSubnetMapper.IPSubnetMapping::getIpMapping)
            .orElse(null);
   }

}

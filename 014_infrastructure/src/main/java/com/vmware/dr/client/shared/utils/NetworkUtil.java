/*
 * Answers NSX-backing and uplink questions by reading distributed portgroup configuration through
 * the property collector. Each method first narrows the input to DistributedVirtualPortgroup
 * references, answers without a query when none remain, and otherwise reads one configuration
 * property for just those portgroups. Any other network type counts as neither NSX-backed nor
 * uplink.
 */
package com.vmware.dr.client.shared.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Reads the configuration of distributed portgroups: NSX backing and uplink flag. Other kinds of
 * networks are neither NSX-backed nor uplinks.
 */
public final class NetworkUtil {
   private static final String DVPG_TYPE = "DistributedVirtualPortgroup";
   private static final String BACKING_TYPE = "config.backingType";
   private static final String UPLINK = "config.uplink";
   private static final String NSX = "nsx";

   private NetworkUtil() {
   }

   public static Promise<Boolean> isNsxBacked(ManagedObjectReference network, SrmServersView view) {
      // Anything other than a portgroup, null included, resolves to false at once with no server
      // call.
      if (!isPortgroup(network)) {
         return Promises.resolve(false);
      }
      // NSX::equals with a missing value gives false, so a portgroup whose backing type is unset
      // counts as not NSX-backed.
      return PCUtil.<String>retrieveProperty(view, network, BACKING_TYPE).thenApply(NSX::equals);
   }

   /** Maps every given network to whether it is NSX-backed; null entries are left out. */
   public static Promise<Map<ManagedObjectReference, Boolean>> areNsxBacked(
         Set<ManagedObjectReference> networks, SrmServersView view) {
      Map<ManagedObjectReference, Boolean> result = new HashMap<>();
      // Each non-null network starts as false, so networks that are not portgroups still appear in
      // the map; portgroup entries are overwritten after the query.
      networks.stream().filter(network -> network != null)
            .forEach(network -> result.put(network, false));
      Set<ManagedObjectReference> portgroups = portgroups(networks);
      // With no portgroups the prefilled map is returned without a query; an empty input set gives
      // an empty map.
      if (portgroups.isEmpty()) {
         return Promises.resolve(result);
      }
      return PCUtil.retrieveProperties(view, portgroups, BACKING_TYPE).thenApply(pcResult -> {
         // Any backing type other than the exact text nsx, including a missing one, stores false.
         portgroups.forEach(pg -> result.put(pg, NSX.equals(pcResult.tryGetProperty(pg, BACKING_TYPE))));
         return result;
      });
   }

   /** Whether one of the networks is the uplink portgroup of a distributed switch. */
   public static Promise<Boolean> hasUplinkPortgroup(Set<ManagedObjectReference> networks,
         ServersView view) {
      Set<ManagedObjectReference> portgroups = portgroups(networks);
      if (portgroups.isEmpty()) {
         return Promises.resolve(false);
      }
      // Boolean.TRUE.equals treats a missing uplink flag as false; a single portgroup with the
      // flag set makes the answer true.
      return PCUtil.retrieveProperties(view, portgroups, UPLINK).thenApply(pcResult ->
            portgroups.stream().anyMatch(pg -> Boolean.TRUE.equals(pcResult.tryGetProperty(pg, UPLINK))));
   }

   private static boolean isPortgroup(ManagedObjectReference network) {
      return network != null && DVPG_TYPE.equals(network.getType());
   }

   /**
    * isPortgroup rejects null, so a null entry in the set never reaches a query.
    */
   private static Set<ManagedObjectReference> portgroups(Set<ManagedObjectReference> networks) {
      return networks.stream().filter(NetworkUtil::isPortgroup).collect(Collectors.toSet());
   }
}

/*
 * Adds network mappings to an inventory mapper and then attaches IP customization rules to each
 * mapped pair. It first fetches an IP subnet mapper from the SRM service and content chosen by
 * `_local`. It converts the imported network mappings into a map from vmodl mapping to its rules
 * and adds all keys in one `addNetworkMappings` call. After that succeeds, it adds one IP mapping
 * per entry in parallel. Failures to get the subnet mapper are recorded in the import context,
 * while network mapping failures are only logged here.
 */
package com.vmware.srm.client.impex.importers.mappings;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.mappings.IeIPCustomizationRule;
import com.vmware.srm.client.impex.configurables.mappings.IeNetworkMapping;
import com.vmware.srm.client.impex.configurables.mappings.IpCustomizationRuleConverter;
import com.vmware.srm.client.impex.configurables.mappings.NetworkMappingsConverter;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.IContextUtil;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.impex.utils.MappingUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.vim.binding.dr.IPMapping;
import com.vmware.vim.binding.dr.InventoryMapper;
import com.vmware.vim.binding.dr.InventoryMapperBase;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates network mappings and the IP customization rules attached to them.
 */
public class NetworkMappingsImporter {

   private static final Logger LOGGER =
      LoggerFactory.getLogger(NetworkMappingsImporter.class);

   /**
    * `MappingsImporter` passes the negation of its own flag, so the subnet mapper comes from the
    * opposite side's SRM service.
    */
   private final boolean _local;
   private final InventoryMapper _mapper;
   private final IeNetworkMapping[] _ieNetworkMappings;
   private final InventoryExtractor.InventoryLookup _inventory;


   public NetworkMappingsImporter(
      boolean local,
      InventoryMapper mapper,
      IeNetworkMapping[] ieNetworkMappings,
      InventoryExtractor.InventoryLookup inventory) {
      _local = local;
      _mapper = mapper;
      _ieNetworkMappings = ieNetworkMappings;
      _inventory = inventory;

   }

   /**
    * The second error handler covers both the subnet mapper lookup and the mapping creation. It
    * logs the length as 0 when the imported array is null.
    */
   public Promise<Void> create() {
      return MappingUtil.getIpSubnetMapper(
         IContextUtil.getSrmService(_local), IContextUtil.getSrmContent(_local))
         .onError(error -> {
            LOGGER.warn("Could not get IPSubnetMapper for server with guid '{}'.",
               _mapper._getRef(), error);
            ImpexImportSrmContext.get().addError(ImpexL10N.localize("mappings.network.subnetMapper"), error);
         })
         .thenCompose(remoteIpSubnetMapper -> createNetworkMappings(_mapper, remoteIpSubnetMapper,
            _ieNetworkMappings))
         .onError(error -> LOGGER.warn("Could not create network mappings with length '{}' for server with guid '{}'."
            , _ieNetworkMappings == null ? 0 : _ieNetworkMappings.length, _mapper._getRef(), error));
   }

   private Promise<Void> createNetworkMappings(
      InventoryMapper mapper, IpSubnetMapper ipSubnetMapper, IeNetworkMapping[] networkMappings) {
      // Each key is one vmodl network mapping and its value is the imported rules for that pair.
      // The same map feeds both the batch add and the per-mapping rule calls.
      Map<InventoryMapperBase.NetworkMapping, IeIPCustomizationRule[]> mappingToRule = NetworkMappingsConverter
         .toVmodl(networkMappings, _inventory);

      if (MapUtils.isEmpty(mappingToRule)) {
         LOGGER.debug("No network mappings added.");
         return Promises.resolve(null);
      }

      final FuturePromise<Void> mappingsPromise = new FuturePromise<>();
      mapper.addNetworkMappings(
         mappingToRule.keySet().toArray(new InventoryMapperBase.NetworkMapping[mappingToRule.size()]),
         mappingsPromise);

      // IP customization rules are added only after the batch mapping call succeeds. Each rule
      // targets the primary and secondary objects of a mapping in that batch.
      return mappingsPromise
         .thenCompose(ready -> {
            List<Promise<Void>> promises = createIPCustomizationRules(ipSubnetMapper, mappingToRule);
            if (promises.isEmpty()) {
               LOGGER.debug("No IP customization added.");
               return Promises.resolve(null);
            }
            return Promises
               .all(promises.toArray(new Promise[promises.size()]))
               .thenApply(unused -> null);
         });
   }

   /**
    * Produces one promise per map entry. Entries whose rules convert to nothing still contribute
    * an already-resolved promise.
    */
   private List<Promise<Void>> createIPCustomizationRules(
      IpSubnetMapper ipSubnetMapper, Map<InventoryMapperBase.NetworkMapping, IeIPCustomizationRule[]> mappingToRule) {
      return mappingToRule
         .entrySet()
         .stream()
         .map(entry -> {
               InventoryMapperBase.NetworkMapping mapping = entry.getKey();
               final IeIPCustomizationRule[] rules = entry.getValue();
               return createIPCustomizationRule(
                  ipSubnetMapper,
                  rules,
                  mapping.primaryObject,
                  mapping.secondaryObject);
         })
         .collect(Collectors.toList());
   }

   /**
    * The converter builds the IP mapping using the subnet mapper's server guid. A null result
    * means there is no rule to add, and the method resolves immediately without a server call.
    */
   private Promise<Void> createIPCustomizationRule(
      IpSubnetMapper ipSubnetMapper,
      IeIPCustomizationRule[] rules,
      ManagedObjectReference primary,
      ManagedObjectReference secondary) {
      IPMapping ipMapping = IpCustomizationRuleConverter
         .toVmodl(
            rules,
            ipSubnetMapper._getRef().getServerGuid());
      if (ipMapping == null) {
         return Promises.resolve(null);
      }
      final FuturePromise<Void> addMappingFp = new FuturePromise<>();
      ipSubnetMapper.addIpMapping(primary, secondary, ipMapping, addMappingFp);
      return addMappingFp;
   }
}

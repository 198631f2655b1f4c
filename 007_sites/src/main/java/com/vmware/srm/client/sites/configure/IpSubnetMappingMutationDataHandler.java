/*
 * Carries out an add-or-edit, remove or validate request for the IP subnet mapping of a
 * protected/recovery network pair, chosen by the request's mutation type. Add-or-edit gets the
 * subnet mapper from InventoryMappingUtil and looks up any existing mapping for the pair. It then
 * reuses that mapping's IPMapping or builds a stub with one subnet rule, overwrites the rule from
 * the request, and submits it with addIpMapping. Remove asks the mapper to drop the mapping of the
 * protected network. Validate runs IpSubnetMappingValidator locally without contacting the mapper.
 * Each mapper call is given a FuturePromise as its callback, and that promise is what the caller
 * waits on.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.configure.data.IpSubnetMappingMutationData;
import com.vmware.vim.binding.dr.IPMapping;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.vim.vm.customization.FixedIp;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles modify, remove and validate IP subnet mapping data modification.
 */
@DrInputType(IpSubnetMappingMutationData.class)
public class IpSubnetMappingMutationDataHandler implements SrmRequestHandler {

   /**
    * Address set on the FixedIp of newly created IP settings; populateNewProperties never
    * overwrites it.
    */
   private static final String EMPTY_IPV4_ADDRESS = "0.0.0.0";
   private static final int RULE_NAME_MAX_LEN = 80;
   private static final String RULE_NAMES_SEPARATOR = " -> ";
   /**
    * (80 - 4) / 2 = 38, so two names cut to 38 characters plus the 4-character separator make at
    * most 80 characters.
    */
   private static final int MAX_LEN_PER_NETWORK_NAME = (
         RULE_NAME_MAX_LEN - RULE_NAMES_SEPARATOR.length()) / 2;
   private static final Logger LOGGER =
         LoggerFactory.getLogger(IpSubnetMappingMutationDataHandler.class);

   @Override
   public Promise<? extends DrData> handle(DrData input,
         SrmRequestContext context) {

      IpSubnetMappingMutationData data = (IpSubnetMappingMutationData) input;

      LOGGER.trace("Editing IPSubnetMapping for protectedNetwork : [{}], recoveryNetwork: [{}], type of edit: [{}]",
            data.getProtectedNetwork(), data.getRecoveryNetwork(),
            data.getMutationType());

      // Add-or-edit and remove resolve to DrData.EMPTY once the mapper call completes, while
      // validate resolves at once with the ValidationResult itself.
      switch (data.getMutationType()) {
         case AddOrEdit:
            return modify(context, data).thenApply(aVoid -> DrData.EMPTY);
         case Remove:
            return remove(context, data.getProtectedNetwork(), data.isLocal())
                  .thenApply(aVoid -> DrData.EMPTY);
         case Validate:
            return Promises
                  .resolve(new IpSubnetMappingValidator().validate(data));
         // An unrecognised mutation type yields a rejected promise whose localized message
         // includes the type.
         default:
            return Promises
                  .reject(new RuntimeException(SiteL10N.localize(
                        "networkMappings.editIPSubnetMapping.unknownMutationType",
                        data.getMutationType())));
      }
   }

   private Promise<Void> modify(SrmRequestContext context,
         IpSubnetMappingMutationData data) {
      return InventoryMappingUtil
            .getIpSubnetMapperAndRemoteLogin(context, data.isLocal())
            .thenCompose(ipSubnetMapper -> InventoryMappingUtil
                  .getIpSubnetMapping(ipSubnetMapper, data)
                  .thenCompose(
                        ipSubnetMapping -> addIpMapping(data, ipSubnetMapper,
                              ipSubnetMapping)));
   }

   private Promise<Void> addIpMapping(IpSubnetMappingMutationData data,
         IpSubnetMapper ipSubnetMapper,
         IpSubnetMapper.IPSubnetMapping ipSubnetMapping) {

      // A null mapping means the pair has no rule yet, so a stub is built. Otherwise the existing
      // IPMapping is edited in place, which keeps its name and any fields the request does not
      // set.
      IPMapping ipMapping = ipSubnetMapping == null
            ? createIpMappingStub(data)
            : ipSubnetMapping.ipMapping;

      FuturePromise<Void> voidFP = new FuturePromise<>();

      // The mapper completes voidFP when the server call finishes, and the returned promise
      // follows it.
      ipSubnetMapper.addIpMapping(data.getProtectedNetwork(), data
            .getRecoveryNetwork(), populateNewProperties(ipMapping, data),
            voidFP);

      return voidFP;
   }

   private IPMapping createIpMappingStub(IpSubnetMappingMutationData data) {
      IPMapping ipMapping = new IPMapping();
      IPMapping.SubnetRule subnetRule = new IPMapping.SubnetRule();

      // create stub for name
      String protectedName = data.getProtectedNetworkName();
      String recoveryName = data.getRecoveryNetworkName();
      // Each name is cut to 38 characters. For example, a 50-character protected name and "VM
      // Network" give 38 + 4 + 10 = 52 characters. Both names must be non-null, or substring
      // throws.
      String name = protectedName
            .substring(0, Math.min(protectedName.length(),
                  MAX_LEN_PER_NETWORK_NAME))
            + RULE_NAMES_SEPARATOR + recoveryName
            .substring(0, Math.min(recoveryName.length(),
                  MAX_LEN_PER_NETWORK_NAME));

      ipMapping.setName(name);
      subnetRule.setName(name);

      // Remote settings start out null; populateNewProperties creates them only when the request
      // carries a gateway, DNS servers or a WINS server.
      subnetRule.setRemoteIPSettings(null);
      IPMapping.SubnetRule[] rules = { subnetRule };
      ipMapping.setRules(rules);

      return ipMapping;
   }

   private IPSettings createIpSettingsStub() {
      IPSettings ipSettings = new IPSettings();
      FixedIp ip = new FixedIp();

      ip.setIpAddress(EMPTY_IPV4_ADDRESS);

      ipSettings.setIp(ip);
      return ipSettings;
   }

   private IPMapping populateNewProperties(IPMapping ipMapping,
         IpSubnetMappingMutationData data) {

      // Only the first rule is updated, so an existing mapping with an empty rules array would
      // throw here.
      IPMapping.SubnetRule rule = ipMapping.getRules()[0];
      rule.setLocalSubnet(data.getProtectedSubnet());
      rule.setRemoteSubnet(data.getRecoverySubnet());

      // DNS suffixes are set on the rule itself, whether or not remote IP settings are kept below.
      rule.setDnsSuffixes(data.getDnsSuffixes());

      // When gateway, DNS servers and both WINS servers are all empty, the remote settings are
      // cleared, which discards any that the existing rule held.
      if (ArrayUtils.isEmpty(data.getGateway())
            && ArrayUtils.isEmpty(data.getDnsAddresses())
            && StringUtils.isEmpty(data.getPrimaryWinsServer())
            && StringUtils.isEmpty(data.getSecondaryWinsServer())) {
         rule.setRemoteIPSettings(null);
      } else {
         // Existing settings are reused so that fields not assigned below, such as the fixed IP,
         // keep their values.
         IPSettings ipSettings = rule.getRemoteIPSettings();
         if (ipSettings == null) {
            ipSettings = createIpSettingsStub();
            rule.setRemoteIPSettings(ipSettings);
         }

         ipSettings.setGateway(data.getGateway());
         ipSettings.setDnsServerList(data.getDnsAddresses());
         ipSettings.setPrimaryWINS(data.getPrimaryWinsServer());
         ipSettings.setSecondaryWINS(data.getSecondaryWinsServer());
      }

      return ipMapping;
   }

   private Promise<Void> remove(SrmRequestContext context,
         MoRefData protectedNetwork, boolean isLocal) {
      return
            InventoryMappingUtil
                  .getIpSubnetMapperAndRemoteLogin(context, isLocal)
                  .thenCompose(ipSubnetMapper -> {
                     // Removal is keyed by the protected network alone, and the promise completes
                     // when the mapper invokes the callback.
                     FuturePromise<Void> voidFP = new FuturePromise<>();
                     ipSubnetMapper
                           .removeIpMapping(protectedNetwork, voidFP);
                     return voidFP;
                  });
   }

}

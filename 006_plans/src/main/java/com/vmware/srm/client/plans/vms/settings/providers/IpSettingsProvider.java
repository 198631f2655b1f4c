/*
 * Builds the per-NIC IP customization settings for a VM in a recovery plan.
 * getProtectedVmIPSettings starts two queries: one for the plan's site names and one for the VM's
 * devices and guest id. It then creates one NicSettings per device id, either from stored NicInfo
 * entries or from the VM's ethernet cards. Each NicSettings first receives the IP configuration
 * that the running guest of the protected-site VM reports. Afterwards it receives primary and
 * secondary settings converted from the stored NicInfo arrays. All steps mutate one map keyed by
 * device id, and every Property Collector read goes through the SrmServersView taken from the
 * request context.
 */
package com.vmware.srm.client.plans.vms.settings.providers;

import com.vmware.dr.client.shared.siteName.data.PairSitesNames;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.plans.util.PlanUtil;
import com.vmware.srm.client.plans.vms.settings.data.BaseGeneralIpSettings;
import com.vmware.srm.client.plans.vms.settings.data.DnsSetting;
import com.vmware.srm.client.plans.vms.settings.data.GeneralIpV4Setting;
import com.vmware.srm.client.plans.vms.settings.data.GeneralIpV6Setting;
import com.vmware.srm.client.plans.vms.settings.data.IpSettings;
import com.vmware.srm.client.plans.vms.settings.data.IpType;
import com.vmware.srm.client.plans.vms.settings.data.NicInfoData;
import com.vmware.srm.client.plans.vms.settings.data.NicSettings;
import com.vmware.srm.client.plans.vms.settings.data.WinsSetting;
import com.vmware.srm.client.plans.vms.util.Util;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.dr.recovery.VmRecoverySettings;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.vimext.NicInfo;
import com.vmware.vim.binding.vim.net.DnsConfigInfo;
import com.vmware.vim.binding.vim.net.IpConfigInfo;
import com.vmware.vim.binding.vim.net.IpRouteConfigInfo;
import com.vmware.vim.binding.vim.net.WinNetBIOSConfigInfo;
import com.vmware.vim.binding.vim.vm.GuestInfo;
import com.vmware.vim.binding.vim.vm.customization.DhcpIpGenerator;
import com.vmware.vim.binding.vim.vm.customization.DhcpIpV6Generator;
import com.vmware.vim.binding.vim.vm.customization.FixedIp;
import com.vmware.vim.binding.vim.vm.customization.FixedIpV6;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;
import com.vmware.vim.binding.vim.vm.customization.IpGenerator;
import com.vmware.vim.binding.vim.vm.customization.IpV6Generator;
import com.vmware.vim.binding.vim.vm.device.VirtualDevice;
import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.replication.PROTECTED_VM;
import com.vmware.vim.constants.vim.VIRTUAL_MACHINE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.net.util.IPAddressUtil;

/**
 * For a protected VM in a recovery plan: creates a set of NicSettings from the VM's network cards,
 * taking into account any previously set NicInfo in VmRecoverySettings and the ip settings
 * reported by the guest of the protected site VM.
 */
public class IpSettingsProvider {
   private static final Logger LOGGER = LoggerFactory.getLogger(IpSettingsProvider.class);

   /**
    * Origin strings compared with IpConfigInfo.IpAddress.origin as reported by the guest: manual
    * means static, dhcp means DHCP, linklayer marks an address that is skipped.
    */
   private static final String ORIGIN_MANUAL = "manual";
   private static final String ORIGIN_DHCP = "dhcp";
   private static final String ORIGIN_LINKLAYER = "linklayer";
   /**
    * Compared against the upper-cased address, so both "fe80::1" and "FE80::1" count as IPv6
    * link-local.
    */
   private static final String IPV6_LINK_LOCAL_PREFIX = "FE80";

   private final SrmRequestContext _context;
   /**
    * The request context's view, cast once here; every property retrieval in this class uses it.
    */
   private final SrmServersView _view;

   public IpSettingsProvider(SrmRequestContext context) {
      this._view = (SrmServersView) context.view();
      this._context = context;
   }

   /**
    * Get IP settings of the network cards of a protected VM in a plan
    */
   public Promise<NicSettings[]> getProtectedVmIPSettings(
      final VmRecoverySettings vmSettings,
      final MoRefData protectedVmRef,
      final MoRefData planRef,
      final RecoveryPlan.StateInfo stateInfo, final boolean isConnectedToProtectedSite) {

      // Both requests are created before being combined, and the combining lambda receives the
      // plan data and the VM data together.
      final Promise<PlanInfoData> planInfoDataPromise = getPlanProperties(planRef, stateInfo);
      final Promise<VmInfoData> vmInfoDataPromise = getVmProperties(protectedVmRef);
      return planInfoDataPromise.thenCombineCompose(vmInfoDataPromise, (planInfoData, vmInfoData) -> {

         // Decides the isWindowsGuest flag that every NicSettings built below is given.
         final boolean isWindowsGuest = calculateIsWindowsGuest(vmInfoData.productionVmInfo,
            vmInfoData.protectedSiteVm);
         final Map<Integer, NicSettings> deviceIdToNicSettingsMap = new HashMap<>();

         // Stored NicInfo entries drive the set of NICs only for a plain VirtualMachine reference,
         // with no protected-site connection and customizeIpSettings on. Otherwise the NICs are
         // the VM's ethernet cards, keyed by their device key.
         if ("VirtualMachine".equals(protectedVmRef.getType())
            && !isConnectedToProtectedSite && vmSettings.customizeIpSettings) {
            deviceIdToNicSettingsMap.putAll(getNicSettings(vmSettings.localNetworkInfo, planInfoData, isWindowsGuest));
            // Applied after the local entries, so a remote NicInfo with the same device id
            // replaces the local one in the map.
            deviceIdToNicSettingsMap.putAll(getNicSettings(vmSettings.remoteNetworkInfo, planInfoData, isWindowsGuest));
         } else {
            // Devices that are not VirtualEthernetCard are dropped; a null device array yields no
            // NICs, and the result is then an empty array.
            for (VirtualEthernetCard vCard : getNetworkCards(vmInfoData.devices)) {
               final NicSettings settings = new NicSettings(vCard.key,
                  planInfoData.protectedSiteName,
                  planInfoData.recoverySiteName,
                  planInfoData.isRecoverySiteLocal,
                  isWindowsGuest);

               deviceIdToNicSettingsMap.put(settings.getDeviceId(), settings);
            }
         }

         // The side opposite the recovery site is primary. For example, when the plan state makes
         // the recovery site local, the remote NicInfo array is primary and the local array is
         // secondary.
         final NicInfo[] primaryNicInfos = planInfoData.isRecoverySiteLocal ?
            vmSettings.remoteNetworkInfo : vmSettings.localNetworkInfo;

         final NicInfo[] secondaryNicInfos = planInfoData.isRecoverySiteLocal ?
            vmSettings.localNetworkInfo : vmSettings.remoteNetworkInfo;

         Promise<Map<Integer, NicSettings>> processNetworkInfosPromise =
            processNetworkInfos(deviceIdToNicSettingsMap, primaryNicInfos,
            secondaryNicInfos, vmInfoData.protectedSiteVm);

         // The map values are returned in HashMap iteration order, so the array order is not tied
         // to device ids.
         return processNetworkInfosPromise.thenApply(deviceIdToNicSettingsMapResult -> {
            LOGGER.trace("Found {} nic settings for [{}] in plan [{}]",
               deviceIdToNicSettingsMapResult.size(), protectedVmRef, planRef);
            return deviceIdToNicSettingsMapResult.values().toArray(new NicSettings[deviceIdToNicSettingsMapResult.size()]);
         });
      });
   }

   private Map<Integer, NicSettings> getNicSettings(
      NicInfo[] nicInfo, PlanInfoData planInfoData, boolean isWindowsGuest) {

      // A null array contributes no NICs, so putAll in the caller adds nothing.
      if (nicInfo == null) {
         return Collections.emptyMap();
      }

      // Collectors.toMap throws IllegalStateException if two NicInfo entries in the same array
      // carry the same deviceId.
      return Arrays.stream(nicInfo)
         .map(info ->
            new NicSettings(info.deviceId, planInfoData.protectedSiteName,
               planInfoData.recoverySiteName, planInfoData.isRecoverySiteLocal, isWindowsGuest))
         .collect(Collectors.toMap(settings -> settings.getDeviceId(), setting -> setting));
   }

   private Promise<PlanInfoData> getPlanProperties(MoRefData planRef, RecoveryPlan.StateInfo stateInfo) {
      final PlanInfoData result = new PlanInfoData();

      // Site names are asked of the DrServiceInstance on the same server as the plan, identified
      // by the plan's server guid.
      final MoRefData srmMoRef = new MoRefData("DrServiceInstance",
         "DrServiceInstance",
         planRef.getServerGuid());

      final Promise<? extends PairSitesNames> sitesNamesPromise =
         _context.dispatch("getSrmSiteNames", srmMoRef);

      return sitesNamesPromise.thenApply(sitesNames -> {
         // Which site is local is derived by PlanUtil from the plan state. It determines which
         // name is the protected site and which is the recovery site, and later which NicInfo
         // array is primary.
         result.isRecoverySiteLocal = PlanUtil.isRecoverySiteLocal(stateInfo.state);
         if (result.isRecoverySiteLocal) {
            result.protectedSiteName = sitesNames.getRemoteSiteName();
            result.recoverySiteName = sitesNames.getLocalSiteName();
         } else {
            result.protectedSiteName = sitesNames.getLocalSiteName();
            result.recoverySiteName = sitesNames.getRemoteSiteName();
         }

         return result;
      });
   }

   /**
    * Reads the devices and guest information of a VM.
    * {@code protectedVmRef} is either a VirtualMachine or a DrReplicationProtectedVm.
    */
   private Promise<VmInfoData> getVmProperties(MoRefData protectedVmRef) {

      // A plain VirtualMachine is queried directly for its hardware devices and guest id. A
      // DrReplicationProtectedVm is instead queried for its replicable devices, its protected-site
      // VM and its production VM info.
      if ("VirtualMachine".equals(protectedVmRef.getType())) {
         final PropertyCollector.ObjectSpec objectSpecs = new ObjectSpecBuilder(protectedVmRef).build();

         final PropertyCollector.PropertySpec propSpecs = PCUtil.createPropertySpec("VirtualMachine",
            new String[]{VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE,
            VIRTUAL_MACHINE.GUEST_.GUEST_ID});

         final PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objectSpecs,
            new PropertyCollector.PropertySpec[]{propSpecs});

         final Promise<PcResult> pcResultPromise =
            PCUtil.retrieveProperties(_view, new PropertyCollector.FilterSpec[]{filterSpec});

         return pcResultPromise.thenApply(pcResult -> {
            final VmInfoData result = new VmInfoData();
            result.protectedSiteVm = protectedVmRef;
            // tryGetProperty is used here, so a missing property can leave devices or the guest id
            // null instead of failing the read.
            result.devices = (VirtualDevice[]) pcResult.tryGetProperty(protectedVmRef,
               VIRTUAL_MACHINE.CONFIG_.HARDWARE_.DEVICE);

            final String guestId = (String) pcResult.tryGetProperty(protectedVmRef,
               VIRTUAL_MACHINE.GUEST_.GUEST_ID);

            // A ProductionVmInfo is built only to carry the guest id, so calculateIsWindowsGuest
            // can treat both reference types alike. Without a guest id it stays null, and the VM
            // is later treated as a Windows guest.
            if (guestId != null) {
               result.productionVmInfo = new ProtectedVm.ProductionVmInfo();
               result.productionVmInfo.guestId = guestId;
            }

            return result;
         });
      } else {

         final PropertyCollector.ObjectSpec objectSpecs = new ObjectSpecBuilder(protectedVmRef).build();

         final PropertyCollector.PropertySpec propSpecs = PCUtil.createPropertySpec("DrReplicationProtectedVm",
            new String[]{PROTECTED_VM.VM_INFO_.REPLICABLE_DEVICE,
            PROTECTED_VM.VM_INFO_.VM,
            "productionVmInfo"});

         final PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objectSpecs,
            new PropertyCollector.PropertySpec[]{propSpecs});

         final Promise<PcResult> pcResultPromise =
            PCUtil.retrieveProperties(_view, new PropertyCollector.FilterSpec[]{filterSpec});

         return pcResultPromise.thenApply(pcResult -> {
            final VmInfoData result = new VmInfoData();
            result.devices = (VirtualDevice[]) pcResult.getProperty(protectedVmRef,
               PROTECTED_VM.VM_INFO_.REPLICABLE_DEVICE);

            // The protected-site VM reference comes from the protected VM's info, and the guest IP
            // query later runs against that VM.
            result.protectedSiteVm = new MoRefData((ManagedObjectReference) pcResult.getProperty(protectedVmRef,
               PROTECTED_VM.VM_INFO_.VM));

            result.productionVmInfo = (ProtectedVm.ProductionVmInfo) pcResult.getProperty(protectedVmRef,
               "productionVmInfo");

            return result;
         });
      }
   }

   private Promise<Map<Integer, NicSettings>> processNetworkInfos(
      final Map<Integer, NicSettings> nicSettingsMap,
      final NicInfo[] primaryNicInfos,
      final NicInfo[] secondaryNicInfos,
      final MoRefData protectedSiteVm) {

      // No NICs means no guest queries are issued; the empty map is returned directly.
      if (MapUtils.isEmpty(nicSettingsMap)) {
         return Promises.resolve(nicSettingsMap);
      }

      final Promise<Map<Integer, NicSettings>> nicSettingsMapPromise =
         loadProtectedSiteIpSettings(nicSettingsMap, protectedSiteVm);

      return nicSettingsMapPromise.thenApply(nicSettingsMapResult -> {

         // Without any stored NicInfo, only the guest-reported settings already applied to the map
         // are returned.
         if (ArrayUtils.isEmpty(primaryNicInfos) &&
            ArrayUtils.isEmpty(secondaryNicInfos)) {
            return nicSettingsMap;
         }

         // NicInfo entries whose device id has no NicSettings are ignored.
         loadIpSettings(nicSettingsMap, primaryNicInfos, true);
         // Primary settings are applied before secondary ones. Each goes to its own NicSettings
         // field, so neither overwrites the other.
         loadIpSettings(nicSettingsMap, secondaryNicInfos, false);

         return nicSettingsMap;
      });
   }

   private Promise<Map<Integer, NicSettings>> loadProtectedSiteIpSettings(
      final Map<Integer, NicSettings> nicSettingsMap, final MoRefData protectedSiteVm) {

      final List<Promise<DeviceIpSettings>> promisesList = new ArrayList<>();
      // One guest query is issued per device id in the map, all against the same protected-site
      // VM.
      for (final Map.Entry<Integer, NicSettings> entry : nicSettingsMap.entrySet()) {
         final Integer deviceId = entry.getKey();
         promisesList.add(getProtectedSiteIpSettings(protectedSiteVm, deviceId));
      }

      // After all queries finish, results are read back by the promise that produced them. A null
      // result, for a guest that is not running or lacks the NIC, leaves that NicSettings without
      // protected-site settings.
      return Promises.all(promisesList.toArray(new Promise[promisesList.size()])).thenApply(resultAccessor -> {
         for (Promise<DeviceIpSettings> promise : promisesList) {
            DeviceIpSettings deviceIpSettings = resultAccessor.getResult(promise);
            if (deviceIpSettings != null) {
               // The lookup uses the device id carried in the result, which is the same key the
               // query was started for, so the entry exists.
               NicSettings cardSetting = nicSettingsMap.get(deviceIpSettings.deviceId);
               cardSetting.setProtectedSiteIpSettings(deviceIpSettings.ipSettings);
            }
         }
         return nicSettingsMap;
      });
   }

   /**
    * Sets the primary or secondary ip settings of the nics from the previously
    * set devices ip customization info.
    */
   private void loadIpSettings(Map<Integer, NicSettings> nicSettingsMap,
      NicInfo[] nicInfos, boolean primary) {
      // A null array is a no-op, like an array whose device ids match no NicSettings.
      if (nicInfos == null) {
         return;
      }

      for (NicInfo nicInfo: nicInfos) {
         NicSettings cardSetting = nicSettingsMap.get(nicInfo.deviceId);
         if (cardSetting != null) {
            if (primary) {
               // A fresh IpSettings is built for each entry, so each NicSettings receives its own
               // instance.
               cardSetting.setPrimaryIpSettings(createIpSettings(nicInfo));
            } else {
               cardSetting.setSecondaryIpSettings(createIpSettings(nicInfo));
            }
         }
      }
   }

   /**
    * Converts one stored NicInfo into the UI settings model. IPv4 and IPv6 come from its
    * customization IPSettings, DNS servers from that IPSettings with suffixes from the NicInfo
    * itself, and WINS from the IPSettings.
    */
   private static IpSettings createIpSettings(NicInfo source) {
      IPSettings ipSettings = source.ipSettings;
      IpSettings result = new IpSettings();

      result.setDeviceId(source.deviceId);
      result.setIpV4(createGeneralIpV4Settings(ipSettings));
      result.setIpV6(createGeneralIpV6Settings(ipSettings));
      configureDns(source, result);
      configureWinsServers(ipSettings, result);

      return result;
   }

   /**
    * Returns null when no IPv4 generator is set or when it is neither FixedIp nor DhcpIpGenerator.
    * Only a FixedIp carries an address, a mask and gateways.
    */
   private static GeneralIpV4Setting createGeneralIpV4Settings(IPSettings ipSettings) {
      GeneralIpV4Setting ipV4 = null;
      if (ipSettings.ip != null) {
         final IpGenerator ip = ipSettings.ip;
         if (ip instanceof FixedIp) {
            ipV4 = new GeneralIpV4Setting();
            ipV4.setType(IpType.STATIC);
            ipV4.setIpAddress(((FixedIp) ipSettings.ip).ipAddress);
            ipV4.setSubnetMask(ipSettings.subnetMask);
            // The first two gateway entries become the default and alternate gateways.
            // Util.getItemIfExists is used, so short or absent lists do not index out of range.
            ipV4.setDefaultGateway(Util.getItemIfExists(ipSettings.gateway, 0));
            ipV4.setAlternateGateway(Util.getItemIfExists(ipSettings.gateway, 1));
         } else if (ip instanceof DhcpIpGenerator) {
            ipV4 = new GeneralIpV4Setting();
            ipV4.setType(IpType.DHCP);
         }
      }

      return ipV4;
   }

   private static GeneralIpV6Setting createGeneralIpV6Settings(IPSettings ipSettings) {
      GeneralIpV6Setting ipV6 = null;
      if (ipSettings.ipV6Spec != null && ArrayUtils.isNotEmpty(ipSettings.ipV6Spec.ip)) {
         // Only the first IPv6 generator is examined, and any further entries in ipV6Spec.ip are
         // ignored.
         final IpV6Generator ip = ipSettings.ipV6Spec.ip[0];
         if (ip instanceof FixedIpV6) {
            ipV6 = new GeneralIpV6Setting();
            ipV6.setType(IpType.STATIC);
            final FixedIpV6 fixedIpv6 = (FixedIpV6) ip;
            ipV6.setIpAddress(fixedIpv6.ipAddress);
            // The FixedIpV6 subnetMask field is passed as the prefix length of the setting.
            ipV6.setSubnetPrefixLength(fixedIpv6.subnetMask);
            ipV6.setDefaultGateway(Util.getItemIfExists(ipSettings.ipV6Spec.gateway, 0));
            ipV6.setAlternateGateway(Util.getItemIfExists(ipSettings.ipV6Spec.gateway, 1));
         } else if (ip instanceof DhcpIpV6Generator) {
            ipV6 = new GeneralIpV6Setting();
            ipV6.setType(IpType.DHCP);
         }
      }
      return ipV6;
   }

   /**
    * Defaults to true in both fallback cases: when there is no protected-site VM, and when there
    * is no production VM info. Otherwise the guest id decides, for example "windows9_64Guest"
    * gives true and "rhel7_64Guest" gives false.
    */
   private boolean calculateIsWindowsGuest(final ProtectedVm.ProductionVmInfo productionVmInfo,
      final MoRefData protectedSiteVm) {
      final boolean result;

      if (protectedSiteVm == null) {
         LOGGER.trace("Failed to find protected site VM");
         return true;
      }

      if (productionVmInfo != null) {
         result = productionVmInfo.guestId.toLowerCase().startsWith("win");
      } else {
         LOGGER.trace("Virtual Machine does not have VMware tools.");
         result = true;
      }

      return result;
   }

   /**
    * Keeps the devices in their original order, filtered to ethernet cards; a null array gives an
    * empty list.
    */
   private List<VirtualEthernetCard> getNetworkCards(final VirtualDevice[] devices) {
      List<VirtualEthernetCard> ethernetCards = new ArrayList<>();
      if (devices == null) {
         return ethernetCards;
      }

      for (final VirtualDevice device : devices) {
         if (device instanceof VirtualEthernetCard) {
            ethernetCards.add((VirtualEthernetCard)device);
         }
      }

      return ethernetCards;
   }

   /**
    * Retrieves ip settings from the guest info of the protected site VM for the given device id.
    * Returns null if the guest is not running or has no such NIC, otherwise a probably partially
    * filled instance of IpSettings.
    */
   private Promise<IpSettingsProvider.DeviceIpSettings> getProtectedSiteIpSettings(
      final MoRefData protectedSiteVm, final int deviceId) {

      // Reads the whole "guest" property of the protected-site VM; the NIC for the device id is
      // picked out of it afterwards.
      final PropertyCollector.ObjectSpec objectSpecs = new ObjectSpecBuilder(protectedSiteVm).build();
      final PropertyCollector.PropertySpec propSpecs = PCUtil.createPropertySpec("VirtualMachine",
         new String[]{"guest"});
      final PropertyCollector.FilterSpec filterSpec = PCUtil.createFilterSpec(objectSpecs,
         new PropertyCollector.PropertySpec[]{propSpecs});

      final Promise<PcResult> guestInfoResultPromise =
         PCUtil.retrieveProperties(_view, new PropertyCollector.FilterSpec[]{filterSpec});

      return guestInfoResultPromise.thenApply(pcResult -> {
         final GuestInfo guestInfo = (GuestInfo) pcResult.tryGetProperty(protectedSiteVm, "guest");
         // Only a running guest is used, because guest-reported network data is what gets read
         // below.
         if (guestInfo != null && guestInfo.guestState.equals(GuestInfo.GuestState.running.toString())) {

            // The NIC matching deviceId is looked up in the guest info; when none matches,
            // getNicInfo returns null and the method yields null.
            final NicInfoData nicInfoData = NicInfoData.createNicInfoData(guestInfo, deviceId);

            if (nicInfoData.getNicInfo() != null) {
               final IpSettingsProvider.DeviceIpSettings result =
                  new IpSettingsProvider.DeviceIpSettings();

               result.deviceId = deviceId;
               // The guest's IP stacks are passed along because gateways, stack-level DNS and DNS
               // suffixes come from them, not from the NIC.
               result.ipSettings = getIpSettings(nicInfoData, guestInfo.ipStack);

               return result;
            }
         }

         return null;
      });
   }

   /**
    * Creates ip settings partially filled with data from the {@code source} NIC's ip and dns
    * configuration and from {@code stackInfos}: gateways, dns servers and dns suffixes.
    * Only the first IPv4 and the first IPv6 address of the NIC are used. DNS servers are
    * set only when a static configuration is found.
    */
   private IpSettings getIpSettings(final NicInfoData source, final GuestInfo.StackInfo[] stackInfos) {
      if (source == null) {
         return null;
      }

      final IpSettings result = new IpSettings();
      // Starts as DHCP DNS with empty servers; it switches to static only if a static IPv4 or IPv6
      // address is found below.
      result.setDns(new DnsSetting(IpType.DHCP, "", ""));
      result.setDeviceId(source.getNicInfo().deviceConfigId);
      // nic info could have both optional ip and dns configurations
      final IpConfigInfo ipConfig = source.getNicInfo().ipConfig;
      final DnsConfigInfo dnsConfig = source.getNicInfo().dnsConfig;

      boolean isIpV4Static = false;
      boolean isIpV6Static = false;

      LOGGER.trace("Getting IP settings for NIC {}", source.getNicInfo().deviceConfigId);

      // With no IP config or no addresses, the result keeps only the device id, DHCP DNS, suffixes
      // and WINS data.
      if (ipConfig != null && ArrayUtils.isNotEmpty(ipConfig.ipAddress)) {
         // A NIC can have several ip addresses. The first found IPv4 and IPv6 addresses
         // are taken as the settings of the NIC.
         final List<IpAddressInfoData> ipAddressInfoDataList = pickAllIpAddressesFrom(source);
         for (IpAddressInfoData ipData : ipAddressInfoDataList) {
            final String ipAddress = ipData.ipAddress;
            if (StringUtils.isEmpty(ipAddress)) {
               LOGGER.warn("No suitable IP settings found.");
               continue;
            }

            BaseGeneralIpSettings ips = null;
            // Any address that is not an IPv6 literal, even a malformed one, is handled as IPv4.
            final boolean isIpV6 = IPAddressUtil.isIPv6LiteralAddress(ipAddress);
            if (isIpV6) {
               if (result.getIpV6() == null) {
                  ips = createGeneralIpV6Settings(ipData);
                  result.setIpV6((GeneralIpV6Setting) ips);
                  // These flags record whether the chosen address of each family is static, and
                  // they later decide whether DNS servers are read at all.
                  isIpV6Static = ips.getType() == IpType.STATIC;
                  LOGGER.trace("IPv6 configuration found: {}", ipData);
               }
            } else {
               if (result.getIpV4() == null) {
                  ips = createGeneralIpV4Settings(ipData);

                  result.setIpV4((GeneralIpV4Setting) ips);
                  isIpV4Static = ips.getType() == IpType.STATIC;
                  LOGGER.trace("IPv4 configuration found: {}", ipData);
               }
            }

            if (ips == null) {
               // an address of the same family was already taken
               LOGGER.trace("Skip {}", ipData);
               continue;
            }

            // Gateways
            final String[] gateways =
               extractGatewaysFrom(stackInfos, source.getNicIndex(), isIpV6);
            // Gateways are collected for every chosen address, but they are applied only to a
            // static configuration.
            LOGGER.trace("Gateways: {}", ArrayUtils.toString(gateways));
            if (IpType.STATIC.equals(ips.getType())) {
               ips.setDefaultGateway(Util.getItemIfExists(gateways, 0));
               ips.setAlternateGateway(Util.getItemIfExists(gateways, 1));
            }
         }
      }

      final DnsSetting dnsSetting = result.getDns();

      // DNS servers are only taken for a static configuration
      if (isIpV4Static || isIpV6Static) {
         dnsSetting.setType(IpType.STATIC);

         // Only DNS servers of a family whose chosen address is static are kept. For example,
         // static IPv4 with DHCP IPv6 keeps IPv4 servers only.
         final DnsInfoData dnsInfoData =
            extractDnsInfoData(stackInfos, dnsConfig, isIpV4Static, isIpV6Static);

         LOGGER.trace("DNS configuration: {}", dnsInfoData);
         dnsSetting.setPreferredServer(dnsInfoData.preferredDns);
         dnsSetting.setAlternateServer(dnsInfoData.alternateDns);
      }
      // Suffixes are set whether or not the configuration is static, and they stay null when the
      // first stack has none.
      dnsSetting.setSuffixes(getDnsSuffixesFrom(stackInfos));

      // WINS servers are only read from a Windows NetBIOS configuration
      if (source.getNicInfo().netBIOSConfig instanceof WinNetBIOSConfigInfo) {
         // WINS values are copied only from a Windows NetBIOS configuration; any other kind only
         // logs a warning and leaves WINS unset.
         WinNetBIOSConfigInfo winsInfo =
            (WinNetBIOSConfigInfo)(Object) source.getNicInfo().netBIOSConfig;

         result.setWins(new WinsSetting(winsInfo.primaryWINS, winsInfo.secondaryWINS));
      } else if (source.getNicInfo().netBIOSConfig == null) {
         LOGGER.warn("No NetBIOSConfig found. Probably the VM's OS does not support such kind of configuration (ex. Linux OS)");
      } else {
         LOGGER.warn("Unsupported NetBIOSConfig: {}", source.getNicInfo().netBIOSConfig);
      }

      return result;
   }

   /**
    * Returns static ip settings if the given ip address is a static one otherwise dhcp.
    * The subnet mask is calculated from the prefix length.
    */
   private static GeneralIpV4Setting createGeneralIpV4Settings(IpAddressInfoData ipData) {
      // A DHCP address yields a DHCP setting with no address or mask; a null input yields null.
      GeneralIpV4Setting ipV4 = null;
      if (ipData != null) {
         ipV4 = new GeneralIpV4Setting();
         if (ipData.dhcp) {
            ipV4.setType(IpType.DHCP);
         } else {
            ipV4.setIpAddress(ipData.ipAddress);
            // The guest reports a prefix length, and Util.calcIpv4SubnetMask converts it into the
            // mask form the setting holds.
            ipV4.setSubnetMask(Util.calcIpv4SubnetMask(ipData.prefixLength));
            ipV4.setType(IpType.STATIC);
         }
      }

      return ipV4;
   }

   /**
    * Returns static ip settings if the given ip address is a static one otherwise dhcp.
    */
   private static GeneralIpV6Setting createGeneralIpV6Settings(IpAddressInfoData ipData) {
      // Unlike IPv4, the prefix length is stored as is, because IPv6 settings keep a prefix length
      // rather than a mask.
      GeneralIpV6Setting ipV6 = null;
      if (ipData != null) {
         ipV6 = new GeneralIpV6Setting();
         if (ipData.dhcp) {
            ipV6.setType(IpType.DHCP);
         } else {
            ipV6.setIpAddress(ipData.ipAddress);
            ipV6.setSubnetPrefixLength(ipData.prefixLength);
            ipV6.setType(IpType.STATIC);
         }
      }

      return ipV6;
   }

   /**
    * Extract dns info data in the following order:
    * 1. Get data from {@code dnsConfig} if it's not NULL.
    * 2. Get system dns data stored on stackInfos[0]
    * IpV6 dns servers are returned only if {@code filterIpV6} is set and
    * IpV4 dns servers only if {@code filterIpV4} is set.
    */
   private static DnsInfoData extractDnsInfoData(final GuestInfo.StackInfo[] stackInfos,
      final DnsConfigInfo dnsConfig, final boolean filterIpV4, final boolean filterIpV6) {

      final DnsInfoData result;
      // A non-null NIC DNS config wins even if its address list is empty. In that case the result
      // is empty, with no fallback to the stack's DNS config.
      if (dnsConfig != null) {
         LOGGER.trace("Searching for DNS in DnsConfigInfo#ipAddress");
         result = getDnsInfoFrom(dnsConfig.ipAddress, filterIpV4, filterIpV6);
      } else if (ArrayUtils.isNotEmpty(stackInfos)
            && stackInfos[0].dnsConfig != null) {
         LOGGER.trace("Searching for DNS in StackInfo#dnsConfig#ipAddress");
         // Only the first IP stack is consulted for system DNS servers.
         result = getDnsInfoFrom(stackInfos[0].dnsConfig.ipAddress, filterIpV4, filterIpV6);
      } else {
         LOGGER.trace("No DNS servers found. Return an empty object.");
         result = new DnsInfoData();
      }

      return result;
   }

   /**
    * Precondition: ipConfig of the NIC is not null, which the only caller checks first.
    */
   private static List<IpAddressInfoData> pickAllIpAddressesFrom(final NicInfoData nicInfo) {
      final List<IpAddressInfoData> results = new ArrayList<>();
      if (ArrayUtils.isEmpty(nicInfo.getNicInfo().ipConfig.ipAddress)) {
         return results;
      }

      // Link-local addresses are skipped, and the rest keep the guest's order, which the caller
      // relies on to pick the first of each family.
      for (IpConfigInfo.IpAddress ip : nicInfo.getNicInfo().ipConfig.ipAddress) {
         if (!isLinkLocal(ip)) {
            final IpAddressInfoData result = new IpAddressInfoData();
            result.ipAddress = ip.ipAddress;
            result.prefixLength = ip.prefixLength;

            // Any origin other than dhcp leaves dhcp false, so a null or unknown origin counts as
            // static.
            if (ORIGIN_MANUAL.equals(ip.origin)) {
               result.dhcp = false;
            } else if (ORIGIN_DHCP.equals(ip.origin)) {
               result.dhcp = true;
            } else if (StringUtils.isNotEmpty(ip.ipAddress)) {
               result.dhcp = false;
            }

            results.add(result);
         }
      }

      return results;
   }

   /**
    * An address is link-local when its origin is linklayer. When the origin is null it is
    * link-local only if the address starts with FE80. A manual or dhcp address starting with FE80
    * is kept.
    */
   private static boolean isLinkLocal(IpConfigInfo.IpAddress ip) {
      return ORIGIN_LINKLAYER.equals(ip.origin) ||
         ip.origin == null && isLinkLocal(ip.ipAddress);
   }

   private static boolean isLinkLocal(String ip) {
      return ip.toUpperCase().startsWith(IPV6_LINK_LOCAL_PREFIX);
   }

   /**
    * Returns an object with empty server strings when the array is empty or nothing suitable
    * remains.
    */
   private static DnsInfoData getDnsInfoFrom(final String[] ipAddresses,
      final boolean filterIpV4, final boolean filterIpV6) {
      if (ArrayUtils.isEmpty(ipAddresses)) {
         return new DnsInfoData();
      }

      final List<String> ipV4Addresses = new ArrayList<>();
      final List<String> ipV6Addresses = new ArrayList<>();

      LOGGER.trace("Filter IPv4 DNS? : {}", filterIpV4);
      LOGGER.trace("Filter IPv6 DNS? : {}", filterIpV6);

      // The filter flags include a family rather than exclude it: IPv6 servers are kept only when
      // filterIpV6 is true, and IPv4 servers only when filterIpV4 is true. Other strings are
      // logged and ignored.
      for (final String dnsAddress : ipAddresses) {
         if (IPAddressUtil.isIPv6LiteralAddress(dnsAddress)) {
            if (filterIpV6) {
               LOGGER.trace("IPv6 DNS found: {}", dnsAddress);
               ipV6Addresses.add(dnsAddress);
            }
         } else if (IPAddressUtil.isIPv4LiteralAddress(dnsAddress)) {
            if (filterIpV4) {
               LOGGER.trace("IPv4 DNS found: {}", dnsAddress);
               ipV4Addresses.add(dnsAddress);
            }
         } else {
            LOGGER.warn("Invalid IP address found while searching for a DNS server: {}", dnsAddress);
         }
      }

      final DnsInfoData result = new DnsInfoData();
      // Pairs are preferred over single servers, and IPv4 over IPv6 within each. For example, one
      // IPv4 and two IPv6 servers yield the IPv6 pair, while one IPv4 and one IPv6 server yield
      // only the IPv4 server as preferred.
      if (ipV4Addresses.size() >= 2) {
         // Get IPv4
         result.preferredDns = ipV4Addresses.get(0);
         result.alternateDns = ipV4Addresses.get(1);
      } else if (ipV6Addresses .size() >= 2) {
         // Get IPv6
         result.preferredDns = ipV6Addresses.get(0);
         result.alternateDns = ipV6Addresses.get(1);
      } else if (ipV4Addresses.size() == 1) {
         result.preferredDns = ipV4Addresses.get(0);
      } else if (ipV6Addresses.size() == 1) {
         result.preferredDns = ipV6Addresses.get(0);
      } else {
         LOGGER.warn("No DNS servers found.");
      }

      return result;
   }

   /**
    * Extract the gateway ip addresses of the default routes of the first ip stack that point to
    * the device with the given {@code nicIndex}, skipping link-local gateways.
    * @param isIpV6 if true then gateways should be for IPv6
    */
   private static String[] extractGatewaysFrom(final GuestInfo.StackInfo[] stackInfos,
         final int nicIndex, final boolean isIpV6) {
      // Returns an empty array, never null, when the first stack has no routes or none match.
      final List<String> result = new ArrayList<>();

      if (ArrayUtils.isNotEmpty(stackInfos) && stackInfos[0].ipRouteConfig != null
            && stackInfos[0].ipRouteConfig.ipRoute != null) {

         for (final IpRouteConfigInfo.IpRoute ipRoute : stackInfos[0].ipRouteConfig.ipRoute) {
            // A route matches when its gateway device string equals the NIC index, for example
            // index 0 and device "0". It must also have a non-link-local gateway address and be a
            // default route of the requested family.
            if (ipRoute.gateway != null
                  && ipRoute.gateway.device.equals(Integer.toString(nicIndex))
                  && ipRoute.gateway.ipAddress != null
                  && !isLinkLocal(ipRoute.gateway.ipAddress)
                  && isGateway(ipRoute.network, ipRoute.prefixLength, isIpV6)) {
               result.add(ipRoute.gateway.ipAddress);
            }
         }
      }

      // Gateways keep route order, so the first match becomes the default gateway and the second
      // the alternate.
      return result.toArray(new String[result.size()]);
   }

   private static boolean isGateway(final String networkIp, final int prefixLength,
         final boolean isIpV6) {
      // a default route has the unspecified network address and prefix length 0
      return isIpV6 ? networkIp.equals("::") && prefixLength == 0
         : networkIp.equals("0.0.0.0") && prefixLength == 0;
   }

   /**
    * Dns suffixes are taken from the first ip stack of the Vm Guest information rather than
    * from the NicInfo#dnsSuffixes.
    */
   private static String[] getDnsSuffixesFrom(GuestInfo.StackInfo[] stackInfos) {
      String[] result = null;
      if (ArrayUtils.isNotEmpty(stackInfos) && stackInfos[0].dnsConfig != null) {
         final String[] dnsSuffixes = stackInfos[0].dnsConfig.searchDomain;
         if (ArrayUtils.isNotEmpty(dnsSuffixes)) {
            // The search domains are copied into a new array, so later changes to the result do
            // not touch the guest info.
            result = new String[dnsSuffixes.length];
            for (int i = 0; i < dnsSuffixes.length; i++) {
               result[i] = dnsSuffixes[i];
            }
         }
      }

      return result;
   }

   private static void configureDns(final NicInfo source, final IpSettings result) {
      IPSettings ipSettings = source.ipSettings;
      String primaryDns = Util.getItemIfExists(ipSettings.dnsServerList, 0);
      String secondaryDns = Util.getItemIfExists(ipSettings.dnsServerList, 1);
      // An empty or null server list marks the DNS as DHCP; any server makes it static.
      final boolean isDhcp = ArrayUtils.isEmpty(ipSettings.dnsServerList);

      // Suffixes here come from the stored NicInfo, while guest-reported settings take theirs from
      // the first IP stack.
      String[] dnsSuffixes = source.dnsSuffixes;
      result.setDns(new DnsSetting(isDhcp ? IpType.DHCP : IpType.STATIC,
         primaryDns, secondaryDns, dnsSuffixes));
   }

   private static void configureWinsServers(final IPSettings ipSettings, final IpSettings result) {
      // Both WINS values are copied as stored, including nulls.
      result.setWins(new WinsSetting(ipSettings.primaryWINS, ipSettings.secondaryWINS));
   }

   /**
    * Both servers default to empty strings, so callers pass "" rather than null to DnsSetting when
    * no server was found.
    */
   private static class DnsInfoData {
      private String preferredDns = "";
      private String alternateDns = "";

      @Override
      public String toString() {
         return "DnsInfoData [preferredDns=" + preferredDns + ", alternateDns=" + alternateDns + "]";
      }
   }

   /**
    * One non-link-local guest address; dhcp defaults to false, so the address is static unless its
    * origin is dhcp.
    */
   private static class IpAddressInfoData {
      private String ipAddress;
      private int prefixLength;
      private boolean dhcp;

      @Override
      public String toString() {
         return "IpAddressInfoData [ipAddress=" + ipAddress +
            ", prefixLength=" + prefixLength + ", dhcp=" + dhcp + "]";
      }
   }

   /**
    * Site names oriented by the plan state, filled in by getPlanProperties once the site names
    * arrive.
    */
   private static class PlanInfoData {
      private String recoverySiteName;
      private String protectedSiteName;
      private boolean isRecoverySiteLocal;
   }

   /**
    * Devices, the VM to ask for guest data, and the guest id source, filled the same way for both
    * reference types.
    */
   private static class VmInfoData {
      private VirtualDevice[] devices;
      private MoRefData protectedSiteVm;
      private ProtectedVm.ProductionVmInfo productionVmInfo;
   }

   /**
    * Helper DTO to hold the device id described by ip settings instance.
    */
   private static class DeviceIpSettings {
      /**
       * The device id the guest query was started for, used to find the NicSettings to update.
       */
      private Integer deviceId;
      private IpSettings ipSettings;
   }
}

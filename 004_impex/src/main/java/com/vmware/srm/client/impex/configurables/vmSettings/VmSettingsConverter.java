/*
 * Converts per-VM recovery settings in both directions between the server's VMODL objects
 * (VmSettingsMapping wrapping VmRecoverySettings) and the IE objects (IeVmSettings, IeNicInfo,
 * IeIPSettings). On export, the public fromVmodl maps each server mapping through a private
 * fromVmodl. That method resolves the VM key to an IE ID and copies basic settings, dependent VMs,
 * callouts and NICs. On import, toVmodl resolves each IE ID to an instance UUID and drops
 * unresolved or duplicate entries. It then builds mappings through toVmSettingsMapping, which
 * takes status fields from the current server settings; only VMs that end up with a status are
 * returned. The one VmKeysLookup is used in both directions, and the import path needs an
 * ImpexImportSrmContext from ImpexImportSrmContext.get().
 */
package com.vmware.srm.client.impex.configurables.vmSettings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.srm.client.impex.configurables.common.CalloutConverter;
import com.vmware.srm.client.impex.configurables.common.IeRecoveryCallout;
import com.vmware.srm.client.impex.importers.inventory.InventoryExtractor.VmKeysLookup;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.vim.binding.dr.recovery.RecoverySettingsRepository.VmSettingsMapping;
import com.vmware.vim.binding.dr.recovery.VmRecoverySettings;
import com.vmware.vim.binding.dr.vimext.NicInfo;
import com.vmware.vim.binding.vim.VirtualMachine.PowerState;
import com.vmware.vim.binding.vim.vm.customization.DhcpIpGenerator;
import com.vmware.vim.binding.vim.vm.customization.DhcpIpV6Generator;
import com.vmware.vim.binding.vim.vm.customization.FixedIp;
import com.vmware.vim.binding.vim.vm.customization.FixedIpV6;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;
import com.vmware.vim.binding.vim.vm.customization.IPSettings.IpV6AddressSpec;
import com.vmware.vim.binding.vim.vm.customization.IpGenerator;
import com.vmware.vim.binding.vim.vm.customization.IpV6Generator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts VM recovery settings between VMODL objects and IE objects.
 */
public class VmSettingsConverter implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(VmSettingsConverter.class);

   /**
    * Converts VMODL VM settings mapping to an IE VM Settings object {@link IeVmSettings}.
    *
    * @param vmSettingMappings List of vm settings mapping object.
    * @param vmKeys A conversion structure which stores a mapping between IDs used by IE and VMODL keys.
    * @return A list of IE VM Settings objects.
    */
   public static List<IeVmSettings> fromVmodl(
         List<VmSettingsMapping> vmSettingMappings,
         VmKeysLookup vmKeys) {

      if (CollectionUtils.isEmpty(vmSettingMappings)) {
         return Collections.emptyList();
      }

      // Mappings whose key has no IE ID come back as null from the private fromVmodl and are
      // filtered out, so the result can be shorter than the input but never contains nulls.
      return vmSettingMappings.stream()
            .map(vmSettingMapping -> fromVmodl(vmSettingMapping, vmKeys))
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
   }

   /**
    * Converts IE VM settings object to an VMODL {@link VmRecoverySettings}.
    *
    * @param ieVmSettings Collection of IE vm settings object.
    * @param vmKeys A conversion structure which stores a mapping between IDs used by IE and VMODL keys.
    * @param keyToSetting The current recovery settings for all VMs.
    * @return A map of mapped vmRecoverySettings
    */
   public static Map<String, VmSettingsMapping> toVmodl(
         Collection<IeVmSettings> ieVmSettings,
         VmKeysLookup vmKeys,
         Map<String, VmSettingsMapping> keyToSetting) {

      // Returning here, before ImpexImportSrmContext.get(), means a null or empty collection needs
      // no import context and yields an immutable empty map.
      if (CollectionUtils.isEmpty(ieVmSettings)) {
         return Collections.emptyMap();
      }

      // The context is fetched once and is used only for unresolved IDs: it supplies the VM's
      // display name for the localized message and records that message as an import error.
      ImpexImportSrmContext context = ImpexImportSrmContext.get();

      Map<String, IeVmSettings> toConvert = new HashMap<>();
      for (IeVmSettings ieVmSetting : ieVmSettings) {
         if (ieVmSetting == null) {
            LOGGER.warn("Skipping null VM Recovery settings.");
            continue;
         }

         // An IE ID without an instance UUID is reported and skipped, so one unknown VM does not
         // stop the rest of the import.
         String instanceUuid = vmKeys.get(ieVmSetting.getId());
         if (instanceUuid == null) {
            String message = ImpexL10N.localize(
                  "vmSettings",
                  context.names().getVm(ieVmSetting.getId()));
            LOGGER.warn(message);
            context.addError(message);
            continue;
         }

         // A second setting with the same instance UUID evicts the first, and both are dropped,
         // since neither can be told apart. The key stays marked with a null value, so any later
         // one with that UUID is dropped too.
         if (toConvert.containsKey(instanceUuid)) {
            // put returns null when the UUID was already marked by an earlier duplicate, which is
            // why the log guards against it. Example: A, B and C share a UUID. A is stored; B
            // replaces it with null and logs A and B; C finds null and logs null and C.
            IeVmSettings removed = toConvert.put(instanceUuid, null);
            LOGGER.warn(
                  "Removing VMs with IDs '{}' and '{}' due to having same instance UUIDs: '{}'.",
                  removed != null ? removed.getId() : null, ieVmSetting.getId(), instanceUuid);
            continue;
         }

         toConvert.put(instanceUuid, ieVmSetting);
      }

      // Null entries are the duplicates marked above. A mapping keeps a null status when
      // keyToSetting has no current setting for its UUID, or when that setting's status is null,
      // so only VMs the server already tracks are returned. The source entries come from a
      // HashMap, so each one is distinct.
      return toConvert.entrySet().stream()
            .filter(entry -> entry.getValue() != null)
            .map(entry -> toVmSettingsMapping(keyToSetting, entry.getKey(), entry.getValue(), vmKeys))
            .filter(vmSettingsMapping -> vmSettingsMapping.settings.status != null)
            .collect(Collectors.toMap(VmSettingsMapping::getKey, Function.identity()));
   }

   /**
    * Returns null when vmKeys has no IE ID for the mapping key; the list overload drops those
    * nulls.
    */
   private static IeVmSettings fromVmodl(VmSettingsMapping vmSettings, VmKeysLookup vmKeys) {

      String id = vmKeys.get(vmSettings.key);
      if (id == null) {
         LOGGER.warn("VM settings mapping id not found for key '{}'.", vmSettings.key);
         return null;
      }

      IeVmSettings ieVmSettings = new IeVmSettings();
      ieVmSettings.setId(id);

      VmRecoverySettings settings = vmSettings.settings;
      setBasicSettings(ieVmSettings, settings);
      setDependentVms(ieVmSettings, settings.dependentVmIds, vmKeys);
      setPowerOnCallouts(ieVmSettings, settings);
      setNics(ieVmSettings, settings);
      return ieVmSettings;
   }

   /**
    * Scalar fields are copied as they are, and the final power state is translated case by case by
    * name. A null server power state leaves the IE final power state unset.
    */
   private static void setBasicSettings(IeVmSettings ieSettings, VmRecoverySettings settings) {
      ieSettings.setAllowMigration(settings.allowMigration);
      ieSettings.setCustomizationTimeout(settings.customizationTimeout);
      ieSettings.setPowerOffTimeout(settings.powerOffTimeout);
      ieSettings.setPowerOnDelay(settings.powerOnDelay);
      ieSettings.setPowerOnTimeout(settings.powerOnTimeout);
      ieSettings.setRecoveryPriority(settings.recoveryPriority);
      ieSettings.setSkipGuestShutdown(settings.skipGuestShutdown);
      ieSettings.setCustomizeIpSettings(settings.customizeIpSettings);
      ieSettings.setUseIPSubnetMapping(settings.useIPSubnetMapping);
      if (settings.finalPowerState != null) {
         IeVmSettings.PowerState ieFinalPowerState = null;
         switch (settings.finalPowerState) {
         case poweredOff:
            ieFinalPowerState = IeVmSettings.PowerState.poweredOff;
            break;
         case poweredOn:
            ieFinalPowerState = IeVmSettings.PowerState.poweredOn;
            break;
         case suspended:
            ieFinalPowerState = IeVmSettings.PowerState.suspended;
            break;
         }
         ieSettings.setFinalPowerState(ieFinalPowerState);
      }

   }

   /**
    * A null array leaves the IE dependent VMs unset. Keys that vmKeys does not know are silently
    * dropped, so an array with no resolvable keys produces an empty list.
    */
   private static void setDependentVms(
         IeVmSettings ieSettings, String[] dependentVmIds, VmKeysLookup vmKeys) {
      if (dependentVmIds == null) {
         return;
      }

      ieSettings.setDependentVms(
            Arrays.stream(dependentVmIds)
                  .filter(vmKeys::containsKey)
                  .map(vmKeys::get)
                  .collect(Collectors.toList()));
   }

   private static void setPowerOnCallouts(IeVmSettings ieSettings, VmRecoverySettings settings) {
      ieSettings.setPrePowerOnRecoveryCallouts(
            CalloutConverter.fromVmodl(settings.prePowerOnCallouts));
      ieSettings.setPostPowerOnRecoveryCallouts(
            CalloutConverter.fromVmodl(settings.postPowerOnCallouts));
   }

   /**
    * Export pairs the server's local network info with the protected site and its remote network
    * info with the recovery site; setNetworkInfo below uses the opposite pairing when importing.
    */
   private static void setNics(IeVmSettings ieSettings, VmRecoverySettings settings) {
      NicInfo[] localNics = settings.localNetworkInfo;
      ieSettings.setProtectedSiteNetworkInfo(convertNicInfo(localNics));

      NicInfo[] remoteNics = settings.remoteNetworkInfo;
      ieSettings.setRecoverySiteNetworkInfo(convertNicInfo(remoteNics));
   }

   /**
    * A null array gives null, not an empty array. Each NIC yields exactly one IeNicInfo, and
    * nic.ipSettings is read without a null check, so every NIC passed here must carry IP settings.
    */
   private static IeNicInfo[] convertNicInfo(NicInfo[] nics) {
      if (nics == null) {
         return null;
      }
      return Arrays.stream(nics)
            .map(nic -> {
               IeNicInfo ieNic = new IeNicInfo();
               setBasicNicInfo(ieNic, nic);

               IeIPSettings ieIpSettings = new IeIPSettings();
               IPSettings ipSettings = nic.ipSettings;
               setIpSettings(ieIpSettings, ipSettings);

               // The IPv4 type is chosen from the generator's runtime class. FixedIp copies the
               // address and DhcpIpGenerator sets only the type. Any other generator leaves both
               // type and address unset, and setIpv4Settings turns that back into a plain
               // IpGenerator on import.
               IpGenerator ipGenerator = ipSettings.ip;
               if (ipGenerator instanceof FixedIp) {
                  ieIpSettings.setIpv4Address(((FixedIp) ipGenerator).ipAddress);
                  ieIpSettings.setIpv4Type(IeIPSettings.ipGeneratorType.FixedIp);
               } else if (ipGenerator instanceof DhcpIpGenerator) {
                  ieIpSettings.setIpv4Type(IeIPSettings.ipGeneratorType.DhcpIp);
               }

               // Without an IPv6 spec, all IPv6 fields stay unset, and on import setIpV6Settings
               // then creates no spec.
               if (ipSettings.ipV6Spec != null) {
                  setIpV6Settings(ieIpSettings, ipSettings, nic);
               }
               ieNic.setIpSettings(ieIpSettings);
               return ieNic;
            })
            .toArray(IeNicInfo[]::new);
   }

   private static void setBasicNicInfo(IeNicInfo ieNic, NicInfo nic) {
      ieNic.setDeviceId(nic.deviceId);
      ieNic.setDnsSuffixes(nic.dnsSuffixes);
      ieNic.setMacAddress(nic.macAddress);
   }

   private static void setIpSettings(IeIPSettings ieIpSettings, IPSettings ipSettings) {
      ieIpSettings.setDnsDomain(ipSettings.dnsDomain);
      ieIpSettings.setDnsServerList(ipSettings.dnsServerList);
      ieIpSettings.setGateway(ipSettings.gateway);
      ieIpSettings.setPrimaryWINS(ipSettings.primaryWINS);
      ieIpSettings.setSecondaryWINS(ipSettings.secondaryWINS);
      ieIpSettings.setSubnetMask(ipSettings.subnetMask);

      if (ipSettings.netBIOS != null) {
         IeIPSettings.NetBIOSMode ieNetBiosMode = null;
         switch (ipSettings.netBIOS) {
         case enableNetBIOSViaDhcp:
            ieNetBiosMode = IeIPSettings.NetBIOSMode.enableNetBIOSViaDhcp;
            break;
         case enableNetBIOS:
            ieNetBiosMode = IeIPSettings.NetBIOSMode.enableNetBIOS;
            break;
         case disableNetBIOS:
            ieNetBiosMode = IeIPSettings.NetBIOSMode.disableNetBIOS;
            break;
         }
         ieIpSettings.setNetBIOS(ieNetBiosMode);
      }
   }

   /**
    * The gateway is copied even when the spec has no generators. In that case the IPv6 type stays
    * unset, and on import setIpV6Settings returns early because of it, so the gateway is not
    * written back.
    */
   private static void setIpV6Settings(
         IeIPSettings ieIpSettings, IPSettings ipSettings, NicInfo nic) {
      ieIpSettings.setIpv6AddressSpecGateway(ipSettings.ipV6Spec.gateway);

      if (ArrayUtils.isEmpty(nic.ipSettings.ipV6Spec.ip)) {
         return;
      }

      // Only the first IPv6 generator is exported. For a spec holding a FixedIpV6 followed by a
      // DHCP generator, only the fixed address and its prefix length are kept.
      IpV6Generator ipv6Generator = nic.ipSettings.ipV6Spec.ip[0];
      if (ipv6Generator instanceof FixedIpV6) {
         FixedIpV6 fixedIpV6 = (FixedIpV6) ipv6Generator;
         ieIpSettings.setIpv6Address(fixedIpV6.ipAddress);
         ieIpSettings.setIpv6SubnetPrefixLength(fixedIpV6.subnetMask);
         ieIpSettings.setIpv6Type(IeIPSettings.ipv6GeneratorType.FixedIpV6);
      } else if (ipv6Generator instanceof DhcpIpV6Generator) {
         ieIpSettings.setIpv6Type(IeIPSettings.ipv6GeneratorType.DhcpIpV6);
      }
   }

   /**
    * Builds a new VmRecoverySettings from the IE fields. setCurrentStatus is the step that decides
    * whether toVmodl keeps the result, because it alone sets the status.
    */
   private static VmSettingsMapping toVmSettingsMapping(
         Map<String, VmSettingsMapping> keyToSetting,
         String key, IeVmSettings ieSettings, VmKeysLookup vmKeys) {

      VmRecoverySettings settings = new VmRecoverySettings();
      setBasicSettings(settings, ieSettings);
      setDependentVms(settings, ieSettings, vmKeys);
      setCurrentStatus(settings, keyToSetting, key);
      setPowerOnCallouts(settings, ieSettings);
      setNetworkInfo(settings, ieSettings);

      return new VmSettingsMapping(key, settings);
   }

   /**
    * Mirrors the export setBasicSettings. A null IE final power state leaves the server field
    * unset rather than writing null.
    */
   private static void setBasicSettings(VmRecoverySettings settings, IeVmSettings ieSettings) {
      settings.setAllowMigration(ieSettings.isAllowMigration());
      settings.setCustomizationTimeout(ieSettings.getCustomizationTimeout());
      settings.setPowerOffTimeout(ieSettings.getPowerOffTimeout());
      settings.setPowerOnDelay(ieSettings.getPowerOnDelay());
      settings.setPowerOnTimeout(ieSettings.getPowerOnTimeout());
      settings.setRecoveryPriority(ieSettings.getRecoveryPriority());
      settings.setSkipGuestShutdown(ieSettings.isSkipGuestShutdown());
      settings.setUseIPSubnetMapping(ieSettings.getUseIPSubnetMapping());
      settings.setCustomizeIpSettings(ieSettings.isCustomizeIpSettings());

      IeVmSettings.PowerState ieFinalPowerState = ieSettings.getFinalPowerState();
      if (ieFinalPowerState != null) {
         PowerState finalPowerState = null;
         switch (ieFinalPowerState) {
         case poweredOff:
            finalPowerState = PowerState.poweredOff;
            break;
         case poweredOn:
            finalPowerState = PowerState.poweredOn;
            break;
         case suspended:
            finalPowerState = PowerState.suspended;
            break;
         }
         settings.setFinalPowerState(finalPowerState);
      }
   }

   /**
    * IE IDs unknown to vmKeys are dropped. If none resolve, dependentVmIds is left unset instead
    * of being given an empty array.
    */
   private static void setDependentVms(
         VmRecoverySettings settings, IeVmSettings ieSettings, VmKeysLookup vmKeys) {
      List<String> dependentVms = ieSettings.getDependentVms();
      if (dependentVms == null) {
         LOGGER.debug("Dependent VMs are null.");
         return;
      }

      String[] dependentVmKeys = dependentVms.stream()
            .filter(vmKeys::containsKey)
            .map(vmKeys::get)
            .toArray(String[]::new);

      if (ArrayUtils.isNotEmpty(dependentVmKeys)) {
         settings.setDependentVmIds(dependentVmKeys);
      }
   }

   /**
    * Copies server-owned fields (status, change version and both fault tolerance states) from the
    * current mapping for this instance UUID. A missing mapping leaves the status null, which makes
    * toVmodl drop this VM.
    */
   private static void setCurrentStatus(
         VmRecoverySettings settings, Map<String, VmSettingsMapping> vmSettingMap, String identity) {

      VmSettingsMapping mapping = vmSettingMap.get(identity);

      if (mapping == null) {
         LOGGER.debug("VmSettingMapping is null, for identity: {}.", identity);
         return;
      }
      VmRecoverySettings serverSettings = mapping.settings;
      settings.setStatus(serverSettings.status);
      settings.setChangeVersion(serverSettings.changeVersion);
      settings.setLocalFaultToleranceState(serverSettings.localFaultToleranceState);
      settings.setRemoteFaultToleranceState(serverSettings.remoteFaultToleranceState);
   }

   /**
    * Both callout lists are converted by CalloutConverter, unchanged and in the order of the IE
    * lists.
    */
   private static void setPowerOnCallouts(VmRecoverySettings settings, IeVmSettings ieSettings) {
      List<IeRecoveryCallout> prePowerOnCommands = ieSettings.getPrePowerOnRecoveryCallouts();
      settings.setPrePowerOnCallouts(CalloutConverter.toVmodl(prePowerOnCommands));


      List<IeRecoveryCallout> postPowerOnCommands = ieSettings.getPostPowerOnRecoveryCallouts();
      settings.setPostPowerOnCallouts(CalloutConverter.toVmodl(postPowerOnCommands));
   }

   /**
    * Recovery-site IE NICs become the local network info and protected-site NICs become the remote
    * info, which is the reverse of the export pairing in setNics.
    */
   private static void setNetworkInfo(VmRecoverySettings settings, IeVmSettings ieSettings) {
      settings.setLocalNetworkInfo(convertNicInfo(ieSettings.getRecoverySiteNetworkInfo()));
      settings.setRemoteNetworkInfo(convertNicInfo(ieSettings.getProtectedSiteNetworkInfo()));
   }

   /**
    * A null IE array yields null; otherwise there is one NicInfo per IeNicInfo, in the same order.
    */
   private static NicInfo[] convertNicInfo(IeNicInfo[] ieNicInfos) {
      if (ieNicInfos == null) {
         LOGGER.debug("IeNicInfos are null.");
         return null;
      }
      return Arrays.stream(ieNicInfos)
            .map(VmSettingsConverter::convertNicInfo)
            .toArray(NicInfo[]::new);
   }

   /**
    * A NIC without IE IP settings gets no IPSettings object at all. With IE IP settings present,
    * the IPv4 generator is always set and the IPv6 spec only when a type is given.
    */
   private static NicInfo convertNicInfo(IeNicInfo ieNicInfo) {

      NicInfo nicInfo = new NicInfo();
      setBasicNicInfo(nicInfo, ieNicInfo);

      IeIPSettings ieSettings = ieNicInfo.getIpSettings();
      if (ieSettings != null) {
         IPSettings settings = new IPSettings();
         setIpSettings(settings, ieSettings);
         setIpv4Settings(settings, ieSettings);
         setIpV6Settings(settings, ieSettings);

         nicInfo.setIpSettings(settings);
      }

      return nicInfo;
   }

   private static void setBasicNicInfo(NicInfo nicInfo, IeNicInfo ieNic) {
      nicInfo.setDeviceId(ieNic.getDeviceId());
      nicInfo.setDnsSuffixes(ieNic.getDnsSuffixes());
      // A missing MAC address is written as an empty string rather than null.
      if (ieNic.getMacAddress() == null) {
         nicInfo.setMacAddress("");
      } else {
         nicInfo.setMacAddress(ieNic.getMacAddress());
      }
   }

   private static void setIpSettings(IPSettings settings, IeIPSettings ieSettings) {
      settings.setDnsDomain(ieSettings.getDnsDomain());
      settings.setDnsServerList(ieSettings.getDnsServerList());
      settings.setGateway(ieSettings.getGateway());
      settings.setPrimaryWINS(ieSettings.getPrimaryWINS());
      settings.setSecondaryWINS(ieSettings.getSecondaryWINS());
      settings.setSubnetMask(ieSettings.getSubnetMask());

      // NetBIOS mode is translated by name, and a null IE mode leaves the server field unset.
      IeIPSettings.NetBIOSMode ieNetBIOS = ieSettings.getNetBIOS();
      if (ieNetBIOS != null) {
         IPSettings.NetBIOSMode netBiosMode = null;
         switch (ieNetBIOS) {
         case enableNetBIOSViaDhcp:
            netBiosMode = IPSettings.NetBIOSMode.enableNetBIOSViaDhcp;
            break;
         case enableNetBIOS:
            netBiosMode = IPSettings.NetBIOSMode.enableNetBIOS;
            break;
         case disableNetBIOS:
            netBiosMode = IPSettings.NetBIOSMode.disableNetBIOS;
            break;
         }
         settings.setNetBIOS(netBiosMode);
      }
   }

   /**
    * A null or unrecognised IPv4 type becomes a base IpGenerator, so ip is never left null once IE
    * IP settings exist. Only a FixedIp carries an address.
    */
   private static void setIpv4Settings(IPSettings settings, IeIPSettings ieSettings) {
      if (ieSettings.getIpv4Type() == null) {
         settings.setIp(new IpGenerator());
         return;
      }

      switch (ieSettings.getIpv4Type()) {
      case FixedIp:
         FixedIp ip = new FixedIp();
         ip.setIpAddress(ieSettings.getIpv4Address());
         settings.setIp(ip);
         break;
      case DhcpIp:
         settings.setIp(new DhcpIpGenerator());
         break;
      default:
         settings.setIp(new IpGenerator());
         break;
      }
   }

   /**
    * A null IPv6 type leaves ipV6Spec unset entirely, including the gateway.
    */
   private static void setIpV6Settings(IPSettings settings, IeIPSettings ieSettings) {
      if (ieSettings.getIpv6Type() == null) {
         LOGGER.debug("IPV6 is null.");
         return;
      }

      IpV6AddressSpec ipV6AddressSpec = new IpV6AddressSpec();
      ipV6AddressSpec.setGateway(ieSettings.getIpv6AddressSpecGateway());
      // The spec is attached before the switch because the cases below reach it through
      // settings.ipV6Spec or getIpV6Spec(). Each case stores a one-element generator array.
      settings.setIpV6Spec(ipV6AddressSpec);

      switch (ieSettings.getIpv6Type()) {
      case FixedIpV6:
         FixedIpV6 fixedIpV6 = new FixedIpV6();
         fixedIpV6.setIpAddress(ieSettings.getIpv6Address());
         fixedIpV6.setSubnetMask(ieSettings.getIpv6SubnetPrefixLength());
         settings.ipV6Spec.setIp(new IpV6Generator[] {fixedIpV6 });
         break;
      case DhcpIpV6:
         settings.ipV6Spec.setIp(new IpV6Generator[] {new DhcpIpV6Generator() });
         break;
      default:
         settings.getIpV6Spec().setIp(new IpV6Generator[] {new IpV6Generator() });
         break;
      }

      // This sets the same spec object that was attached above, so the generator array written in
      // the switch is kept.
      settings.setIpV6Spec(ipV6AddressSpec);
   }
}

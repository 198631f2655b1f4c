/*
 * Converts the editor's IpSettings for one network adapter into the vim NicInfo used for guest
 * customization. createNicInfo builds an IPSettings by running the IPv4, IPv6, DNS and WINS steps
 * in turn. Each step returns early when its section is null, so the result carries only the
 * sections that were supplied. Gateway and DNS server lists go through constructArray, which keeps
 * non-empty entries in order.
 */
package com.vmware.srm.client.plans.vms.settings.providers;

import com.vmware.srm.client.plans.vms.settings.data.DnsSetting;
import com.vmware.srm.client.plans.vms.settings.data.GeneralIpV4Setting;
import com.vmware.srm.client.plans.vms.settings.data.GeneralIpV6Setting;
import com.vmware.srm.client.plans.vms.settings.data.IpSettings;
import com.vmware.srm.client.plans.vms.settings.data.WinsSetting;
import com.vmware.vim.binding.dr.vimext.NicInfo;
import com.vmware.vim.binding.vim.vm.customization.DhcpIpGenerator;
import com.vmware.vim.binding.vim.vm.customization.DhcpIpV6Generator;
import com.vmware.vim.binding.vim.vm.customization.FixedIp;
import com.vmware.vim.binding.vim.vm.customization.FixedIpV6;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;
import com.vmware.vim.binding.vim.vm.customization.IpV6Generator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class NicInfoProvider {

   /**
    * ipSettings must be non-null, since its getters are called directly. The MAC address is always
    * set to an empty string, and the device id is passed through unchanged.
    */
   public static NicInfo createNicInfo(IpSettings ipSettings, int deviceId) {
      NicInfo nicInfo = new NicInfo();
      nicInfo.macAddress = "";
      nicInfo.deviceId = deviceId;
      nicInfo.ipSettings = createIpSettings(ipSettings);

      // Suffixes are copied only when both the DNS section and its suffix list exist; otherwise
      // dnsSuffixes keeps NicInfo's initial value.
      if (ipSettings.getDns() != null && ipSettings.getDns().getSuffixes() != null) {
         nicInfo.dnsSuffixes = ipSettings.getDns().getSuffixes();
      }
      return nicInfo;
   }

   /**
    * Reports true when at least one IP family is configured; DNS or WINS alone does not count.
    */
   public static boolean isActive(IpSettings ipSettings) {
      return ipSettings.getIpV4() != null || ipSettings.getIpV6() != null;
   }

   private static IPSettings createIpSettings(IpSettings ipSettings) {
      IPSettings vimIpSettings = new IPSettings();

      configureIpV4(ipSettings.getIpV4(), vimIpSettings);
      configureIpV6(ipSettings.getIpV6(), vimIpSettings);
      configureDnsList(ipSettings.getDns(), vimIpSettings);
      configureWinsServers(ipSettings.getWins(), vimIpSettings);

      return vimIpSettings;
   }

   private static void configureIpV4(GeneralIpV4Setting ipV4Settings, IPSettings vimIpSettings) {
      if (ipV4Settings == null) {
         return;
      }

      // The type must be non-null, because a switch on a null enum throws NullPointerException.
      // Any type other than DHCP or STATIC leaves the settings untouched.
      switch (ipV4Settings.getType()) {
         case DHCP:
            vimIpSettings.ip = new DhcpIpGenerator();
            break;
         case STATIC:
            FixedIp fixedIp = new FixedIp();
            fixedIp.ipAddress = ipV4Settings.getIpAddress();

            vimIpSettings.ip = fixedIp;
            vimIpSettings.subnetMask = ipV4Settings.getSubnetMask();
            // The default gateway comes first. If the alternate is empty the array has one
            // element, and if both are empty gateway is null.
            vimIpSettings.gateway = constructArray(ipV4Settings.getDefaultGateway(), ipV4Settings.getAlternateGateway());
            break;
      }
   }

   private static void configureIpV6(GeneralIpV6Setting ipV6Settings, IPSettings vimIpSettings) {
      if (ipV6Settings == null) {
         return;
      }

      IpV6Generator ipV6Generator;
      switch (ipV6Settings.getType()) {
         case DHCP:
            // DHCP for IPv6 is expressed as a one-element generator array inside ipV6Spec rather
            // than a top-level field.
            vimIpSettings.ipV6Spec = new IPSettings.IpV6AddressSpec();
            ipV6Generator = new DhcpIpV6Generator();
            vimIpSettings.ipV6Spec.ip = new IpV6Generator[]{ipV6Generator};
            break;
         case STATIC:
            FixedIpV6 fixedIP = new FixedIpV6();

            fixedIP.ipAddress = ipV6Settings.getIpAddress();
            // The prefix length goes into the field named subnetMask.
            fixedIP.subnetMask = ipV6Settings.getSubnetPrefixLength();

            vimIpSettings.ipV6Spec = new IPSettings.IpV6AddressSpec();
            vimIpSettings.ipV6Spec = new IPSettings.IpV6AddressSpec();
            vimIpSettings.ipV6Spec.ip = new IpV6Generator[]{fixedIP};
            // IPv6 gateways are set on ipV6Spec and not on the top-level gateway field used by
            // IPv4.
            vimIpSettings.ipV6Spec.gateway = constructArray(ipV6Settings.getDefaultGateway(), ipV6Settings.getAlternateGateway());
            break;
      }
   }

   private static void configureDnsList(DnsSetting dnsSettings, IPSettings vimIpSettings) {
      if (dnsSettings == null) {
         return;
      }

      // The preferred server is listed before the alternate. When both are empty the list is null
      // rather than an empty array.
      vimIpSettings.dnsServerList = constructArray(dnsSettings.getPreferredServer(), dnsSettings.getAlternateServer());
   }

   private static void configureWinsServers(WinsSetting winsSetting, IPSettings vimIpSettings) {
      if (winsSetting == null) {
         return;
      }

      // Unlike gateways and DNS, the WINS values are copied as is, so null or empty strings pass
      // through.
      vimIpSettings.primaryWINS = winsSetting.getPrimaryServer();
      vimIpSettings.secondaryWINS = winsSetting.getAlternateServer();
   }

   // Drops empty values; returns null when none remain.
   private static String[] constructArray(String str1, String str2) {
      // Arrays.asList accepts nulls here, and isNotEmpty rejects both null and "". For example,
      // (null, "x") yields ["x"].
      List<String> inputValues = Arrays.asList(str1, str2);
      inputValues = inputValues.stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());

      return inputValues.isEmpty() ? null : (inputValues.toArray(new String[inputValues.size()]));
   }


}

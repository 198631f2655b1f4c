/*
 * Converts the IP customization rules of one network mapping between vmodl IPMapping.SubnetRule
 * objects and IeIPCustomizationRule. Export first uses IpMappingConverter to pick the IPMapping
 * for the given primary and secondary pair, then wraps each subnet rule together with its remote
 * IP settings. Import builds one SubnetRule per rule and attaches remote IP settings only when a
 * DNS server, gateway or WINS value is present. It then wraps the rules in a new IPMapping.
 */
package com.vmware.srm.client.impex.configurables.mappings;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.IPMapping;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.vim.vm.customization.FixedIp;
import com.vmware.vim.binding.vim.vm.customization.IPSettings;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpCustomizationRuleConverter implements ConfigurableConverter {

   private static final Logger LOGGER = LoggerFactory.getLogger(IpCustomizationRuleConverter.class);

   public static IeIPCustomizationRule[] fromVmodl(
         IpSubnetMapper.IPSubnetMapping[] mappings,
         ManagedObjectReference primaryObject,
         ManagedObjectReference secondaryObject) {
      IPMapping mapping = IpMappingConverter.toVmodl(
            mappings,
            primaryObject,
            secondaryObject);
      // The mapping is null when the mapping list is null or no entry matches both objects of the
      // pair.
      if (mapping == null) {
         return null;
      }
      IPMapping.SubnetRule[] rules = mapping.getRules();
      // Returns null rather than an empty array when there are no rules, so JAXB writes no rule
      // elements for the network mapping.
      if (ArrayUtils.isEmpty(rules)) {
         return null;
      }
      return Arrays.stream(rules)
            .map(IpCustomizationRuleConverter::fromVmodl)
            .toArray(IeIPCustomizationRule[]::new);
   }

   /**
    * mapperGuid is used only in the debug messages.
    */
   public static IPMapping toVmodl(IeIPCustomizationRule[] rules, String mapperGuid) {
      if (rules == null) {
         LOGGER.debug("IeRules are null for mapper with guid: {}.", mapperGuid);
         return null;
      }
      // Each input rule becomes exactly one SubnetRule, so subnetRules is empty only when rules is
      // an empty array.
      IPMapping.SubnetRule[] subnetRules = convertSubnetRules(rules);
      if (ArrayUtils.isEmpty(subnetRules)) {
         LOGGER.debug("Subnet rules are null for mapper with guid: {}.", mapperGuid);
         return null;
      }
      IPMapping ipMapping = new IPMapping();
      ipMapping.setRules(subnetRules);
      // The IPMapping is named after its first rule; for example, rules named A and B give a
      // mapping named A.
      ipMapping.name = subnetRules[0].getName();
      return ipMapping;
   }

   private static IeIPCustomizationRule fromVmodl(IPMapping.SubnetRule rule) {
      // A null entry in the vmodl array becomes an empty rule with all fields null instead of a
      // null array element.
      if (rule == null) {
         return new IeIPCustomizationRule();
      }
      IPSettings settings = rule.remoteIPSettings;
      if (settings == null) {
         return new IeIPCustomizationRule(rule, null);
      }
      return new IeIPCustomizationRule(rule, new IeRuleIPSettings(settings));
   }

   private static IPMapping.SubnetRule[] convertSubnetRules(IeIPCustomizationRule[] ieRules) {
      return Arrays.stream(ieRules)
            .map(IpCustomizationRuleConverter::convertSubnetRule)
            .toArray(IPMapping.SubnetRule[]::new);
   }

   private static IPMapping.SubnetRule convertSubnetRule(IeIPCustomizationRule ieRule) {
      IPMapping.SubnetRule rule = new IPMapping.SubnetRule();
      rule.setDnsSuffixes(ieRule.getDnsSuffixes());
      rule.setLocalSubnet(ieRule.getLocalSubnet());
      rule.setName(ieRule.getName());
      rule.setRemoteSubnet(ieRule.getRemoteSubnet());

      IeRuleIPSettings ieSettings = ieRule.getIpSettings();
      // Remote settings are left off when all four values are empty. For example, settings with
      // only one gateway still pass this check and produce IPSettings.
      if (ieSettings == null
            || (ArrayUtils.isEmpty(ieSettings.getDnsServerList())
                  && ArrayUtils.isEmpty(ieSettings.getGateway())
                  && StringUtils.isEmpty(ieSettings.getPrimaryWINS())
                  && StringUtils.isEmpty(ieSettings.getSecondaryWINS()))) {
         return rule;
      }
      // DNS and gateway arrays are copied as they are, even if one is empty. Each WINS value is
      // set only when non-blank, so a WINS of only spaces passes the check above but is never set.
      IPSettings settings = getDefaultIPSettings();
      settings.setDnsServerList(ieSettings.getDnsServerList());
      settings.setGateway(ieSettings.getGateway());
      if (StringUtils.isNotBlank(ieSettings.getPrimaryWINS())) {
         settings.setPrimaryWINS(ieSettings.getPrimaryWINS());
      }
      if (StringUtils.isNotBlank(ieSettings.getSecondaryWINS())) {
         settings.setSecondaryWINS(ieSettings.getSecondaryWINS());
      }
      rule.setRemoteIPSettings(settings);
      return rule;
   }

   /**
    * Every imported settings object starts with a fixed IP of 0.0.0.0. Only the DNS, gateway and
    * WINS values come from the import data.
    */
   private static IPSettings getDefaultIPSettings() {
      IPSettings settings = new IPSettings();
      FixedIp ip = new FixedIp();
      ip.ipAddress = "0.0.0.0";
      settings.setIp(ip);

      return settings;
   }

}

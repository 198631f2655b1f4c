/*
 * Checks the user-editable fields of a subnet mapping request in a fixed order: protected subnet,
 * recovery subnet, DNS addresses, DNS suffixes. It stops at the first failure and returns a
 * ValidationResult set to false whose error is a localized DrFault, logging a warning as it does.
 * If every check passes, the result is true with no error.
 */
package com.vmware.srm.client.sites.configure;

import com.vmware.srm.client.infrastructure.commonData.ValidationResult;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.configure.data.IpSubnetMappingMutationData;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Validates fields in IpSubnetMappingMutationData object that can be set by the user
 *  on the subnet mappings wizard.
 */
public class IpSubnetMappingValidator {

   private static final Logger LOGGER =
         LoggerFactory.getLogger(IpSubnetMappingValidator.class);

   public ValidationResult validate(IpSubnetMappingMutationData data) {
      ValidationResult result = new ValidationResult();
      result.setResult(true);
      if (!validateSubnetCIDR(data.getProtectedSubnet())) {
         result.setResult(false);
         result.setError(newValidationError("ipMapping.incorrectLocalSubnet"));
         return result;
      }
      if (!validateSubnetCIDR(data.getRecoverySubnet())) {
         result.setResult(false);
         result.setError(
               newValidationError("ipMapping.incorrectRecoverySubnet"));
         return result;
      }
      if (!validateDnsArrays(data.getDnsAddresses())) {
         result.setResult(false);
         result.setError(newValidationError("ipMapping.incorrectDnsAddresses"));
         return result;
      }
      if (!validateDnsArrays(data.getDnsSuffixes())) {
         result.setResult(false);
         result.setError(newValidationError("ipMapping.incorrectDnsSuffixes"));
         return result;
      }

      return result;
   }

   private DrFault newValidationError(String errorKey) {
      String errorMessage = SiteL10N.localize(errorKey);
      DrFaultImpl drFault = DrFaultImpl.from(errorMessage);

      LOGGER.warn("IP Subnet mappings validation failed! {}", errorMessage);

      return drFault;
   }

   /**
    * Validate IP Subnet with CIDR notation without exceptions.
    *
    * @param ip subnet to be validated.
    * @return true if ip is valid subnet in CIDR notation.
    */
   private static boolean validateSubnetCIDR(String ip) {
      boolean result = false;
      // An empty string is rejected, while a null one would throw on isEmpty.
      if (ip.isEmpty()) {
         return false;
      }
      String[] ipParts = ip.split("/");
      if (ipParts.length == 2 && validateIp(ipParts[0])) {
         try {
            int prefixSize = Integer.parseInt(ipParts[1]);
            if (prefixSize > 7 && prefixSize < 32) {
               result = true;
            }
         } catch (NumberFormatException nfe) {
            result = false;
         }
         return result;
      }
      return false;
   }

   /**
    * Validate IP without exceptions.
    *
    * @param ip to be validated.
    * @return true if ip is valid IP.
    */
   private static boolean validateIp(String ip) {
      boolean result = false;
      if (ip.isEmpty()) {
         return false;
      }
      String[] parts = ip.split("\\.");
      if (parts.length != 4) {
         return false;
      }
      try {
         for (String s : parts) {
            int i = Integer.parseInt(s);
            if ((i < 0) || (i > 255)) {
               result = false;
               return result;
            }
            result = true;
         }
      } catch (NumberFormatException nfe) {
         result = false;
      }

      return result;
   }

   private static boolean validateDnsArrays(String[] dnsAddresses) {
      // Null or empty arrays pass, since these fields are optional.
      if (dnsAddresses == null || dnsAddresses.length == 0) {
         return true;
      }
      int noDublicatsSize = Arrays.stream(dnsAddresses).map(String::trim)
            .collect(Collectors.toSet()).size();
      return dnsAddresses.length == noDublicatsSize;
   }
}

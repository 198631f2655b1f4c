/*
 * One CSV row of sixteen text columns, held in package-visible fields that generateRowForCsv joins
 * in a fixed order.
 */
package com.vmware.srm.client.sites.impex.exporter.gnr;

public class GnrVmRow {
   String planNames;
   String protectedSite;
   String recoverySite;
   String protectionGroupName;
   String protectionType;
   String arrayPairOrReplicationServer;
   String storagePolicyOrFaultDomain;
   String datastoreGroupOrReplicationGroup;
   String vmName;
   String vmIp;
   String vmGuestOs;
   String localDevices;
   String remoteDevices;
   String hostNames;
   String replicationDirection;
   String uuids;

   public final static String CSV_QUOTE = "\"";
   /**
    * Placed between two values, this closes one quoted field and opens the next. That is why the
    * row needs only one leading and one trailing quote.
    */
   public final static String CSV_DELIMITER = "\",\"";

   /**
    * Null becomes an empty field, and each embedded quote is doubled, so say "hi" is written as
    * say ""hi"" inside its quotes.
    */
   private final static String toCsvEscapedValue(String value) {
      String result = value == null ? "" : value;
      return result.replace(CSV_QUOTE, CSV_QUOTE + CSV_QUOTE);
   }

   /**
    * Every column is quoted, even when empty, and a header row must follow this column order. No
    * line terminator is appended.
    */
   public String generateRowForCsv() {
      return CSV_QUOTE + toCsvEscapedValue(planNames) +
         CSV_DELIMITER + toCsvEscapedValue(protectedSite) +
         CSV_DELIMITER + toCsvEscapedValue(recoverySite) +
         CSV_DELIMITER + toCsvEscapedValue(protectionGroupName) +
         CSV_DELIMITER + toCsvEscapedValue(protectionType) +
         CSV_DELIMITER + toCsvEscapedValue(arrayPairOrReplicationServer) +
         CSV_DELIMITER + toCsvEscapedValue(storagePolicyOrFaultDomain) +
         CSV_DELIMITER + toCsvEscapedValue(datastoreGroupOrReplicationGroup) +
         CSV_DELIMITER + toCsvEscapedValue(vmName) +
         CSV_DELIMITER + toCsvEscapedValue(vmIp) +
         CSV_DELIMITER + toCsvEscapedValue(vmGuestOs) +
         CSV_DELIMITER + toCsvEscapedValue(localDevices) +
         CSV_DELIMITER + toCsvEscapedValue(remoteDevices) +
         CSV_DELIMITER + toCsvEscapedValue(hostNames) +
         CSV_DELIMITER + toCsvEscapedValue(replicationDirection) +
         CSV_DELIMITER + toCsvEscapedValue(uuids) +
         CSV_QUOTE;
   }

}

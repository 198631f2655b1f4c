/*
 * Carries the input for one IP-subnet mapping change: the two subnets, the gateway, DNS and WINS
 * settings, the two network names, and the kind of change, taken from a nested enum with three
 * values. These fields sit on top of whatever IpSubnetMappingData holds. Every member is a plain
 * getter or setter with no checks, so any field may be null until a caller sets it. toString
 * prints each of the class's own fields in declaration order and then the superclass text; no
 * other method in the class reads the fields.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Provides IP-subnet mapping mutation (add/edit/remove/validate) input data.
 */
public class IpSubnetMappingMutationData extends IpSubnetMappingData {

   /**
    * Kinds of change a request can carry. Because toString is overridden, AddOrEdit prints as a
    * braced block holding name=AddOrEdit rather than the bare name. Code that needs the constant's
    * name for comparison or for valueOf should call name(), which the override does not affect.
    */
   public enum IPSubnetMappingMutationType {
      AddOrEdit, Remove, Validate;

      @Override
      public String toString() {
         // super.toString() here is Enum.toString, which yields the constant's name;
         // StringUtil.indent is applied to the name= line before the closing brace is added.
         return "IPSubnetMappingMutationType {"
                  + StringUtil.indent("\nname=" + super.toString(), false)
                  + "\n" + "}";
      }
   }

   private String _protectedSubnet;
   private String _recoverySubnet;
   /**
    * The setters store the gateway, DNS address and DNS suffix arrays as the very array objects
    * they receive, and the getters return those same objects. A caller that changes an array after
    * setting or getting it therefore changes this object's state as well.
    */
   private String[] _gateway;
   private String[] dnsAddresses;
   private String[] dnsSuffixes;
   private String primaryWinsServer;
   private String secondaryWinsServer;
   /**
    * Stays null until setMutationType is called; nothing in this class checks it.
    */
   private IPSubnetMappingMutationType _mutationType;
   private String protectedNetworkName;
   private String recoveryNetworkName;

   public String getProtectedSubnet() {
      return _protectedSubnet;
   }

   public void setProtectedSubnet(String protectedSubnet) {
      _protectedSubnet = protectedSubnet;
   }

   public String getRecoverySubnet() {
      return _recoverySubnet;
   }

   public void setRecoverySubnet(String recoverySubnet) {
      _recoverySubnet = recoverySubnet;
   }

   public String[] getGateway() {
      return _gateway;
   }

   public void setGateway(String[] gateway) {
      this._gateway = gateway;
   }

   public String[] getDnsAddresses() {
      return dnsAddresses;
   }

   public void setDnsAddresses(String[] dnsAddresses) {
      this.dnsAddresses = dnsAddresses;
   }

   public String[] getDnsSuffixes() {
      return dnsSuffixes;
   }

   public void setDnsSuffixes(String[] dnsSuffixes) {
      this.dnsSuffixes = dnsSuffixes;
   }

   public String getPrimaryWinsServer() {
      return primaryWinsServer;
   }

   public void setPrimaryWinsServer(String primaryWinsServer) {
      this.primaryWinsServer = primaryWinsServer;
   }

   public String getSecondaryWinsServer() {
      return secondaryWinsServer;
   }

   public void setSecondaryWinsServer(String secondaryWinsServer) {
      this.secondaryWinsServer = secondaryWinsServer;
   }

   public IPSubnetMappingMutationType getMutationType() {
      return _mutationType;
   }

   public void setMutationType(IPSubnetMappingMutationType mutationType) {
      _mutationType = mutationType;
   }

   public String getProtectedNetworkName() {
      return protectedNetworkName;
   }

   public void setProtectedNetworkName(String protectedNetworkName) {
      this.protectedNetworkName = protectedNetworkName;
   }

   public String getRecoveryNetworkName() {
      return recoveryNetworkName;
   }

   public void setRecoveryNetworkName(String recoveryNetworkName) {
      this.recoveryNetworkName = recoveryNetworkName;
   }

   @Override
   public String toString() {
      // Each of the class's own fields goes through StringUtils.toStringMemberObject with its
      // label and then through StringUtil.indent, and the results are joined by commas. The
      // superclass text is appended last, with no comma before it.
      return "IpSubnetMappingMutationData {"
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_protectedSubnet = ",
                                 _protectedSubnet), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_recoverySubnet = ",
                                 _recoverySubnet), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_gateway = ",
                                 _gateway), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("dnsAddresses = ",
                                 dnsAddresses), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("dnsSuffixes = ",
                                 dnsSuffixes), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("primaryWinsServer = ",
                                 primaryWinsServer), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("secondaryWinsServer = ",
                                 secondaryWinsServer), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("_mutationType = ",
                                 _mutationType), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("protectedNetworkName = ",
                                 protectedNetworkName), false)
               + ","
               + StringUtil.indent("\n"
                        + StringUtils.toStringMemberObject("recoveryNetworkName = ",
                                 recoveryNetworkName), false)
               + StringUtil.indent("\nsuper = " + super.toString(), false)
               + "\n" + "}";
   }
}

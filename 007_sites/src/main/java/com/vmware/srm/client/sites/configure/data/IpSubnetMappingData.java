/*
 * Describes one IP subnet mapping between a protected and a recovery network, and whether it was
 * set on the local or the remote side, as a mutable DrData bean.
 */
package com.vmware.srm.client.sites.configure.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.vmomi.core.util.StringUtil;

/**
 * Networks default to null and the flag to false until set; no rule linking the two networks is
 * checked here.
 */
public class IpSubnetMappingData implements DrData {

   /* The protected network */
   private MoRefData _protectedNetwork;
   /* The recovery network */
   private MoRefData _recoveryNetwork;

   /* Whether this mapping has been set locally or remotely */
   private boolean _local;

   ////////////////////// Getters and Setters ///////////////////////

   public MoRefData getProtectedNetwork() {
      return _protectedNetwork;
   }

   public void setProtectedNetwork(MoRefData protectedNetwork) {
      this._protectedNetwork = protectedNetwork;
   }

   public MoRefData getRecoveryNetwork() {
      return _recoveryNetwork;
   }

   public void setRecoveryNetwork(MoRefData recoveryNetwork) {
      this._recoveryNetwork = recoveryNetwork;
   }

   /**
    * True only after setLocal(true); a fresh instance reports false.
    */
   public boolean isLocal() {
      return _local;
   }

   public void setLocal(boolean local) {
      this._local = local;
   }

   @Override
   public String toString() {
      // Prints both networks and the flag, one indented line each, separated by commas.
      return "IpSubnetMappingData {" +
            StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_protectedNetwork = ", _protectedNetwork),
                  false) +
            "," +
            StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_recoveryNetwork = ", _recoveryNetwork),
                  false) +
            "," +
            StringUtil.indent(
                  "\n" + StringUtils.toStringMemberObject("_local = ", _local),
                  false) +
            "\n}";
   }

}

/*
 * Pair setup for an HMS server; the only thing it adds to PairSetupImpl is whether the server is
 * paired with itself.
 */
package com.vmware.srm.client.topology.impl.view.availability.hms;

import com.vmware.srm.client.topology.client.view.availability.hms.HmsPairSetup;
import com.vmware.srm.client.topology.client.view.availability.hms.HmsServer;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

public class HmsPairSetupImpl extends PairSetupImpl<HmsServer> implements HmsPairSetup
{
   private final boolean _isSelfPair;

   public HmsPairSetupImpl(
         ServersViewImpl view,
         HmsServer server,
         URI pairLsppUrl,
         String pairLsppThumbprint,
         String pairServerName,
         String pairServerGuid,
         String pairVcGuid,
         String pairVcName,
         ManagedObjectReference pairServerVmomiRef)
   {
      super(view, server, pairLsppUrl, pairLsppThumbprint, pairServerName, pairServerGuid,
            pairVcGuid, pairVcName, pairServerVmomiRef);
      // Computed once at construction: true when the local server's GUID equals the pair server
      // GUID, for example "a1" paired with "a1". A null server guid throws here, while a null
      // pairServerGuid just gives false.
      _isSelfPair = server.guid().equals(pairServerGuid);
   }

   @Override
   public boolean isSelfPair()
   {
      return _isSelfPair;
   }
}

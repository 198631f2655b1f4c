/*
 * Pair setup for an SRM server, adding the remote VC URL and the remote SRM URL to the fields held
 * by PairSetupImpl.
 */
package com.vmware.srm.client.topology.impl.view.availability.srm;

import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

public class SrmPairSetupImpl extends PairSetupImpl<SrmServer> implements SrmPairSetup
{
   private final URI _pairVcUrl;

   private final URI _pairSrmUrl;

   /**
    * The parameter order differs from the superclass: pairSrmUrl follows the thumbprint and
    * pairVcUrl comes last, so callers must follow this order rather than the base constructor's.
    * Both URLs are stored exactly as given.
    */
   public SrmPairSetupImpl(
         ServersViewImpl view,
         SrmServer server,
         URI pairLsppUrl,
         String pairLsppThumbprint,
         URI pairSrmUrl,
         String pairServerName,
         String pairServerGuid,
         String pairVcGuid,
         String pairVcName,
         ManagedObjectReference pairServerVmomiRef,
         URI pairVcUrl

   )
   {
      super(view, server, pairLsppUrl, pairLsppThumbprint,
            pairServerName, pairServerGuid, pairVcGuid, pairVcName, pairServerVmomiRef);
      _pairVcUrl = pairVcUrl;
      _pairSrmUrl = pairSrmUrl;
   }

   @Override
   public URI pairVcUrl()
   {
      return _pairVcUrl;
   }

   @Override
   public URI pairSrmUrl()
   {
      return _pairSrmUrl;
   }
}

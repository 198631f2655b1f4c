/*
 * Token provider for a single remote LSPP service. It wraps that service in a RotationManager and
 * installs a federation STS proxy, created from this provider, as its STS.
 */
package com.vmware.srm.client.topology.impl.core.authentication;

import com.vmware.dr.ui.tools.utilities.RotationManager;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.TokenProviderImpl;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.sso.FederationStsProxy;
import com.vmware.srm.client.topology.impl.sso.LsppRotationManagerProvider;

import java.util.Collections;

import org.apache.commons.lang.Validate;

public class RemoteTokenProvider extends TokenProviderImpl implements LsppRotationManagerProvider {

   private final RotationManager<LsppService> _manager;

   public RemoteTokenProvider(LsppService sso) {
      Validate.notNull(sso, "sso");
      // The rotation set holds only this one service, so there is nothing to rotate to.
      _manager = new RotationManager<LsppService>(Collections.singleton(sso));
      setSts(FederationStsProxy.create(this));
   }

   @Override
   public RotationManager<LsppService> getManager() {
      return _manager;
   }
}

/*
 * Not-authenticated exception that holds the TokenProvider given to its constructor and returns it
 * from getProvider, so code that catches it can tell which provider the fault concerns.
 */
package com.vmware.srm.client.topology.impl.core.operations.faults;

import com.vmware.srm.client.topology.impl.common.SrmNotAuthenticatedException;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;

public class ProviderNotAuthenticatedException extends SrmNotAuthenticatedException {
   private static final long serialVersionUID = 3444707345902055076L;

   private final TokenProvider _provider;

   public ProviderNotAuthenticatedException(TokenProvider provider) {
      _provider = provider;
   }

   public TokenProvider getProvider() {
      return _provider;
   }

}

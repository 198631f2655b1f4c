/*
 * Queries the endpoint for SSO registrations and returns the first one, disposing the query
 * whether or not the lookup succeeds.
 */
package com.vmware.srm.client.solutionusertool.commands;

import com.vmware.srm.client.infrastructure.websso.LsppQuery;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;

import java.net.URI;
import java.util.concurrent.Callable;

import org.apache.commons.lang.Validate;

public class GetSsoRegistration implements Callable<LsppService> {
   private final URI _lsppUrl;
   private final String _lsppThumbprint;

   public GetSsoRegistration(URI lsppUrl, String lsppThumbprint) {
      Validate.notNull(lsppUrl, "'lsppUrl' cannot be null.");
      _lsppUrl = lsppUrl;
      // The thumbprint is not checked and is null when the option was omitted.
      _lsppThumbprint = lsppThumbprint;
   }

   @Override
   public LsppService call() throws Exception {
      LsppQuery query = new LsppQuery(_lsppUrl, _lsppThumbprint);
      try {
         // Takes whatever the iterator yields first; an empty result makes next() throw
         // NoSuchElementException.
         return SyncUtils.getSync(query.query(Types.LsppType.Sso))
               .iterator()
               .next();
      } finally {
         query.dispose();
      }
   }
}

package com.vmware.srm.client.topology.impl.sso;

/**
 * Implements a security token service transparent proxy for a {@link SecurityTokenService} instance.
 */
public abstract class StsProxyBase implements DrSecurityTokenService {

   private final Object _context;

   /**
    * The package-private constructor leaves the context null. Subclasses outside this package must
    * supply one.
    */
   StsProxyBase() {
      _context = null;
   }

   protected StsProxyBase(Object context) {
      _context = context;
   }

   final Object getContext() {
      return _context;
   }
}

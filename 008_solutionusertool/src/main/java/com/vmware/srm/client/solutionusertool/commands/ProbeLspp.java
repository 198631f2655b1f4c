/*
 * Checks that an SSL connection to the endpoint works by running one SSO registration query and
 * discarding its result. When the SSL failure is caused by certificate validation, it throws a
 * ProbeException carrying the URL and the thumbprint from the validation error, so the caller can
 * show the server's thumbprint. Other SSL errors are rethrown unchanged, and the query is disposed
 * in every case.
 */
package com.vmware.srm.client.solutionusertool.commands;

import com.vmware.srm.client.infrastructure.websso.LsppQuery;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;

import java.net.URI;
import java.util.concurrent.Callable;

import org.apache.commons.lang.Validate;

/**
 * Checks that we can make SSL connection to SSO service of LSPP.
 * On certificate validation error this tool will print the thumbprint.
 */
public class ProbeLspp implements Callable<Void> {
   private final URI _lsppUrl;
   private final String _lsppThumbprint;

   /**
    * Unchecked, so it passes through call() to Main's generic handler, whose stack trace shows the
    * host and thumbprint from the message.
    */
   public static class ProbeException extends RuntimeException {
      public final URI url;
      public final String thumbprint;

      public ProbeException(URI url, String thumbprint) {
         super("Cannot connect to " + url.getHost() + " over SSL. Thumbprint : " + thumbprint);
         this.url = url;
         this.thumbprint = thumbprint;
      }
   }

   public ProbeLspp(URI lsppUrl, String thumbprint) {
      Validate.notNull(lsppUrl, "'lsppUrl' cannot be null.");
      _lsppUrl = lsppUrl;
      _lsppThumbprint = thumbprint;
   }

   @Override
   public Void call() throws Exception {
      LsppQuery lq = new LsppQuery(_lsppUrl, _lsppThumbprint);
      try {
         // The result is ignored; only whether the query completes matters.
         SyncUtils.getSync(lq.query(Types.LsppType.Sso));
      } catch (SslException e) {
         Throwable cause = e.getCause();
         // Any other cause, including none, falls through to rethrow the original SslException.
         if (cause instanceof CertificateValidationException) {
            CertificateValidationException cve = (CertificateValidationException) cause;
            throw new ProbeException(_lsppUrl, cve.getThumbprint());
         }
         throw e;
      } finally {
         lq.dispose();
      }
      return null;
   }
}

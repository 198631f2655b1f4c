package com.vmware.srm.client.infrastructure.websso;

import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.sso.DrSecurityTokenService;
import com.vmware.srm.client.topology.impl.sso.SsoFacade;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.SsoException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/** The holder-of-key token of a solution user, acquired with its certificate. */
public class SolutionUserTokenManager {

   /** Gives the token acquired by {@link SolutionUserTokenManager#setSso}. */
   public interface SolutionTokenProvider {
      SamlToken getToken();
   }

   private final X509Certificate _certificate;
   private final PrivateKey _key;
   private DrSecurityTokenService _sts;
   private SamlToken _token;

   public SolutionUserTokenManager(X509Certificate certificate, PrivateKey key) {
      _certificate = certificate;
      _key = key;
   }

   /**
    * Acquires the token from that SSO.
    *
    * @throws SsoException e.g. an AuthenticationFailedException for an unknown solution user
    */
   public void setSso(LsppService sso) throws GeneralSecurityException, IOException, SsoException {
      dispose();
      _sts = SsoFacade.createSts(sso, _certificate, _key);
      _token = SsoFacade.getTokenManager().acquireTokenByCertificate(_sts);
   }

   public SolutionTokenProvider getTokenProvider() {
      return () -> _token;
   }

   public void dispose() {
      if (_sts != null) {
         SsoFacade.getTokenManager().releaseToken(_sts);
         _sts.dispose();
         _sts = null;
         _token = null;
      }
   }
}

/*
 * Holds a SAML token and its private key, which a TokenLifecycleManager keeps renewed through
 * listener callbacks. The two are kept together in one holder that is swapped through an
 * AtomicReference, so a reader gets the token and key from the same update. The instance starts as
 * running. start starts the manager, and destroy stops taking updates and resets the manager.
 */
package com.vmware.srm.o11n.connection.impl.cis;

import com.vmware.srm.o11n.connection.ISamlTokenAndPrivateKey;
import com.vmware.srm.o11n.connection.impl.cis.TokenLifecycleManager.ITokenLifecycleListener;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SamlToken.TokenDelegate;

import java.security.PrivateKey;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class RenewableSamlToken implements ISamlTokenAndPrivateKey, ITokenLifecycleListener {

    private static final long serialVersionUID = 5913342508497388867L;

    private static class SamlTokenAndPrivateKeyHolder {
        
        private SamlToken _token;
        
        private PrivateKey _privateKey;
        
        public SamlTokenAndPrivateKeyHolder(SamlToken token, PrivateKey privateKey) {
            _token = token;
            _privateKey = privateKey;
        }
        
        public SamlToken getToken() {
            return _token;
        }
        
        public PrivateKey getPrivateKey() {
            return _privateKey;
        }
    }
    
    /**
     * Null after onTokenReset; getSamlToken and getPrivateKey then return null.
     */
    private AtomicReference<SamlTokenAndPrivateKeyHolder> _tokenAndPrivateKey = new AtomicReference<SamlTokenAndPrivateKeyHolder>();
    
    private AtomicBoolean _running = new AtomicBoolean(true); 
    
    private TokenLifecycleManager _remoteTokenLifecycleManager;
    
    public RenewableSamlToken(SSOClient ssoClient) {
        // Filled from the SSO client's last token and key, so a token is available before start is
        // called.
        _tokenAndPrivateKey.set(new SamlTokenAndPrivateKeyHolder(ssoClient.lastToken(), ssoClient.lastPrivateKey()));
        _remoteTokenLifecycleManager = new TokenLifecycleManager(this, ssoClient);
    }
    
    public void start() {
        _remoteTokenLifecycleManager.start();
    }
    
    @Override
    public SamlToken getSamlToken() {
        SamlTokenAndPrivateKeyHolder holder = _tokenAndPrivateKey.get();
        return holder != null ? holder.getToken() : null;
    }

    @Override
    public PrivateKey getPrivateKey() {
        SamlTokenAndPrivateKeyHolder holder = _tokenAndPrivateKey.get();
        return holder != null ? holder.getPrivateKey() : null;
    }

    public Object getCredentials() {
        return getSamlToken();
    }

    public Object getPrincipal() {
        // Needs a current token. The result has the form name@domain, taken from the token
        // subject.
        return getSamlToken().getSubject().getName() + "@" + getSamlToken().getSubject().getDomain();
    }

    @Override
    public String toXml() {
        return getSamlToken().toXml();
    }
    
    public boolean isValid() {
        // True while the token's expiration time is later than the current time.
        return getSamlToken().getExpirationTime().after(new Date());
    }
    
    public boolean isDelegatedFor(String solutionPrincipal) {
        return checkDelegationChain(solutionPrincipal, getSamlToken().getDelegationChain());
    }

    private boolean checkDelegationChain(String solutionPrincipal, List<TokenDelegate> delegationChain) {
        // True if any delegate in the chain has a subject name equal to the given principal; an
        // empty chain gives false.
        for (TokenDelegate tokenDelegate : delegationChain) {
            if (solutionPrincipal.equals(tokenDelegate.getSubject().getName())) {
                return true;
            }
        }

        return false;
    }

    public String getTenant() {
        return null;
    }

    public Date getExpirationDate() {
        return null;
    }

    @Override
    public void onTokenUpdated(SamlToken token, PrivateKey privateKey) {
        if (_running.get()) {
            // If not running don't update the _tokenAndPrivateKey 
            _tokenAndPrivateKey.set(new SamlTokenAndPrivateKeyHolder(token, privateKey));
        } else {
            // After destroy, an update from the manager is dropped and the manager is reset again
            // instead.
            _remoteTokenLifecycleManager.reset();
        }
    }
    
    @Override
    public void onTokenReset() {
        _tokenAndPrivateKey.set(null);
    }

    public void destroy() {
        // compareAndSet makes destroy act once. The first call sets running to false and resets
        // the manager; later calls do nothing.
        if (_running.compareAndSet(true, false)) {
            _remoteTokenLifecycleManager.reset();
        }
    }

}

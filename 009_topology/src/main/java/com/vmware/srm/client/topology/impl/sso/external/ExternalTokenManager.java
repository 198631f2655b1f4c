/*
 * Keeps one SAML token alive per ExternalTokenClient on top of RefreshManager's scheduled renewal.
 * acquireToken registers a client with initial token data. It reuses that data while the SAML
 * token is still valid, and otherwise exchanges the refresh token. After each success,
 * RefreshManager schedules a renewal based on the refresh-token expiry, which calls
 * refreshProduct. getToken and isLoggedIn only read the client's current entry, and releaseToken
 * removes it.
 */
package com.vmware.srm.client.topology.impl.sso.external;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.sso.TokenManager;
import com.vmware.srm.client.topology.impl.utils.PromiseUtils;
import com.vmware.srm.client.topology.impl.utils.RefreshManager;
import com.vmware.vim.sso.client.SamlToken;

import java.util.Date;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class ExternalTokenManager extends RefreshManager<ExternalTokenClient, ExternalTokenData> {

    /**
     * Passed as minTimeBeforeRenew, so renewal runs this many seconds before the refresh token
     * expires. For example, an expiry 600 s away schedules renewal in 480 s.
     */
    private static final long DEFAULT_REFRESH_EXP_TIME = 120;
    /**
     * Safety margin in seconds: a SAML token is treated as expired this long before its real
     * expiry.
     */
    private static final long DEFAULT_SAML_EXP_TIME = 60;

    public ExternalTokenManager() {
        super(DEFAULT_REFRESH_EXP_TIME);
    }

    @Override
    protected void onRequestExists(CompletableFuture<ExternalTokenData> result) {
        // A second acquireToken for a client that is already managed fails with TokenRequestExists
        // and leaves the existing entry in place.
        result.completeExceptionally(new TokenManager.TokenRequestExists());
    }

    @Override
    protected void refreshProduct(
            ExternalTokenClient externalTokenClient,
            ExternalTokenData currentProduct,
            CompletableFuture<ExternalTokenData> newProductFuture) {
        externalTokenClient.refreshToken(currentProduct.refreshToken, newProductFuture);
    }

    @Override
    protected Date getExpirationTime(ExternalTokenData externalTokenData) {
        return externalTokenData.expirationTime;
    }


    public Promise<SamlToken> acquireToken(
            ExternalTokenClient extClient, ExternalTokenData tokenData) {
        // The lambda runs only when the client has no entry yet. It completes immediately with the
        // given data, or starts a refresh-token exchange.
        CompletableFuture<ExternalTokenData> future = getProduct(extClient, (client, future1) -> {
            if (!isTokenExpired(tokenData.samlToken)) {
                future1.complete(tokenData);
                return;
            }

            // A SAML token within 60 s of expiry is not used; the refresh token is exchanged right
            // away instead.
            client.refreshToken(tokenData.refreshToken, future1);
        });

        return PromiseUtils.toPromise(future)
                .thenApply(td -> td.samlToken);
    }

    /**
     * Resolves null when the client is not managed. When the stored SAML token is near expiry,
     * refreshNow puts a new refresh future in the entry, and the recursive call waits on that
     * entry.
     */
    public Promise<SamlToken> getToken(ExternalTokenClient client) {
        CompletableFuture<ExternalTokenData> future = getCurrentRequestFor(client);
        if (future == null) {
            return Promises.resolve(null);
        }

        return PromiseUtils.toPromise(future).thenCompose(tokenData -> {
            if (!isTokenExpired(tokenData.samlToken)) {
                return Promises.resolve(tokenData.samlToken);
            }

            refreshNow(client);
            return getToken(client);
        });
    }

    /**
     * Gives false when there is no entry or the current entry failed, and true once it succeeds. A
     * pending entry resolves only after it settles. materialize turns a failure into a result
     * instead of an error.
     */
    public Promise<Boolean> isLoggedIn(ExternalTokenClient client) {
        CompletableFuture<ExternalTokenData> future = getCurrentRequestFor(client);
        if (future == null) {
            return Promises.resolve(false);
        }

        return PromiseUtils.toPromise(future)
                .materialize()
                .thenApply(PromiseResult::isSuccessful);

    }

    public void releaseToken(ExternalTokenClient client) {
        releaseClient(client);
    }

    /**
     * Example: a token expiring at 12:00:00 counts as expired from 11:59:00 onward.
     */
    private boolean isTokenExpired(SamlToken token) {
        long tokenExpTimeMillis = token.getExpirationTime().getTime();
        Date minExpTime = new Date(tokenExpTimeMillis - TimeUnit.SECONDS.toMillis(DEFAULT_SAML_EXP_TIME));
        return minExpTime.before(new Date());
    }
}

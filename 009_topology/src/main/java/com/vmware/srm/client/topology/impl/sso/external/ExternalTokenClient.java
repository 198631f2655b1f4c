/*
 * Exchanges a refresh token for a new SAML token over HTTP. refreshToken posts the refresh token
 * as a single UTF-8 form field to the configured URI, using the given trust store and thumbprint
 * verifier. It rejects 4xx and 5xx replies, then reads the body and parses it as JSON into
 * RefreshTokenResponse. fromResponse reads the expiry claim from the returned refresh token and
 * passes the SAML XML to the injected token creator. The result, or the first failure in that
 * chain, goes to the future the caller supplies rather than to a return value.
 */
package com.vmware.srm.client.topology.impl.sso.external;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.topology.impl.http.AsyncHttpUtils;
import com.vmware.srm.client.topology.impl.sso.external.jwt.JwtUtils;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.springframework.http.HttpStatus;

/**
 * Client for get refresh token API.
 */
public class ExternalTokenClient {

    /**
     * Shared Jackson mapper. With FAIL_ON_EMPTY_BEANS off, serializing a type with no properties
     * does not throw, and enums are written as their ordinal index. Here it is only used to read
     * responses, and unknown JSON fields still fail parsing because that default is left on.
     */
    public static final ObjectMapper     MAPPER = new ObjectMapper()
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .enable(SerializationFeature.WRITE_ENUMS_USING_INDEX);

    /**
     * Endpoint that receives the refresh POST.
     */
    private final URI _remoteUIUri;
    private final ThumbprintVerifier _thumbprintVerifier;
    private final KeyStore _trustStore;
    /**
     * Builds a SamlToken from the response's SAML XML. The token data is produced only after this
     * promise resolves.
     */
    private final Function<String, Promise<SamlToken>> _tokenCreator;

    /**
     * Create new instance.
     *
     * @param remoteUIUri         get refresh token URI.
     * @param thumbprintVerifier  thumbprint verifier
     * @param trustStore          trust store
     * @param tokenCreator        a function to create a SAML token from an XML string.
     */
    public ExternalTokenClient(
            URI remoteUIUri,
            ThumbprintVerifier thumbprintVerifier,
            KeyStore trustStore,
            Function<String, Promise<SamlToken>> tokenCreator) {
        _remoteUIUri = remoteUIUri;
        _thumbprintVerifier = thumbprintVerifier;
        _trustStore = trustStore;
        _tokenCreator = tokenCreator;
    }

    /**
     * Returns as soon as the request is started. The caller's future is completed later, either
     * with the new token data or exceptionally with whichever step failed first.
     */
    void refreshToken(String refreshToken, CompletableFuture<ExternalTokenData> result) {
        // Create HTTP POST request
        HttpPost post = new HttpPost(_remoteUIUri);
        // The refresh token is sent as the only form field, named by
        // RefreshRequestConstants.REFRESH_TOKEN.
        List<BasicNameValuePair> params = Collections.singletonList(
                new BasicNameValuePair(RefreshRequestConstants.REFRESH_TOKEN, refreshToken));
        post.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));
        // Execute POST request
        AsyncHttpUtils.doPost(post, _trustStore, _thumbprintVerifier)
                .thenCompose(response -> {
                    // Only the 4xx and 5xx series are rejected here. Any other status goes on to
                    // body reading and JSON parsing.
                    HttpStatus status =
                            HttpStatus.valueOf(response.getStatusLine().getStatusCode());
                    if (status.series() == HttpStatus.Series.CLIENT_ERROR ||
                            status.series() == HttpStatus.Series.SERVER_ERROR) {
                        return Promises.reject(
                                new RuntimeException(
                                        "Failed to refresh token: " +
                                        response.getStatusLine())
                        );
                    }

                    byte[] content;
                    try {
                        // Reads the whole body into memory and consumes the entity. A read failure
                        // rejects the chain with the original exception.
                        content = EntityUtils.toByteArray(response.getEntity());
                    } catch (Exception e) {
                        // Unable to read the response content.
                        return Promises.reject(e);
                    }

                    // EntityUtils returns null when the entity has no content stream, and that
                    // case is treated as a failed refresh.
                    if (content == null) {
                        return Promises.reject(
                                new RuntimeException("No content in response."));
                    }

                    RefreshTokenResponse refreshResponse;
                    try {
                        // Wraps parse failures in RuntimeException so the promise always carries
                        // an unchecked error.
                        refreshResponse =
                                MAPPER.readValue(content, RefreshTokenResponse.class);
                    } catch (Exception e) {
                        // Unexpected response content.
                        return Promises.reject(new RuntimeException(e));
                    }

                    // Chains on asynchronously, so the outer promise settles only after the SAML
                    // token has been created.
                    return fromResponse(refreshResponse);
                })
                .onSuccess(result::complete)
                .onError(result::completeExceptionally);
    }

    /**
     * The expiry comes from the new refresh token's claim, not from the SAML token. getExpClaim
     * throws before the token creator runs if the claim is missing or the token cannot be decoded.
     */
    private Promise<ExternalTokenData> fromResponse(
            RefreshTokenResponse refreshResponse) {
        Date expDate = JwtUtils.getExpClaim(refreshResponse.getRefreshToken());
        // The refresh token from the response is kept unchanged next to the new SAML token, so the
        // next exchange can use it.
        return _tokenCreator.apply(refreshResponse.getSamlTokenAsXml())
                .thenApply(samlToken ->
                        new ExternalTokenData(samlToken,
                                expDate, refreshResponse.getRefreshToken()));
    }
}

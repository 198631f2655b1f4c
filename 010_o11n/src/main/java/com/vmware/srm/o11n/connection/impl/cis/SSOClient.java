package com.vmware.srm.o11n.connection.impl.cis;

import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.util.CertificateUtils;
import com.vmware.srm.o11n.util.pcutil.ExecutorUtil;
import com.vmware.srm.o11n.util.vmomi.JSSECacertsThumbprintVerifier;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.sso.admin.ServerConfigurator;
import com.vmware.vim.sso.admin.client.AdminClient;
import com.vmware.vim.sso.admin.client.AdminClientFactory;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientConfiguration;
import com.vmware.vim.sso.admin.client.vmomi.VmomiClientFactory;
import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenService;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;

import java.net.URI;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Set;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOClient {
    /**
     * One key pair and self-signed certificate per class load, shared by every SSOClient.
     * Holder-of-key tokens are bound to CERTIFICATE, so lastPrivateKey always returns this same
     * private key whichever client asked.
     */
    public static final KeyPair KEY_PAIR = CertificateUtils.generateKeyPair();
    public static final X509Certificate CERTIFICATE = CertificateUtils.generateSelfSignedCert(KEY_PAIR);

    private static final Logger _log = LoggerFactory.getLogger(SSOClient.class);
    private static final String SSOADMIN = "com.vmware.cis.cs.identity.admin";
    private static final String SSOSTS = "com.vmware.cis.cs.identity.sso";

    private URI _adminUri;
    private URI _stsUri;

    private long _tokenDuration = 600;
    private String _username;
    private String _password;
    private SamlToken _token;
    private SecurityTokenService _tokenService;
    private ISslService _sslService;


    /**
     * Requires both an identity admin and an STS endpoint in the service definition. It throws on
     * a null service or when either is absent. If several endpoints share a type, the last one in
     * the array wins.
     */
    public SSOClient(ServiceRegistration.Info service, ISslService sslService) {

        // Service def is not valid
        if (service == null) {
            throw ExceptionsDecorator.getRuntimeException("SSO service definition is not valid (null)");
        }

        // Let also store initialization for debug
        _log.debug("Creating SsoClient from service definition: {}", service);

        // Parse services endpoints
        ServiceRegistration.Endpoint[] endpoints = service.getServiceEndpoints();
        if (endpoints != null) {
            for (ServiceRegistration.Endpoint endpoint : endpoints) {
                _log.debug("Checking endpoint: {} - {}", endpoint.getEndpointType(), endpoint.getUrl());

                String type = endpoint.getEndpointType().getType();
                if (SSOADMIN.equals(type)) {
                    this._adminUri = endpoint.getUrl();
                    _log.info("SSO admin URI: {}", _adminUri);

                } else if (SSOSTS.equals(type)) {
                    this._stsUri = endpoint.getUrl();
                    _log.info("SSO Sts URI: {}", _stsUri);
                }
            }
        }

        // Checked after the loop so that a null endpoint array and a missing type both fail here,
        // at construction, rather than later at login.
        if (_adminUri == null || _stsUri == null) {
            throw ExceptionsDecorator.getRuntimeException(
                    "Unable to get endpoint URIs from service definition");
        }

        // Not checked for null here; it is first used by getCertificates when loginUsingPassword
        // builds the token service.
        this._sslService = sslService;
    }

    public SamlToken lastToken() {
        return this._token;
    }

    public PrivateKey lastPrivateKey() {
        return KEY_PAIR.getPrivate();
    }

    public void setTokenDuration(long duration) {
        this._tokenDuration = duration;
    }

    /**
     * Prepares a client for Token-based invocations
     */
    public SamlToken loginUsingPassword(String username, String password) {
        // Store credentials
        this._username = username;
        this._password = password;

        // The token service must exist before setTokenByPassword, which calls it. Every login
        // builds a new service, with its own new single-thread executor.
        this._tokenService = getSecurityTokenService();
        setTokenByPassword();

        return this._token;
    }

    /**
     * Only valid after loginUsingPassword; before that _tokenService and _token are null. The
     * renewal uses the current _tokenDuration, which TokenLifecycleManager overwrites with the old
     * token's lifetime before each call.
     */
    public SamlToken refresh() throws Exception {

        SamlToken oldToken = this._token;

        this._token = this._tokenService.renewToken(oldToken, this._tokenDuration);
        return this._token;
    }

    /**
     * Fetches a token using the stored user name and password
     */
    private void setTokenByPassword() {
        try {
            // Create a TokenSpec. This can be used to configure the token that
            // will be issued.
            TokenSpec tokenSpec = createTokenSpec();

            // Obtain a SAML token using credential authentication
            _token = _tokenService.acquireToken(_username, _password, tokenSpec);
        } catch (Exception e) {
            // Any failure to acquire the token, whatever its cause, is reported with this message;
            // the original exception is kept as the cause.
            throw ExceptionsDecorator.getRuntimeException(e, "Provided credentials are not valid");
        }
    }

    /**
     * renewable(true) is what allows refresh() to renew tokens issued from this spec. Delegation
     * lets the token be used for delegated calls.
     */
    private TokenSpec createTokenSpec() {
        // Create tokenSpec with the configured token lifetime.
        final TokenSpec.Builder builder = new TokenSpec.Builder(_tokenDuration);

        // Allow for delegation, allow token to be renewed
        builder.delegationSpec(new TokenSpec.DelegationSpec(true)).renewable(true);

        return builder.createTokenSpec();
    }

    private SecurityTokenService getSecurityTokenService() {
        // Two trust sets are built here. The admin service's issuer certificates validate SAML
        // tokens from the STS. The SSL service's CA certificates are used for the STS connection
        // itself.
        try {
            // Enable SSL verification through JSSEcacerts (signature and thumbprint verifier)
            X509Certificate[] x509Certificates = SSOClient.this.getSSOCertificates(this._adminUri);
            // Create SecurityTokenServiceConfig.ConnectionConfig
            SecurityTokenServiceConfig.ConnectionConfig connectionConfig = new SecurityTokenServiceConfig.ConnectionConfig(
                    this._stsUri.toURL(), getCertificates(), null);
            // Create SecurityTokenServiceConfig.HolderOfKeyConfig
            SecurityTokenServiceConfig.HolderOfKeyConfig holderOfKeyConfig = new SecurityTokenServiceConfig.HolderOfKeyConfig(
                    KEY_PAIR.getPrivate(), CERTIFICATE, null);
            // Create SecurityTokenServiceConfig
            SecurityTokenServiceConfig tokenServiceConfig = new SecurityTokenServiceConfig(connectionConfig,
                    x509Certificates, Executors.newSingleThreadExecutor(
                    new ExecutorUtil.ThreadFactoryImpl("srm-plugin-thread")), holderOfKeyConfig);
            // Create SecurityTokenService using the configuration

            SecurityTokenService tokenService = DefaultSecurityTokenServiceFactory
                    .getSecurityTokenService(tokenServiceConfig);
            return tokenService;
        } catch (Exception e) {
            throw ExceptionsDecorator.getRuntimeException(e);
        }
    }

    /**
     * Returns the trusted certificates used by the SSL client.
     */
    private X509Certificate[] getCertificates() {
        return _sslService.getCAKeystoreCache().getCertificates();
    }

    /**
     * Obtains the certificates of the trusted Security Token Services. This is
     * needed for properly verifying SAML tokens received from the service.
     *
     * Enables SSL verification through JSSEcacerts (signature verifier and thumbprint verifier)
     * @param cisUri the URI of the remote Single Sign On Administration service.
     * @return the certificates of trusted STS issuers.
     */
    private X509Certificate[] getSSOCertificates(URI cisUri) {
        // The admin connection is verified against JSSE cacerts by signature and thumbprint. It
        // does not use the SSL service's CA keystore.
        VmomiClientConfiguration.SslConfiguration config = new VmomiClientConfiguration.SslConfiguration(
                new JSSECacertsThumbprintVerifier());
        VmomiClientConfiguration.Builder builder = new VmomiClientConfiguration.Builder(
                cisUri, VmomiClientConfiguration.Version.Version1_5).setSslConfiguration(config);
        VmomiClientConfiguration clientConfiguration = builder.createConfig();
        AdminClientFactory adminClientFactory = VmomiClientFactory
                .createAdminClientFactory(clientConfiguration);
        AdminClient adminClient = adminClientFactory.createAdminClient();
        try {
            // Get the server configuration service and query for the STS
            // certificates
            ServerConfigurator serverConfigurator =
                    adminClient.getServerConfigurator();
            Set<X509Certificate> trustedCertificates = serverConfigurator
                    .getIssuersCertificates();
            // Convert the set to array
            X509Certificate[] x509Certificates = trustedCertificates
                    .toArray(new X509Certificate[trustedCertificates.size()]);
            return x509Certificates;

        } finally {
            // Disposed in finally so the admin client is released even when the issuer query
            // throws.
            adminClient.dispose();
        }
    }

}

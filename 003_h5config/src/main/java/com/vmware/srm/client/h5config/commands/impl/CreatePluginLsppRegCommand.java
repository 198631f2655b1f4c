/*
 * Registers the DR UI plugin with the PSC lookup service under rc.uiLsppServiceId, owned by the
 * given solution-user principal. execute first logs a RemoteTokenProvider in with the PSC
 * credentials. It then loads and encodes the SSL certificate from the configured keystore and
 * builds a CreateSpec with a plugin endpoint and a UI endpoint that both trust that certificate.
 * It calls create through a login stub signed with the provider's token and private key. The token
 * provider and the lookup-service client are disposed once the call settles, and
 * getHostServerLsppReg separately finds an SRM or HMS registration by server id.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.KeyStoreUtils;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.infrastructure.websso.LsppQuery;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.common.SyncUtils;
import com.vmware.srm.client.topology.impl.core.authentication.RemoteTokenProvider;
import com.vmware.srm.client.topology.impl.lspp.LsppServiceImpl;
import com.vmware.srm.client.topology.impl.lspp.Types;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.utils.PluginVersion;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.sso.PrincipalId;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreatePluginLsppRegCommand implements Command<Void> {

   private static final Logger LOGGER = LoggerFactory.getLogger(CreatePluginLsppRegCommand.class);

   /**
    * Joins the plugin version and the build number with a dot, computed once when the class loads.
    */
   private static final String SERVICE_VERSION = String.format("%s.%s",
      PluginVersion.getVersion(), PluginVersion.getBuildNumber());
   /**
    * Both endpoint types use the http protocol and differ only in type id; the plugin endpoint is
    * paired with rc.drPluginUrl and the UI endpoint with rc.appUrl.
    */
   private static final ServiceRegistration.EndpointType PLUGIN_EP_TYPE =
      new ServiceRegistration.EndpointType("http", "com.vmware.cis.vsphereclient.plugin");
   private static final ServiceRegistration.EndpointType UI_EP_TYPE =
      new ServiceRegistration.EndpointType("http", "com.vmware.dr.ui");
   /**
    * Attribute key that carries rc.serverGuid in the registration.
    */
   private static final String DR_SERVER_GUID_KEY = "dr-server-guid";
   private static final String NAME = "VMware Site Recovery";
   private static final String DESCRIPTION = "Site Recovery Web Client Plugin";

   private final LsppService _ssoReg;
   private final PrincipalId _pid;

   /**
    * Creates instance of CreatePluginLsppRegCommand.
    *
    * @param ssoReg SSO registration for Site Recovery.
    * @param su user's principal id.
    */
   public CreatePluginLsppRegCommand(LsppService ssoReg, PrincipalId su) {
      _ssoReg = ssoReg;
      _pid = su;
   }

   @Override
   public Promise<Void> execute(RunContext rc) {
      // Promises.from turns a login failure into a rejection; in that case no provider exists, so
      // nothing is disposed.
      Promise<RemoteTokenProvider> tp = Promises.from(() -> createProvider(rc.pscUsername, rc.pscPassword));
      // The provider is disposed on both success and failure, after the registration call settles,
      // and the outcome is logged either way.
      return tp.thenCompose(provider ->
         execute(provider, rc)
            .onSuccess(unused -> {
               LOGGER.info("Created plugin lspp registration.");
               provider.dispose();
            })
            .onError(exc -> {
               LOGGER.warn("Failed to create plugin lspp registration: ", exc);
               provider.dispose();
            })
      );
   }

   /**
    * Register SRM client extension plugin in PSC service.
    *
    * @param tokenProvider token provider.
    */
   private Promise<Void> execute(TokenProvider tokenProvider, RunContext rc) {

      // Certificate loading or encoding failures reject before any lookup-service connection is
      // opened.
      Promise<String> certContent = Promises.from(() -> {
         X509Certificate cert = loadCertificate(rc.sslKsPath, rc.sslKsPassword, rc.sslCertAlias);
         return KeyStoreUtils.encode(cert);
      });

      return certContent
         .thenCompose(sslCertContent ->
            createRegistration(tokenProvider, sslCertContent, rc));
   }

   private Promise<Void> createRegistration(TokenProvider tokenProvider, String sslCertContent, RunContext rc) {
      // The third argument is null and VMODL version v2 is requested.
      LsppServiceImpl service = LsppServiceImpl.create(
         rc.pscUrl,
         rc.pscThumbprint,
         null,
         LsppServiceImpl.VmodlVersion.v2);

      String owner = _pid.getName() + "@" + _pid.getDomain();

      // No node id is set, and the same encoded certificate serves as SSL trust for both
      // endpoints.
      ServiceRegistration.CreateSpec spec = getCreateSpec(
         SERVICE_VERSION,
         null,
         rc.drPluginUrl,
         sslCertContent,
         rc.appUrl,
         sslCertContent,
         NAME,
         DESCRIPTION,
         owner,
         rc.serverGuid);

      // Waits for the service content and the VMOMI client together before building the stub.
      Promise<Void> result = service.getContent().thenCombineCompose(service.getVmomiClient(),
         (content, client) -> {
            // SyncUtils.getSync blocks inside this callback until the provider's token is
            // available, because the stub takes the token itself rather than a promise.
            ServiceRegistration sr = (ServiceRegistration) ClientUtils.createLoginStub(
               content.getServiceRegistration(),
               client, service.getTypeMap(),
               SyncUtils.getSync(tokenProvider.getToken()),
               tokenProvider.getPrivateKey());

            // The FuturePromise is passed as the callback of create, so the returned promise
            // settles when the remote call completes.
            FuturePromise<Void> createResult = new FuturePromise<>();
            sr.create(rc.uiLsppServiceId, spec, createResult);
            return createResult;
         });

      // materialize settles on success or failure alike, so the service is disposed in both cases;
      // the original result is returned so callers still see a rejection.
      result.materialize()
         .onSuccess(unused -> service.dispose());

      return result;
   }

   private RemoteTokenProvider createProvider(String user, String pass) {
      RemoteTokenProvider provider = new RemoteTokenProvider(_ssoReg);
      provider.login(user, pass);
      return provider;
   }

   /**
    * Retrieves Site Recovery and SRM Hms registrations that have specific UUID.
    *
    * @param lsppUrl         lspp URL.
    * @param lsppThumbprint  lspp thumbprint.
    * @param guid            identifier of server for which registration should be retrieved.
    * @return SRM and/or HMS OVA registration.
    */
   Promise<LsppService> getHostServerLsppReg(URI lsppUrl, String lsppThumbprint, String guid) {
      LsppQuery query = new LsppQuery(lsppUrl, lsppThumbprint);

      // SRM and HMS registrations are queried concurrently, and each is reduced to the entry whose
      // id equals guid. The two are combined with Promises.anyOf, and the query is disposed once
      // that settles.
      Promise<LsppService> srmReg = query.query(Types.LsppType.Srm)
         .thenApply(regs -> getLsppReg(regs, guid, Types.LsppType.Srm));

      Promise<LsppService> hmsReg = query.query(Types.LsppType.Hms)
         .thenApply(regs -> getLsppReg(regs, guid, Types.LsppType.Hms));

      Promise<LsppService> result = Promises.anyOf(srmReg, hmsReg);
      result.materialize().onSuccess(unused -> query.dispose());
      return result;
   }

   /**
    * Linear scan by exact id match; guid must be non-null because equals is called on it, and a
    * miss throws so that type's lookup fails rather than yielding null.
    */
   private LsppService getLsppReg(Collection<LsppService> regs, String guid, Types.LsppType type) {
      for (LsppService reg : regs) {
         if (guid.equals(reg.getId())) {
            return reg;
         }
      }
      throw new RuntimeException(String.format("No %s server found with UUID '%s'", type, guid));
   }

   /**
    * Loads the keystore at path with pass and picks the certificate stored under certAlias.
    */
   private X509Certificate loadCertificate(String path, String pass, String certAlias)
      throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
      KeyStore ks = KeyStoreUtils.loadKeyStore(path, pass);
      return KeyStoreUtils.getCertificate(ks, certAlias);
   }

   private ServiceRegistration.Endpoint createPluginEndpoint(URI url, String certContent,
      ServiceRegistration.EndpointType epType) {
      ServiceRegistration.Endpoint result = new ServiceRegistration.Endpoint();
      result.setUrl(url);
      // Trust is a one-element array holding the encoded certificate.
      result.setSslTrust(new String[]{certContent});
      result.setEndpointType(epType);
      return result;
   }

   private ServiceRegistration.CreateSpec getCreateSpec(
      String version,
      String nodeId,
      URI pluginEpUrl,
      String pluginEpCertContent,
      URI uiEpUrl,
      String uiEpCertContent,
      String name,
      String description,
      String ownerId,
      String drServerGuid) {

      ServiceRegistration.CreateSpec result = new ServiceRegistration.CreateSpec();

      // Common properties
      result.setServiceVersion(version);
      result.setNodeId(nodeId);
      // Service type comes from the DrUiPlugin lookup type; endpoints are listed plugin first,
      // then UI.
      result.setServiceType(Types.LsppType.DrUiPlugin.getVmodlType());
      result.setServiceEndpoints(new ServiceRegistration.Endpoint[] {
         createPluginEndpoint(pluginEpUrl, pluginEpCertContent, PLUGIN_EP_TYPE),
         createPluginEndpoint(uiEpUrl, uiEpCertContent, UI_EP_TYPE)
      });
      result.setServiceNameResourceKey(name);
      result.setServiceDescriptionResourceKey(description);
      result.setOwnerId(ownerId);

      // Special registration properties
      ServiceRegistration.Attribute[] attrs = new ServiceRegistration.Attribute[] {
         new ServiceRegistration.Attribute(DR_SERVER_GUID_KEY, drServerGuid)
      };
      result.setServiceAttributes(attrs);
      return result;
   }
}

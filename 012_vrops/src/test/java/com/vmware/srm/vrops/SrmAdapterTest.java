/*
 * JUnit tests for SrmAdapter, run under PowerMockRunner so that static helpers can be mocked. Each
 * test builds its own mocks: a resource with "host" and "port" identifiers, a credential with
 * "username" and "password" fields, and bare mocks for everything else. Most tests assert nothing
 * and pass as long as the adapter call returns without throwing. The positive collect test
 * additionally injects a certificate map and stubs the certificate, thumbprint, client and
 * reference helpers, which is why those classes are listed in its PrepareForTest. The other tests
 * check the connection-test result, the built URL, the URL from an empty configuration and the
 * rename flag.
 */
package com.vmware.srm.vrops;

import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.isA;
import static org.mockito.Mockito.mock;
import static org.powermock.api.mockito.PowerMockito.mockStatic;
import static org.powermock.api.mockito.PowerMockito.when;

import com.integrien.alive.common.adapter3.DiscoveryParam;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.integrien.alive.common.adapter3.config.CredentialConfig;
import com.integrien.alive.common.adapter3.config.CredentialFieldConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.srm.vcops.connections.utils.CertificateUtils;
import com.vmware.srm.vcops.connections.vmodl.connection.ClientUtils;
import com.vmware.srm.vcops.connections.vmodl.loader.VmodlContextInitializer;
import com.vmware.vim.binding.drextapi.version.internal.version11;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;
import org.powermock.reflect.Whitebox;

/**
 * PowerMockRunner is required for mockStatic to work on the classes named in PrepareForTest. The
 * imported PowerMockito when also stubs ordinary Mockito mocks.
 */
@RunWith(PowerMockRunner.class)
public class SrmAdapterTest {

   @Test
   public void testConstructor() {
      // Shows that the two-argument constructor accepts nulls for both parameters; every later
      // test builds the adapter this way.
      SrmAdapter srmAdapter = new SrmAdapter(null, null);

      Assert.assertNotNull(srmAdapter);
   }

   @Test
   public void testEmptyConstructor() {
      SrmAdapter srmAdapter = new SrmAdapter();

      Assert.assertNotNull(srmAdapter);
   }

   @Test
   public void testOnDescribe() {
      SrmAdapter srmAdapter = new SrmAdapter(null, null);

      // No assertion; the test passes only if onDescribe returns without throwing.
      srmAdapter.onDescribe();
   }

   @Test
   public void testOnDiscover() {
      DiscoveryParam discoveryParam = mock(DiscoveryParam.class);
      ResourceConfig resourceConfig = mock(ResourceConfig.class);
      // Only the adapter instance resource is stubbed, so its other getters answer Mockito
      // defaults; the result must still be non-null.
      when(discoveryParam.getAdapterInstResource()).thenReturn(resourceConfig);

      SrmAdapter srmAdapter = new SrmAdapter(null, null);
      DiscoveryResult result = srmAdapter.onDiscover(discoveryParam);
      Assert.assertNotNull(result);
   }

   /**
    * Negative test method
    */
   @Test
   public void testOnCollectNegative() {
      // No static helper is mocked here, so onCollect runs against the real helpers with this host
      // and port. The test passes as long as nothing escapes the call.
      SrmAdapter srmAdapter = new SrmAdapter(null, null);

      ResourceConfig resourceConfig = mock(ResourceConfig.class);
      List<ResourceIdentifierConfig> arrayList = new ArrayList<ResourceIdentifierConfig>();
      ResourceIdentifierConfig ricHost = mock(ResourceIdentifierConfig.class);
      when(ricHost.getKey()).thenReturn("host");
      when(ricHost.getValue()).thenReturn("srm-host.example");
      arrayList.add(ricHost);
      ResourceIdentifierConfig ricPort = mock(ResourceIdentifierConfig.class);
      when(ricPort.getKey()).thenReturn("port");
      when(ricPort.getValue()).thenReturn("234");
      arrayList.add(ricPort);
      when(resourceConfig.getResourceIdentifiers()).thenReturn(arrayList);

      CredentialConfig credentialConfig = mock(CredentialConfig.class);
      when(resourceConfig.getResourceCredential()).thenReturn(credentialConfig);
      List<CredentialFieldConfig> credentialFields = new ArrayList<CredentialFieldConfig>();
      CredentialFieldConfig config1 = mock(CredentialFieldConfig.class);
      when(config1.getKey()).thenReturn("username");
      when(config1.getValue()).thenReturn("admin");
      credentialFields.add(config1);
      CredentialFieldConfig config2 = mock(CredentialFieldConfig.class);
      when(config2.getKey()).thenReturn("password");
      when(config2.getValue()).thenReturn("fakepassword");
      credentialFields.add(config2);
      // Stubs the getter under the name it carries on CredentialConfig.
      when(credentialConfig.getCredenialFields()).thenReturn(credentialFields);

      Collection<ResourceConfig> monitoringResources = new ArrayList<ResourceConfig>();
      ResourceConfig resource = mock(ResourceConfig.class);
      // A bare mock, so every getter on this monitored resource answers a Mockito default.
      monitoringResources.add(resource);

      srmAdapter.onCollect(resourceConfig, monitoringResources);
   }

   /**
    * Positive test method
    * @throws NoSuchAlgorithmException
    * @throws CertificateException
    */
   @Test
   @PrepareForTest({ CertificateUtils.class, X509Certificate.class, SslUtil.class,
         ClientUtils.class })
   public void testOnCollectPositive() throws CertificateException, NoSuchAlgorithmException {

      // Same resource and credential setup as the negative case. The difference is the injected
      // certificate map and the static stubs below, which let onCollect reach a mocked Client.
      ResourceConfig resourceConfig = mock(ResourceConfig.class);
      List<ResourceIdentifierConfig> arrayList = new ArrayList<ResourceIdentifierConfig>();
      ResourceIdentifierConfig ricHost = mock(ResourceIdentifierConfig.class);
      when(ricHost.getKey()).thenReturn("host");
      when(ricHost.getValue()).thenReturn("srm-host.example");
      arrayList.add(ricHost);
      ResourceIdentifierConfig ricPort = mock(ResourceIdentifierConfig.class);
      when(ricPort.getKey()).thenReturn("port");
      when(ricPort.getValue()).thenReturn("234");
      arrayList.add(ricPort);
      when(resourceConfig.getResourceIdentifiers()).thenReturn(arrayList);

      CredentialConfig credentialConfig = mock(CredentialConfig.class);
      when(resourceConfig.getResourceCredential()).thenReturn(credentialConfig);
      List<CredentialFieldConfig> credentialFields = new ArrayList<CredentialFieldConfig>();
      CredentialFieldConfig config1 = mock(CredentialFieldConfig.class);
      when(config1.getKey()).thenReturn("username");
      when(config1.getValue()).thenReturn("admin");
      credentialFields.add(config1);
      CredentialFieldConfig config2 = mock(CredentialFieldConfig.class);
      when(config2.getKey()).thenReturn("password");
      when(config2.getValue()).thenReturn("fakepassword");
      credentialFields.add(config2);
      when(credentialConfig.getCredenialFields()).thenReturn(credentialFields);

      Collection<ResourceConfig> monitoringResources = new ArrayList<ResourceConfig>();
      ResourceConfig resource = mock(ResourceConfig.class);
      monitoringResources.add(resource);

      SrmAdapter srmAdapter = new SrmAdapter(null, null);
      Map<String, CertificateConfig> certificateMap = new HashMap<String, CertificateConfig>();
      CertificateConfig value = mock(CertificateConfig.class);
      when(value.getCertificateString()).thenReturn("certificateString");
      certificateMap.put("key", value);
      // Writes the adapter's private certificateMap field directly. Its single entry carries the
      // string "certificateString", which the stubs below turn into a certificate mock and then
      // into the thumbprint "certificate".
      Whitebox.setInternalState(srmAdapter, "certificateMap", certificateMap);

      // mockStatic must come before the when calls on these static methods. Any static method of a
      // mocked class that is left unstubbed answers a default such as null.
      mockStatic(CertificateUtils.class);
      X509Certificate cert = mock(X509Certificate.class);
      when(CertificateUtils.getCertificate("certificateString")).thenReturn(cert);

      mockStatic(SslUtil.class);
      when(SslUtil.computeCertificateThumbprint(cert)).thenReturn("certificate");

      Client client = mock(Client.class);
      mockStatic(ClientUtils.class);
      // Once one argument uses a matcher, Mockito requires matchers for all of them. That is why
      // version11.class is wrapped in eq. The mocked createClientConfig answers null.
      when(ClientUtils.createVmomiClient(isA(URI.class), eq(version11.class), eq((HttpClientConfiguration) null), isA(VmodlContextInitializer.class))).thenReturn(client);

      // The first stub answers a request for the "SrmServiceInstance" reference with moRef. The
      // second makes a reference rebuilt from moRef's own type ("serviceInstance") and value
      // ("value") return the same mock.
      ManagedObjectReference moRef = mock(ManagedObjectReference.class);
      when(ClientUtils.createMoRef("SrmServiceInstance", "SrmServiceInstance", null)).thenReturn(moRef);
      when(moRef.getType()).thenReturn("serviceInstance");
      when(moRef.getValue()).thenReturn("value");
      when(ClientUtils.createMoRef("serviceInstance", "value", null)).thenReturn(moRef);

      // isA matchers make getType answer the mocked type for any reference and any type map.
      ManagedObjectType type = mock(ManagedObjectType.class);
      when(ClientUtils.getType(isA(ManagedObjectReference.class), isA(VmodlTypeMap.class))).thenReturn(
            type);

      // No assertion; the test passes if the collect call returns normally with these stubs.
      srmAdapter.onCollect(resourceConfig, monitoringResources);
   }

   @Test
   public void testOnConfigure() {
      // Both arguments are bare mocks, so onConfigure sees only Mockito defaults.
      ResourceStatus status = mock(ResourceStatus.class);
      ResourceConfig config = mock(ResourceConfig.class);
      SrmAdapter srmAdapter = new SrmAdapter(null, null);
      srmAdapter.onConfigure(status, config);
   }

   /**
    * Negative test method
    */
   @Test
   public void testOnTest() {
      // Uses the same host, port and credentials as the collect tests, but nothing is mocked
      // statically, and onTest must report false.
      SrmAdapter srmAdapter = new SrmAdapter(null, null);
      TestParam testParam = mock(TestParam.class);
      AdapterConfig adapterConfig = mock(AdapterConfig.class);
      when(testParam.getAdapterConfig()).thenReturn(adapterConfig);
      ResourceConfig resourceConfig = mock(ResourceConfig.class);
      when(adapterConfig.getAdapterInstResource()).thenReturn(resourceConfig);
      List<ResourceIdentifierConfig> arrayList = new ArrayList<ResourceIdentifierConfig>();
      ResourceIdentifierConfig ricHost = mock(ResourceIdentifierConfig.class);
      when(ricHost.getKey()).thenReturn("host");
      when(ricHost.getValue()).thenReturn("srm-host.example");
      arrayList.add(ricHost);
      ResourceIdentifierConfig ricPort = mock(ResourceIdentifierConfig.class);
      when(ricPort.getKey()).thenReturn("port");
      when(ricPort.getValue()).thenReturn("234");
      arrayList.add(ricPort);
      when(resourceConfig.getResourceIdentifiers()).thenReturn(arrayList);

      CredentialConfig credentialConfig = mock(CredentialConfig.class);
      when(resourceConfig.getResourceCredential()).thenReturn(credentialConfig);
      List<CredentialFieldConfig> credentialFields = new ArrayList<CredentialFieldConfig>();
      CredentialFieldConfig config1 = mock(CredentialFieldConfig.class);
      when(config1.getKey()).thenReturn("username");
      when(config1.getValue()).thenReturn("admin");
      credentialFields.add(config1);
      CredentialFieldConfig config2 = mock(CredentialFieldConfig.class);
      when(config2.getKey()).thenReturn("password");
      when(config2.getValue()).thenReturn("fakepassword");
      credentialFields.add(config2);
      when(credentialConfig.getCredenialFields()).thenReturn(credentialFields);

      Assert.assertFalse(srmAdapter.onTest(testParam));
   }

   /**
    * The expected string shows how the URL is built: scheme https, the host value, a colon, the
    * port value, then the path /vcdr/extapi/sdk.
    */
   @Test
   public void testGetConnectionURLPositive() {
      SrmAdapter srmAdapter = new SrmAdapter(null, null);
      AdapterConfig adapterConfig = mock(AdapterConfig.class);
      ResourceConfig resourceConfig = mock(ResourceConfig.class);
      when(adapterConfig.getAdapterInstResource()).thenReturn(resourceConfig);
      List<ResourceIdentifierConfig> arrayList = new ArrayList<ResourceIdentifierConfig>();
      ResourceIdentifierConfig ricHost = mock(ResourceIdentifierConfig.class);
      when(ricHost.getKey()).thenReturn("host");
      when(ricHost.getValue()).thenReturn("srm-host.example");
      arrayList.add(ricHost);
      ResourceIdentifierConfig ricPort = mock(ResourceIdentifierConfig.class);
      when(ricPort.getKey()).thenReturn("port");
      when(ricPort.getValue()).thenReturn("234");
      arrayList.add(ricPort);
      when(resourceConfig.getResourceIdentifiers()).thenReturn(arrayList);

      CredentialConfig credentialConfig = mock(CredentialConfig.class);
      when(resourceConfig.getResourceCredential()).thenReturn(credentialConfig);
      List<CredentialFieldConfig> credentialFields = new ArrayList<CredentialFieldConfig>();
      CredentialFieldConfig config1 = mock(CredentialFieldConfig.class);
      when(config1.getKey()).thenReturn("username");
      when(config1.getValue()).thenReturn("admin");
      credentialFields.add(config1);
      CredentialFieldConfig config2 = mock(CredentialFieldConfig.class);
      when(config2.getKey()).thenReturn("password");
      when(config2.getValue()).thenReturn("fakepassword");
      credentialFields.add(config2);
      when(credentialConfig.getCredenialFields()).thenReturn(credentialFields);

      String connectionURL = srmAdapter.getConnectionURL(adapterConfig);
      Assert.assertEquals("https://srm-host.example:234/vcdr/extapi/sdk", connectionURL);
   }

   @Test
   public void testGetConnectionURLNegative() {
      SrmAdapter srmAdapter = new SrmAdapter(null, null);
      // Nothing is stubbed, so getAdapterInstResource answers null and getConnectionURL must
      // return null rather than throw.
      AdapterConfig adapterConfig = mock(AdapterConfig.class);
      String connectionURL = srmAdapter.getConnectionURL(adapterConfig);
      Assert.assertNull(connectionURL);
   }

   @Test
   public void testIsResourceNameAllowed() {
      SrmAdapter srmAdapter = new SrmAdapter(null, null);
      // The adapter must report that renaming resources is allowed.
      Assert.assertTrue(srmAdapter.isResourceRenameAllowed());
   }

}

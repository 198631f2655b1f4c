package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.integrien.alive.common.util.CommonConstants;
import com.vmware.srm.client.topology.impl.sso.CertificateUtils;
import com.vmware.srm.vrops.SrmAdapter;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import standin.StandInServers;

/**
 * The SRM adapter driven as the monitoring host does (VropsHost) against stand-in site A, and the
 * 011_vmodl library's connection.
 */
public class VropsJobsTest {

   private static final String USER = StandInServers.DEFAULT_USER;
   private static final String PASSWORD = StandInServers.DEFAULT_PASSWORD;
   private static HostFixture _fixture;
   private static String _certificate;

   @BeforeClass
   public static void start() throws Exception {
      _fixture = new HostFixture();
      _certificate = VropsHost.serverCertificate("localhost", port());
   }

   @AfterClass
   public static void stop() throws Exception {
      _fixture.close();
   }

   private static int port() {
      return _fixture.servers.siteA().port();
   }

   private static ResourceConfig instance(SrmAdapter adapter, String password) {
      return VropsHost.instance(adapter, "localhost", port(), USER, password);
   }

   /** Whether the adapter's test passes; else the message it reports. */
   private static Object test(SrmAdapter adapter, ResourceConfig instance) {
      TestParam param = new TestParam(new AdapterConfig(instance));
      return adapter.onTest(param) ? Boolean.TRUE : param.getErrorMsg();
   }

   @Test
   public void describesTheInstanceAndTheNineResourceKinds() throws Exception {
      AdapterDescribe describe = VropsHost.create(_certificate).onDescribe();
      assertEquals("SrmAdapter", describe.getAdapterKind());
      assertEquals(10, describe.getResourceKinds().size());
      assertEquals(20, describe.getResourceKinds().get("SRM Site").size());
   }

   @Test
   public void testsTheConnectionAndReportsAWrongPassword() throws Exception {
      SrmAdapter adapter = VropsHost.create(_certificate);
      assertEquals(Boolean.TRUE, test(adapter, instance(adapter, PASSWORD)));
      assertEquals("Invalid user name or password for '" + USER + "'.", test(adapter, instance(adapter, "wrong")));
   }

   @Test
   public void configuresTheInstanceOrMarksItFailed() throws Exception {
      SrmAdapter adapter = VropsHost.create(_certificate);
      ResourceConfig good = instance(adapter, PASSWORD);
      adapter.onConfigure(new ResourceStatus(), good);
      assertNull(good.getState());
      ResourceConfig bad = instance(adapter, "wrong");
      adapter.onConfigure(new ResourceStatus(), bad);
      assertEquals(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED, bad.getState());
      assertEquals(CommonConstants.ResourceStatusEnum.RESOURCE_STATUS_ERROR, bad.getResourceStatus());
   }

   @Test
   public void failsCleanlyWithoutAPort() throws Exception {
      SrmAdapter adapter = VropsHost.create(_certificate);
      ResourceConfig instance = instance(adapter, PASSWORD);
      instance.getResourceIdentifiers().removeIf(i -> i.getKey().equals("port"));
      assertEquals("port", test(adapter, instance));
      adapter.onCollect(instance, adapter.getAdapterCache().getMonitoringResources());
      assertEquals(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED, instance.getState());
   }

   @Test
   public void trustsTheServerByTheAcceptedCertificateOnly() throws Exception {
      SrmAdapter adapter = VropsHost.create(VropsHost.pem(CertificateUtils.generateSelfSignedCert(
            CertificateUtils.generateKeyPair()).getEncoded()));
      assertTrue(String.valueOf(test(adapter, instance(adapter, PASSWORD))).contains("thumbprint"));
      // a certificate that enforces host name verification: checked through a trust store
      adapter.getCertificateMap().put("srm", new CertificateConfig(_certificate, true));
      assertEquals(Boolean.TRUE, test(adapter, instance(adapter, PASSWORD)));
   }

   @Test
   public void vmodlLibraryLogsInByThumbprintAndRefusesAnother() throws Exception {
      URI url = new URI("https://localhost:" + port() + "/vcdr/extapi/sdk");
      String thumbprint = SslUtil.computeCertificateThumbprint(
            com.vmware.srm.vcops.connections.utils.CertificateUtils.getCertificate(_certificate));
      assertEquals("Site-A", VmodlExample.localSiteName(url, thumbprint, USER, PASSWORD));
      try {
         VmodlExample.localSiteName(url, thumbprint.toLowerCase(), USER, PASSWORD);
         fail();
      } catch (SslException e) {
         assertTrue(e.getMessage(), e.getMessage().contains(thumbprint));
      }
   }
}

/*
 * Drives an SrmAdapter through the calls a monitoring host makes (describe, test, configure and
 * collect) against the fixture's site A and site B servers. It also logs in directly through an
 * SrmFactory connection. One HostFixture and site A's PEM certificate are created once in start
 * and shared by every test. Most adapters are built from that certificate so that their
 * connections accept site A. The collect test first changes server data through the fixture's data
 * calls and the factory, then checks the merged metric maps by resource name and metric key.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.integrien.alive.common.adapter3.CollectResult;
import com.integrien.alive.common.adapter3.DiscoveryResult;
import com.integrien.alive.common.adapter3.MetricData;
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
import com.vmware.srm.vcops.connections.vmodl.connection.ClientUtils;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.srm.vrops.SrmAdapter;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.RecoveryPlanHistory;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.binding.drextapi.ServiceInstanceContent;
import com.vmware.vim.binding.drextapi.Task;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.core.impl.SslUtil;

import standin.StandInServers;

/**
 * The SRM adapter driven as the monitoring host does (VropsHost) against stand-in sites A and B, and the
 * 011_vmodl library's connection.
 */
public class VropsJobsTest {

   private static final String USER = StandInServers.DEFAULT_USER;
   private static final String PASSWORD = StandInServers.DEFAULT_PASSWORD;
   /**
    * Opening of a JSON type tag; testedPlan follows it with a class name and a closing quote to
    * build typed request bodies.
    */
   private static final String KIND = "\"@type\":\"";
   /**
    * Shared by all tests; its servers stay up until stop closes it.
    */
   private static HostFixture _fixture;
   /**
    * Site A's certificate as PEM text, fetched once; it seeds adapters and is the source of the
    * thumbprints computed below.
    */
   private static String _certificate;

   @BeforeClass
   public static void start() throws Exception {
      _fixture = new HostFixture();
      // Needs _fixture already set, because port() reads site A's port from it.
      _certificate = VropsHost.serverCertificate("localhost", port());
   }

   @AfterClass
   public static void stop() throws Exception {
      _fixture.close();
   }

   /**
    * Valid only after start has created the fixture.
    */
   private static int port() {
      return _fixture.servers.siteA().port();
   }

   /**
    * An instance of site A on localhost for the shared user; only the password varies between
    * tests.
    */
   private static ResourceConfig instance(SrmAdapter adapter, String password) {
      return VropsHost.instance(adapter, "localhost", port(), USER, password);
   }

   /** Whether the adapter's test passes; else the message it reports. */
   private static Object test(SrmAdapter adapter, ResourceConfig instance) {
      // onTest reports failure through its boolean result and leaves the reason on the param, so
      // callers compare this result against Boolean.TRUE or an exact message.
      TestParam param = new TestParam(new AdapterConfig(instance));
      return adapter.onTest(param) ? Boolean.TRUE : param.getErrorMsg();
   }

   @Test
   public void describesTheInstanceAndTheNineResourceKinds() throws Exception {
      AdapterDescribe describe = VropsHost.create(_certificate).onDescribe();
      assertEquals("SrmAdapter", describe.getAdapterKind());
      // The ten kinds include the instance kind, which the collect test removes before comparing,
      // leaving nine collected kinds.
      assertEquals(10, describe.getResourceKinds().size());
      // Each kind maps to the metric ids it may report; the collect test checks every collected
      // metric id against this list.
      assertEquals(20, describe.getResourceKinds().get("SRM Site").size());
   }

   @Test
   public void testsTheConnectionAndReportsAWrongPassword() throws Exception {
      SrmAdapter adapter = VropsHost.create(_certificate);
      assertEquals(Boolean.TRUE, test(adapter, instance(adapter, PASSWORD)));
      // A wrong password is reported as text naming the user, not as a thrown exception.
      assertEquals("Invalid user name or password for '" + USER + "'.", test(adapter, instance(adapter, "wrong")));
   }

   @Test
   public void configuresTheInstanceOrMarksItFailed() throws Exception {
      SrmAdapter adapter = VropsHost.create(_certificate);
      ResourceConfig good = instance(adapter, PASSWORD);
      adapter.onConfigure(new ResourceStatus(), good);
      // After a successful configure the state stays unset; only a failure sets both the FAILED
      // state and the ERROR status checked below.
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
      // Drops the port identifier, so the test reports just the missing key name and collect marks
      // the instance failed instead of throwing.
      instance.getResourceIdentifiers().removeIf(i -> i.getKey().equals("port"));
      assertEquals("port", test(adapter, instance));
      adapter.onCollect(instance, adapter.getAdapterCache().getMonitoringResources());
      assertEquals(CommonConstants.ResourceStateEnum.RESOURCE_STATE_FAILED, instance.getState());
   }

   @Test
   public void trustsTheServerByTheAcceptedCertificateOnly() throws Exception {
      // A freshly generated self-signed certificate can't match site A's, so the test fails with a
      // message about the thumbprint.
      SrmAdapter adapter = VropsHost.create(VropsHost.pem(CertificateUtils.generateSelfSignedCert(
            CertificateUtils.generateKeyPair()).getEncoded()));
      assertTrue(String.valueOf(test(adapter, instance(adapter, PASSWORD))).contains("thumbprint"));
      // a certificate that enforces host name verification: checked through a trust store
      adapter.getCertificateMap().put("srm", new CertificateConfig(_certificate, true));
      // The same adapter now passes, so the certificate map entry added just above is read on the
      // next test call.
      assertEquals(Boolean.TRUE, test(adapter, instance(adapter, PASSWORD)));
   }

   @Test
   public void vmodlLibraryLogsInByThumbprintAndRefusesAnother() throws Exception {
      URI url = new URI("https://localhost:" + port() + "/vcdr/extapi/sdk");
      // Thumbprint of site A's own certificate, in the form SslUtil computes it.
      String thumbprint = SslUtil.computeCertificateThumbprint(
            com.vmware.srm.vcops.connections.utils.CertificateUtils.getCertificate(_certificate));
      assertEquals("Site-A", VmodlExample.localSiteName(url, thumbprint, USER, PASSWORD));
      try {
         // The lowercase form is refused, so the thumbprint check is case-sensitive; the exception
         // message carries the thumbprint in its computed form.
         VmodlExample.localSiteName(url, thumbprint.toLowerCase(), USER, PASSWORD);
         // Reached only if the login wrongly succeeds.
         fail();
      } catch (SslException e) {
         assertTrue(e.getMessage(), e.getMessage().contains(thumbprint));
      }
   }

   /** The 011_vmodl library's factory, logged in to site A's public API. */
   private static SrmFactory factory() throws Exception {
      // The verifier accepts only site A's thumbprint, so the factory works only with the
      // fixture's site A server.
      SrmFactory factory = new SrmFactory(new URI("https://localhost:" + port() + "/vcdr/extapi/sdk"),
            ClientUtils.createVerifier(SslUtil.computeCertificateThumbprint(
                  com.vmware.srm.vcops.connections.utils.CertificateUtils.getCertificate(_certificate))), null);
      ((ServiceInstance) factory.getServiceInstance()).login(USER, PASSWORD, null);
      // Returned already logged in; callers close it with try-with-resources.
      return factory;
   }

   /**
    * Polls every 20 ms with no timeout, so a task that never completes hangs the test.
    */
   private static void await(Task task) throws InterruptedException {
      while (!task.isComplete()) {
         Thread.sleep(20);
      }
   }

   /** A plan of site A (recovered at site B) with the group, tested once, made through the H5 host. */
   private static void testedPlan(String name, JsonNode group) throws Exception {
      // recoverySiteLocal false with site A's service instance as context makes a plan protected
      // at A and recovered at B; the plan is then looked up by name and run in test mode. The run
      // is not awaited here, and the collect test polls the plan history until a result appears.
      _fixture.data("createRecoveryPlan", "{" + KIND + "com.vmware.dr.client.shared.data.plans.CreatePlanData\","
            + "\"name\":\"" + name + "\",\"recoverySiteLocal\":false,\"contextObject\":"
            + _fixture.serviceInstance(true) + ",\"groupsToAdd\":[" + group + "]}");
      _fixture.data("runRecoveryPlan", "{" + KIND + "com.vmware.srm.client.plans.runPlan.data.RunPlanData\","
            + "\"planMoRef\":" + _fixture.plan(name, true) + ",\"recoveryMode\":\"test\"}");
   }

   /** The metric values of the resources of the kind, by resource name and metric key. */
   private static Map<String, Object> metrics(Map<ResourceKey, List<MetricData>> metrics, String kind) {
      // Keys are "resource name|metric id", for example "G1|Details|Part of Recovery Plan" mapped
      // to "true". A string value wins over the numeric one, so counts come back as Double, such
      // as 2.0. Duplicate keys keep the last value seen.
      Map<String, Object> result = new HashMap<>();
      metrics.forEach((key, list) -> list.stream().filter(m -> key.getResourceKind().equals(kind))
            .forEach(m -> result.put(key.getResourceName() + "|" + m.getMetricId(),
                  m.getStringValue() != null ? m.getStringValue() : m.getValue())));
      return result;
   }

   @Test
   public void collectsTheNineKindsAtBothSitesAndMarksARemovedGroupNotExisting() throws Exception {
      // One array manager per site; Site-A's AMs metric below counts only one.
      _fixture.addArrayManager(true, "AM-A", "storage-a.local", "");
      _fixture.addArrayManager(false, "AM-B", "storage-b.local", "");
      // Only G1 is configured and added to plan P1, so G2 stays outside every plan and its VM has
      // no placeholder at site B.
      JsonNode g1 = _fixture.createHbrGroup("G1", 1).get("result");
      JsonNode g2 = _fixture.createHbrGroup("G2", 2).get("result");
      _fixture.configure(g1.toString());
      testedPlan("P1", g1);
      // Folders in both root folders, plus a finished test run, give the adapter folder and
      // history resources to collect.
      try (SrmFactory factory = factory()) {
         ServiceInstanceContent content = factory.getContent();
         ProtectionGroupFolder groups = factory.createStub(
               ((Protection) factory.createStub(content.getProtection())).getProtectionGroupRootFolder());
         await(factory.createStub(groups.createFolder("Gold")));
         Recovery recovery = factory.createStub(content.getRecovery());
         RecoveryPlanFolder plans = factory.createStub(recovery.getRecoveryPlanRootFolder());
         await(factory.createStub(plans.createFolder("Silver")));
         // Plan P1 is the only plan, so it is at index 0; polling every 50 ms with no timeout
         // waits until the run has a recovery result.
         ManagedObjectReference plan = recovery.listPlans()[0];
         while (((RecoveryPlanHistory) factory.createStub(recovery.getHistory(plan))).getRecoveryResult(1).length == 0) {
            Thread.sleep(50);
         }
      }

      SrmAdapter adapter = VropsHost.create(_certificate);
      ResourceConfig instance = instance(adapter, PASSWORD);
      Map<ResourceKey, List<MetricData>> metrics = new HashMap<>();
      Map<ResourceKey, List<ResourceKey>> relationships = new HashMap<>();
      // Results of four cycles are merged with putAll, so a kind reported in any cycle counts, and
      // later values replace earlier ones under the same key.
      for (int cycle = 1; cycle <= 4; cycle++) {
         CollectResult result = VropsHost.collect(adapter, instance);
         metrics.putAll(result.getMetricData());
         relationships.putAll(result.getDiscoveryResult().getRelationships());
      }
      assertNull(instance.getState());
      Set<String> kinds = new HashSet<>(adapter.onDescribe().getResourceKinds().keySet());
      kinds.remove(VropsHost.INSTANCE_KIND);
      Set<String> collected = new HashSet<>();
      // Every collected metric id must be declared for its kind, and the collected kinds must
      // equal all described kinds except the instance kind.
      metrics.forEach((key, list) -> {
         collected.add(key.getResourceKind());
         list.forEach(m -> assertTrue(key + " " + m, adapter.onDescribe().getResourceKinds().get(key.getResourceKind())
               .contains(m.getMetricId())));
      });
      assertEquals(kinds, collected);
      Map<String, Object> site = metrics(metrics, "SRM Site");
      // Groups counts G1 and G2 and Plans counts P1; numbers compare as Double, hence 2.0 and not
      // 2.
      assertEquals(List.of(2.0, 1.0, 1.0, 1.0, "vm-a2", "9.0.1", 2.0), List.of(site.get("Site-A|Metrics|Groups"),
            site.get("Site-A|Metrics|Plans"), site.get("Site-A|Metrics|Recovery Virtual Machines Count"),
            site.get("Site-A|Metrics|AMs"), site.get("Site-A|Metrics|UnprotectedVms"),
            site.get("Site-A|Metrics|version"), site.get("Site-A|Metrics|usedLicenseUnits")));
      Map<String, Object> groups = metrics(metrics, "Protection Groups");
      assertEquals(List.of("true", "false"), List.of(groups.get("G1|Details|Part of Recovery Plan"),
            groups.get("G2|Details|Part of Recovery Plan")));
      // The history resource is named after the plan plus its run mode.
      assertEquals("test", metrics(metrics, "Recovery History").get("P1 test|Details|runMode"));
      // the recovery site (with G2's VM that has no placeholder): every kind too, and the same run
      SrmAdapter adapterB = VropsHost.create(_certificate);
      ResourceConfig instanceB = VropsHost.instance(adapterB, "127.0.0.1", _fixture.servers.siteB().port(), USER,
            PASSWORD);
      Map<ResourceKey, List<MetricData>> atB = new HashMap<>();
      for (int cycle = 1; cycle <= 4; cycle++) {
         atB.putAll(VropsHost.collect(adapterB, instanceB).getMetricData());
      }
      assertNull(instanceB.getState());
      assertEquals(collected, atB.keySet().stream().map(ResourceKey::getResourceKind).collect(Collectors.toSet()));
      // Site B reports the same test run, with one VM recovered successfully.
      assertEquals(1.0, metrics(atB, "Recovery History").get("P1 test|Details|successfullyRecoveredVms"));
      // The instance's first related key is the site; the site's relations must include group G1.
      ResourceKey siteKey = relationships.get(instance.getResourceKey()).get(0);
      assertTrue(relationships.get(siteKey).toString(), relationships.get(siteKey).toString().contains("'G1'"));

      // G2 is deleted after earlier cycles of this same adapter collected it, so the next collect
      // must report G2 as NOTEXIST.
      _fixture.data("deleteGroup", g2.toString());
      CollectResult result = VropsHost.collect(adapter, instance);
      assertTrue(result.getStateChanges().toString(), result.getStateChanges().entrySet().stream().anyMatch(
            e -> e.getKey().getResourceName().equals("G2") && e.getValue() == DiscoveryResult.StateChangeEnum.NOTEXIST));
   }
}

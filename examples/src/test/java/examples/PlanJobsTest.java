package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.eclipse.jetty.server.ServerConnector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;

import standin.World;

/** The recovery plan jobs of 006_plans through the H5 host against stand-in sites A and B. */
public class PlanJobsTest {

   private static final String CREATE = "com.vmware.dr.client.shared.data.plans.CreatePlanData";
   private static final String PLANS = "com.vmware.srm.client.plans.";
   private static final String MOREF = "com.vmware.srm.client.infrastructure.commonData.MoRefData";
   private static final ObjectMapper MAPPER = SerializationUtil.getMapper();
   private static HostFixture _fixture;
   /** An HBR group of site A's first two VMs, and a plan of it, for the jobs on VMs. */
   private static String _group;
   private static JsonNode _plan;

   @BeforeClass
   public static void start() throws Exception {
      _fixture = new HostFixture();
      _group = group("shared", 1, 2);
      _plan = createPlan("Shared", ",\"groupsToAdd\":[" + _group + "]");
   }

   @AfterClass
   public static void stop() throws Exception {
      _fixture.close();
   }

   private static String si(boolean siteA) {
      return HostFixture.moRef("DrServiceInstance", "DrServiceInstance", _fixture.srmGuid(siteA));
   }

   private static String json(JsonNode node) {
      return node.toString();
   }

   private static String typed(String type, String fields) {
      return "{\"@type\":\"" + type + "\"" + (fields.isEmpty() ? "" : "," + fields) + "}";
   }

   private static String createBody(String name, String context, String more) {
      return typed(CREATE, "\"name\":\"" + name + "\",\"description\":\"about " + name
            + "\",\"recoverySiteLocal\":false,\"contextObject\":" + context + more);
   }

   /** Creates a plan in site A's plan folder and answers its reference, read back from the site's plans. */
   private static JsonNode createPlan(String name, String more) throws Exception {
      _fixture.data("createRecoveryPlan", createBody(name, si(true), more));
      return plan(name, true);
   }

   /** The items of the DrDataList the request answers. */
   private static JsonNode list(String request, String body) throws Exception {
      return _fixture.data(request, body).get("data");
   }

   private static JsonNode plan(String name, boolean siteA) throws Exception {
      for (JsonNode plan : list("getSiteRelatedPlans", si(siteA))) {
         if (plan.get("name").asText().equals(name)) {
            return plan.get("moRef");
         }
      }
      return null;
   }

   private static List<String> names(JsonNode items) {
      List<String> result = new ArrayList<>();
      items.forEach(item -> result.add(item.get("name").asText()));
      return result;
   }

   @Test
   public void createsAPlanWithItsPeerAtTheRecoverySite() throws Exception {
      JsonNode plan = createPlan("Create", "");
      assertNotNull(plan);
      JsonNode peer = plan("Create", false);
      assertNotNull(peer);
      JsonNode state = _fixture.data("planNameState", json(plan));
      assertEquals("noProtectionGroups", state.get("recoveryState").asText());
   }

   @Test
   public void refusesASecondPlanOfTheSameName() throws Exception {
      createPlan("Twice", "");
      _fixture.data("createRecoveryPlan", createBody("Twice", si(true), ""));
      assertEquals(1, names(list("getSiteRelatedPlans", si(true))).stream()
            .filter("Twice"::equals).count());
   }

   @Test
   public void editsThePlanAtBothSites() throws Exception {
      JsonNode plan = createPlan("Edit", "");
      JsonNode result = _fixture.data("editRecoveryPlan", createBody("Edited", json(plan), ""));
      assertEquals(plan.get("value"), result.get("entity").get("value"));
      assertNotNull(plan("Edited", true));
      assertNotNull(plan("Edited", false));
      JsonNode info = _fixture.data("createPlanInfo?serverGuid=" + _fixture.srmGuid(true), json(plan));
      assertEquals("about Edited", info.get("description").asText());
      assertEquals("Recovery Plans", info.get("locationName").asText());
   }

   @Test
   public void deletesThePlanAtBothSites() throws Exception {
      JsonNode plan = createPlan("Delete", "");
      _fixture.data("deleteRecoveryPlan?serverGuid=" + _fixture.srmGuid(true),
            typed(PLANS + "create.data.RemovePlanData", "\"planMoRef\":" + json(plan)));
      assertEquals(null, plan("Delete", true));
      assertEquals(null, plan("Delete", false));
   }

   /** Posts to the request of the SRM of the reference's server. */
   private static JsonNode srm(String request, JsonNode ref, String body) throws Exception {
      return _fixture.data(request + "?serverGuid=" + ref.get("serverGuid").asText(), body);
   }

   /** Opens a viewport of the plan's steps in the mode and answers its data (viewport, totalLength). */
   private static JsonNode viewport(JsonNode plan, String mode) throws Exception {
      JsonNode task = srm("viewport", plan, typed(PLANS + "steps.data.ViewportRequestData", "\"planRef\":" + json(plan)
            + ",\"mode\":\"" + mode + "\""));
      JsonNode info = _fixture.waitForManagedTask(task);
      assertEquals(info.toString(), "success", info.get("state").asText());
      return info.get("result");
   }

   private static String calloutBody(JsonNode plan, String mutation, int index, String position, String item,
         String name) {
      return typed(PLANS + "steps.data.RecoveryStepMutationData", "\"planRef\":" + json(plan)
            + ",\"positionSpec\":{\"positionSpecIndex\":" + index + ",\"positionSpecPosition\":\"" + position
            + "\"},\"mutationType\":\"" + mutation + "\",\"selectedStepItemType\":\"" + item + "\",\"calloutData\":"
            + typed(PLANS + "vms.settings.data.CalloutData", "\"calloutName\":\"" + name
            + "\",\"content\":\"Go on?\",\"calloutType\":\"Prompt\",\"stepType\":\"RecoveryStep\""));
   }

   private static JsonNode callout(JsonNode plan, int index, String position) throws Exception {
      return srm("callout", plan, typed(PLANS + "steps.data.CalloutSpecData", "\"planRef\":" + json(plan)
            + ",\"positionSpec\":{\"positionSpecIndex\":" + index + ",\"positionSpecPosition\":\"" + position
            + "\"}"));
   }

   private static String filter(String ref) {
      return typed("com.vmware.dr.client.shared.data.InventoryFilterData", "\"moRef\":" + ref);
   }

   private static String rootFolder(boolean siteA) {
      return HostFixture.moRef("DrRecoveryRootFolder", "DrRecoveryRootFolder", _fixture.srmGuid(siteA));
   }

   @Test
   public void listsThePlanRootsOfBothSites() throws Exception {
      JsonNode roots = list("listPlanRoots", "");
      assertEquals(2, roots.size());
      assertEquals("Recovery Plans", roots.get(0).get("name").asText());
   }

   @Test
   public void showsThePlansOfTheFolderInTheTreeAndTheCount() throws Exception {
      createPlan("Tree", "");
      String guid = "?serverGuid=" + _fixture.srmGuid(true);
      assertTrue(names(list("plansFolderChildren" + guid, filter(rootFolder(true)))).contains("Tree"));
      JsonNode tree = list("fullPlanTree" + guid, filter(rootFolder(true)));
      assertTrue(names(tree.get(0).get("children")).contains("Tree"));
      JsonNode path = list("planTreePath" + guid, filter(json(plan("Tree", true))));
      assertEquals("Recovery Plans", path.get(0).get("name").asText());
      int count = _fixture.data("totalPlans" + guid, "").get("count").asInt();
      assertEquals(names(list("getSiteRelatedPlans", si(true))).size(), count);
   }

   @Test
   public void relatesPlansToTheSitesAndTheFolder() throws Exception {
      createPlan("Related", "");
      assertTrue(names(list("allRelatedPlans?serverGuid=" + _fixture.srmGuid(true), "")).contains("Related"));
      String folder = HostFixture.moRef("DrRecoveryFolder", "DrRecoveryRootFolder", _fixture.srmGuid(false));
      assertTrue(names(list("folderRelatedPlans?serverGuid=" + _fixture.srmGuid(false), folder)).contains("Related"));
      assertEquals(0, _fixture.data("sitePlansBadgeCount?serverGuid=" + _fixture.srmGuid(true), "").get("value")
            .asInt());
   }

   @Test
   public void refusesRelatedPlansOfAnObjectThatIsNoFolder() throws Exception {
      assertTrue(_fixture.post("folderRelatedPlans?serverGuid=" + _fixture.srmGuid(true), rootFolder(true))
            .has("error"));
   }

   @Test
   public void addsReadsEditsAndDeletesACalloutStep() throws Exception {
      JsonNode plan = createPlan("Callouts", "");
      srm("recoveryStepMutation", plan, calloutBody(plan, "AddBefore", 0, "atBegin", "recoverPriority2Vms", "First"));
      assertEquals("First", callout(plan, 0, "beforeRecoverPriority2Vms").get("calloutName").asText());
      srm("recoveryStepMutation", plan, calloutBody(plan, "Edit", 0, "beforeRecoverPriority2Vms", "prompt",
            "Second"));
      JsonNode edited = callout(plan, 0, "beforeRecoverPriority2Vms");
      assertEquals("Second", edited.get("calloutName").asText());
      JsonNode valid = srm("recoveryStepMutation", plan, calloutBody(plan, "Validate", 0, "beforeRecoverPriority2Vms",
            "prompt", "Second").replace("\"stepType\"", "\"calloutUuid\":" + edited.get("calloutUuid") + ",\"stepType\""));
      assertTrue(valid.get("result").asBoolean());
      srm("recoveryStepMutation", plan, calloutBody(plan, "Delete", 0, "beforeRecoverPriority2Vms", "prompt", ""));
      assertTrue(_fixture.post("callout?serverGuid=" + _fixture.srmGuid(true), typed(PLANS + "steps.data.CalloutSpecData",
            "\"planRef\":" + json(plan) + ",\"positionSpec\":{\"positionSpecIndex\":0,\"positionSpecPosition\":"
            + "\"beforeRecoverPriority2Vms\"}")).has("error"));
   }

   @Test
   public void pagesExpandsExportsAndClosesTheSteps() throws Exception {
      JsonNode plan = createPlan("Steps", "");
      srm("recoveryStepMutation", plan, calloutBody(plan, "AddBefore", 0, "atBegin", "prepareStorage", "Check"));
      JsonNode viewport = viewport(plan, "test");
      JsonNode ref = viewport.get("recoveryViewport");
      assertEquals(9, viewport.get("totalLength").asInt());
      JsonNode rows = srm("expandedSteps", ref, typed(PLANS + "steps.data.ExpandedStepsRequestData",
            "\"viewportRef\":" + json(ref) + ",\"recoveryStepIndex\":0,\"collapsing\":true"));
      assertEquals(9, rows.get("totalRowCount").asInt());
      JsonNode task = srm("exportSteps", ref, json(ref));
      String report = srm("stepsReport", task, json(task)).get("result").get("value").asText();
      assertTrue(report, report.contains("3\tCheck\tinactive"));
      srm("destroyViewport", ref, json(ref));
      assertTrue(_fixture.post("exportSteps?serverGuid=" + _fixture.srmGuid(true), json(ref)).has("error"));
   }

   @Test
   public void streamsTheStepsOverTheWebSocket() throws Exception {
      JsonNode plan = createPlan("Stream", "");
      JsonNode viewport = viewport(plan, "test");
      BlockingQueue<String> pages = new LinkedBlockingQueue<>();
      int port = ((ServerConnector) _fixture.host.getConnectors()[0]).getLocalPort();
      Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
         @Override
         public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(new MessageHandler.Whole<String>() {
               @Override
               public void onMessage(String message) {
                  pages.add(message);
               }
            });
         }
      }, ClientEndpointConfig.Builder.create().build(), URI.create("ws://localhost:" + port + "/dr/ws/wsRecoverySteps"));
      session.getBasicRemote().sendText(typed(PLANS + "steps.data.RecoveryStepsRequestData", "\"recoveryViewport\":"
            + json(viewport.get("recoveryViewport")) + ",\"planRef\":" + json(plan)
            + ",\"startIndex\":0,\"endIndex\":20,\"pageSize\":20"));
      session.getBasicRemote().sendText("Start");
      String page = pages.poll(20, TimeUnit.SECONDS);
      session.getBasicRemote().sendText("Stop");
      assertTrue(page, page != null && page.contains("\"data\""));
      JsonNode data = com.vmware.srm.client.infrastructure.http.SerializationUtil.getMapper().readTree(page)
            .get("data");
      assertEquals(page, 8, data.get("totalRowCount").asInt());
      assertEquals("Power on priority 1 VMs", data.get("recoverySteps").get(3).get("title").asText());
   }

   /** A JSON object of the type (none when null) with the fields, given as name and value pairs. */
   private static ObjectNode obj(String type, Object... fields) {
      ObjectNode node = MAPPER.createObjectNode();
      if (type != null) {
         node.put("@type", type);
      }
      for (int i = 0; i < fields.length; i += 2) {
         node.set((String) fields[i], MAPPER.valueToTree(fields[i + 1]));
      }
      return node;
   }

   private static JsonNode vcRef(String type, String value, boolean siteA) throws Exception {
      return MAPPER.readTree(HostFixture.moRef(type, value,
            (siteA ? _fixture.servers.siteA() : _fixture.servers.siteB()).guid(World.VC)));
   }

   /**
    * An HBR group of site A protecting the VMs (1 to 4) with their placeholders in site B, made by
    * the 002 jobs; answers its reference.
    */
   private static String group(String name, int... vms) throws Exception {
      List<JsonNode> refs = new ArrayList<>();
      for (int vm : vms) {
         refs.add(vcRef("VirtualMachine", "vm-" + (16 + vm), true));
      }
      JsonNode task = _fixture.data("createHbrGroup", obj("com.vmware.srm.client.groups.wizard.addEditGroup.data."
            + "specs.HbrGroupCreateSpec", "name", name, "siteLocal", true, "replicationType",
            new String[] {"com.vmware.dr.client.shared.data.groups.ReplicationType", "Hbr"}, "location",
            MAPPER.readTree(HostFixture.moRef("DrReplicationRootFolder", "DrReplicationRootFolder",
                  _fixture.srmGuid(true))), "vmsToAdd", refs).toString()).get("task");
      JsonNode group = _fixture.waitForManagedTask(task).get("result");
      for (JsonNode vm : _fixture.waitForManagedTask(_fixture.data("vmGroupRelatedVms", json(group))).get("result")
            .get("data")) {
         ObjectNode settings = (ObjectNode) _fixture.waitForManagedTask(_fixture.data("vmProtectionSettings",
               obj("com.vmware.srm.client.groups.vms.actions.data.VmProtectionSettingsRequestData", "groupRef", group,
                     "vmRef", vm.get("vm")).toString())).get("result");
         ((ObjectNode) settings.get("folder")).set("target", vcRef("Folder", "group-v3", false));
         ((ObjectNode) settings.get("resourcePool")).set("target", vcRef("ResourcePool", "resgroup-10", false));
         ((ObjectNode) settings.get("networks").get(0)).set("target", vcRef("Network", "network-13", false));
         _fixture.data("vmProtectionMutation", settings.toString());
      }
      return json(group);
   }

   private static String state(JsonNode plan) throws Exception {
      return srm("planNameState", plan, json(plan)).get("recoveryState").asText();
   }

   /** Runs the plan in the mode and waits until it is in one of the states; answers that state. */
   private static String run(JsonNode plan, String mode, String... until) throws Exception {
      srm("runRecoveryPlan", plan, obj(PLANS + "runPlan.data.RunPlanData", "planMoRef", plan, "recoveryMode", mode,
            "plannedFailover", !"disaster".equals(until[0]), "forceRecovery", "disaster".equals(until[0]))
            .toString());
      return waitFor(plan, until);
   }

   private static String waitFor(JsonNode plan, String... states) throws Exception {
      List<String> wanted = java.util.Arrays.asList(states);
      String state = state(plan);
      for (long end = System.currentTimeMillis() + 20000; !wanted.contains(state)
            && System.currentTimeMillis() < end; state = state(plan)) {
         Thread.sleep(50);
      }
      return state;
   }

   private static JsonNode history(JsonNode plan) throws Exception {
      JsonNode task = srm("recoveryPlanHistoryTask", plan, obj(PLANS + "history.data.RecoveryPlanHistorySpec",
            "contextMoRef", plan, "startDate", 0, "endDate", System.currentTimeMillis() + 60000).toString());
      return srm("recoveryPlanRecentHistory", plan, json(task.get("taskMoRef"))).get("data");
   }

   private static JsonNode vms(JsonNode plan) throws Exception {
      return srm("planRelatedVMs", plan, json(plan)).get("data");
   }

   private static JsonNode settings(JsonNode plan, JsonNode vm) throws Exception {
      return srm("vmRecoverySettings", plan, obj(PLANS + "vms.settings.data.VmSettingsRequestData", "planRef", plan,
            "protectedVmRef", vm.get("protectedVm")).toString()).get("recoverySettingsSpec");
   }

   @Test
   public void runsATestAndItsCleanupAndReadsThemBackFromTheHistory() throws Exception {
      JsonNode plan = createPlan("Test run", ",\"groupsToAdd\":[" + _group + "]");
      JsonNode recoverySitePlan = srm("planNameState", plan, json(plan)).get("recoverySitePlan");
      assertEquals(_fixture.srmGuid(false), recoverySitePlan.get("serverGuid").asText());
      assertEquals("testComplete", run(plan, "test", "testComplete"));
      JsonNode vms = srm("planVmsStatusInfo", plan, json(plan));
      assertEquals(vms.toString(), 2, vms.get("vmsSuccess").asInt());
      assertEquals("readyReceiving", run(plan, "cleanup", "readyReceiving"));
      JsonNode history = history(plan);
      assertEquals("Cleanup", history.get(0).get("operation").asText());
      assertEquals("Test", history.get(1).get("operation").asText());
      assertEquals("Success", history.get(1).get("status").asText());
      JsonNode report = srm("exportPlanReport", plan, obj(PLANS + "reporting.data.ExportPlanReportData", "objectRef",
            plan, "runKey", history.get(1).get("runKey")).toString());
      String xml = srm("planReport", report.get("taskRef"), json(report.get("taskRef"))).get("result").get("value")
            .asText();
      assertTrue(xml, xml.contains("title=\"vm-a1\" status=\"success\""));
      JsonNode log = srm("exportPlanAllHistory", plan, obj(PLANS + "reporting.data.ExportPlanHistoryReportData",
            "objectRef", plan, "startDate", 0, "endDate", System.currentTimeMillis()).toString());
      assertTrue(srm("planAllHistoryReport", log, json(log)).toString().contains("operation=\\\"cleanup\\\""));
      assertTrue(srm("exportPlanHistoryAvailability", plan, json(plan)).get("value").asBoolean());
   }
}

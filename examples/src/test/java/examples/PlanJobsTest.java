/*
 * Tests the recovery plan requests of a running host end to end with JUnit: each test posts JSON
 * bodies built with Jackson through a shared HostFixture and asserts on the JSON it answers. A
 * request reaches one site by appending the serverGuid of a reference to it, so the same helpers
 * reach either site's instance of a plan, a task or a viewport. Class setup builds one group of
 * site A's VMs 1 and 2 and one plan of it, which several tests read and change. Other tests create
 * their own plans under distinct names, since a second plan of a name is not created. Runs finish
 * asynchronously, so helpers poll the plan state against a 20 second deadline, and step pages are
 * read over a web socket.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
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

import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;

import standin.World;

/** The recovery plan jobs of 006_plans through the H5 host against stand-in sites A and B. */
public class PlanJobsTest {

   private static final String PLANS = "com.vmware.srm.client.plans.";
   private static final String COMMON = "com.vmware.srm.client.infrastructure.commonData.";
   private static final String ACTIONS = "com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData";
   /**
    * The mapper from SerializationUtil, so bodies built here and answers read here use that
    * utility's settings.
    */
   private static final ObjectMapper MAPPER = SerializationUtil.getMapper();
   /**
    * Created in start and closed in stop; every helper goes through it, so helpers work only
    * between the two.
    */
   private static HostFixture _fixture;
   /** An HBR group of site A's first two VMs, and a plan of it, for the jobs on VMs. */
   private static JsonNode _group;
   /**
    * Created in start with _group and shared across tests: VM priority, power-on and dependency
    * tests change its settings, so each of them asserts only what it set itself.
    */
   private static JsonNode _plan;

   @BeforeClass
   public static void start() throws Exception {
      // Must run first, since group, createPlan and the reference helpers all read _fixture.
      _fixture = new HostFixture();
      // The group must exist before the plan because createPlan passes it in groupsToAdd.
      _group = group("shared", 1, 2);
      _plan = createPlan("Shared", "groupsToAdd", new JsonNode[] {_group});
   }

   @AfterClass
   public static void stop() throws Exception {
      _fixture.close();
   }

   /** A JSON object of the type (none when null) with the fields, given as name and value pairs. */
   private static ObjectNode obj(String type, Object... fields) {
      // Fields are read as name and value pairs, e.g. obj(null, "a", 1, "b", true) gives
      // {"a":1,"b":true}; an odd count throws ArrayIndexOutOfBoundsException at fields[i + 1], a
      // non-String name throws ClassCastException, and a repeated name keeps its last value.
      ObjectNode node = MAPPER.createObjectNode();
      if (type != null) {
         node.put("@type", type);
      }
      for (int i = 0; i < fields.length; i += 2) {
         // valueToTree turns any value into a node: arrays and lists become JSON arrays and a null
         // value becomes a JSON null field.
         node.set((String) fields[i], MAPPER.valueToTree(fields[i + 1]));
      }
      return node;
   }

   private static JsonNode ref(String type, String value, String guid) throws Exception {
      // Parses the JSON reference that HostFixture.moRef writes from the type, value and server
      // GUID.
      return MAPPER.readTree(HostFixture.moRef(type, value, guid));
   }

   /**
    * A reference whose serverGuid routes a request to the first site when siteA is true, else to
    * the second.
    */
   private static JsonNode si(boolean siteA) throws Exception {
      return ref("DrServiceInstance", "DrServiceInstance", _fixture.srmGuid(siteA));
   }

   private static JsonNode vcRef(String type, String value, boolean siteA) throws Exception {
      // Keeps the GUID of the World.VC server of the chosen site.
      return ref(type, value, (siteA ? _fixture.servers.siteA() : _fixture.servers.siteB()).guid(World.VC));
   }

   /** Posts to the request, for the SRM of the reference's server. */
   private static JsonNode srm(String request, JsonNode ref, Object body) throws Exception {
      // The GUID is appended without encoding; body.toString() sends a JsonNode as JSON and a
      // String as it is, so "" posts an empty body.
      return _fixture.data(request + "?serverGuid=" + ref.get("serverGuid").asText(), body.toString());
   }

   /** The items of the DrDataList the request answers for the SRM of the reference's server. */
   private static JsonNode list(String request, JsonNode ref, Object body) throws Exception {
      // get answers null when there is no data field, so a failed request shows up later as a
      // NullPointerException in the caller.
      return srm(request, ref, body).get("data");
   }

   private static List<String> names(JsonNode items) {
      List<String> result = new ArrayList<>();
      // Every item needs a name field, else get answers null and asText throws.
      items.forEach(item -> result.add(item.get("name").asText()));
      return result;
   }

   /** Creates a plan in site A's plan folder and answers its reference, read back from the site's plans. */
   private static JsonNode createPlan(String name, Object... fields) throws Exception {
      // The create goes without a serverGuid and its answer is not read; the reference is found by
      // name afterwards, so a refused create yields the earlier plan of that name, or null.
      _fixture.data("createRecoveryPlan", createSpec(name, si(true), fields).toString());
      return _fixture.plan(name, true);
   }

   private static ObjectNode createSpec(String name, JsonNode context, Object... fields) {
      // setAll copies the extra fields over the base, so createSpec("X", ctx, "groupsToAdd",
      // groups) adds groupsToAdd and a "name" pair would replace the given name.
      return obj("com.vmware.dr.client.shared.data.plans.CreatePlanData", "name", name, "description",
            "about " + name, "recoverySiteLocal", false, "contextObject", context).setAll(obj(null, fields));
   }

   /** The plan's instance at its recovery site. */
   private static JsonNode recoverySitePlan(JsonNode plan) throws Exception {
      // planNameState is asked of this instance; setAll copies its recoverySitePlan fields into a
      // node typed MoRefData so it can be posted as a reference, and the cast fails if that field
      // is not an object.
      return obj(COMMON + "MoRefData").setAll((ObjectNode) srm("planNameState", plan, plan).get("recoverySitePlan"));
   }

   private static String state(JsonNode plan) throws Exception {
      // Each call is a fresh request, which is what lets waitFor poll it.
      return srm("planNameState", plan, plan).get("recoveryState").asText();
   }

   /**
    * An HBR group of site A protecting the VMs (1 to 4) with their placeholders in site B, made by
    * the 002 jobs; answers its reference.
    */
   private static JsonNode group(String name, int... vms) throws Exception {
      // The answer's result is the group reference; configure runs on it before it is returned, so
      // callers get a configured group.
      JsonNode group = _fixture.createHbrGroup(name, vms).get("result");
      _fixture.configure(group.toString());
      return group;
   }

   /** Runs the plan in the mode (a failover as planned or not) and waits until it is in one of the states. */
   private static String run(JsonNode plan, String mode, boolean planned, String... until) throws Exception {
      // forceRecovery is the inverse of planned: an unplanned failover is forced, a planned run is
      // not. The answer is ignored and the outcome is judged only by the state waitFor reaches.
      srm("runRecoveryPlan", plan, obj(PLANS + "runPlan.data.RunPlanData", "planMoRef", plan, "recoveryMode", mode,
            "plannedFailover", planned, "forceRecovery", !planned));
      return waitFor(plan, until);
   }

   private static String waitFor(JsonNode plan, String... states) throws Exception {
      // Read before the loop, so a plan already in a target state returns without sleeping;
      // otherwise it polls every 50 ms until the state is listed or 20 seconds pass.
      String state = state(plan);
      for (long end = System.currentTimeMillis() + 20000; !Arrays.asList(states).contains(state)
            && System.currentTimeMillis() < end; state = state(plan)) {
         Thread.sleep(50);
      }
      // On timeout the last state read is answered instead of throwing, so the caller's
      // assertEquals reports the actual state.
      return state;
   }

   /** The plan's runs, newest first, read through a history task. */
   private static JsonNode history(JsonNode plan) throws Exception {
      // The window runs from epoch 0 to a minute past now, so it covers every run made so far.
      JsonNode task = srm("recoveryPlanHistoryTask", plan, obj(PLANS + "history.data.RecoveryPlanHistorySpec",
            "contextMoRef", plan, "startDate", 0, "endDate", System.currentTimeMillis() + 60000));
      // The history is read in a second request with the task's taskMoRef as the body.
      return list("recoveryPlanRecentHistory", plan, task.get("taskMoRef"));
   }

   /** The XML report of the run. */
   private static String runReport(JsonNode plan, JsonNode run) throws Exception {
      // Starts the export of one run, chosen by the runKey of a history item.
      JsonNode report = srm("exportPlanReport", plan, obj(PLANS + "reporting.data.ExportPlanReportData", "objectRef",
            plan, "runKey", run.get("runKey")));
      // The task reference both routes the follow-up request and is its body; result.value holds
      // the XML text.
      return srm("planReport", report.get("taskRef"), report.get("taskRef")).get("result").get("value").asText();
   }

   /** Opens a viewport of the plan's steps in the mode and answers its data (viewport, totalLength). */
   private static JsonNode viewport(JsonNode plan, String mode) throws Exception {
      JsonNode task = srm("viewport", plan, obj(PLANS + "steps.data.ViewportRequestData", "planRef", plan, "mode",
            mode));
      // Blocks until the task ends; the assertion message is the whole task info, so a failure
      // shows its error.
      JsonNode info = _fixture.waitForManagedTask(task);
      assertEquals(info.toString(), "success", info.get("state").asText());
      return info.get("result");
   }

   /** The first page of the steps the web socket streams, with the plan's status and prompts. */
   private static JsonNode stepsPage(JsonNode plan, JsonNode viewport) throws Exception {
      BlockingQueue<String> pages = new LinkedBlockingQueue<>();
      // Reads the port of the host's first connector, so the socket reaches whatever port the
      // fixture bound.
      int port = ((ServerConnector) _fixture.host.getConnectors()[0]).getLocalPort();
      // The handler is added in onOpen, so pages sent after the requests below reach the queue.
      Session session = ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
         @Override
         public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(new MessageHandler.Whole<String>() {
               @Override
               public void onMessage(String message) {
                  // Runs on the container's thread; the blocking queue hands each page to the test
                  // thread waiting in poll.
                  pages.add(message);
               }
            });
         }
      }, ClientEndpointConfig.Builder.create().build(),
            URI.create("ws://localhost:" + port + "/dr/ws/wsRecoverySteps"));
      // The order matters: the request names the viewport and rows 0 to 20 in pages of 20, then
      // Start begins the stream.
      session.getBasicRemote().sendText(obj(PLANS + "steps.data.RecoveryStepsRequestData", "recoveryViewport",
            viewport.get("recoveryViewport"), "planRef", plan, "startIndex", 0, "endIndex", 20, "pageSize", 20)
            .toString());
      session.getBasicRemote().sendText("Start");
      // Waits up to 20 seconds for the first page; null on timeout fails the assertion below.
      String page = pages.poll(20, TimeUnit.SECONDS);
      // Only the first page is used, so the stream is stopped right after it.
      session.getBasicRemote().sendText("Stop");
      assertTrue(page, page != null && page.contains("\"data\""));
      return MAPPER.readTree(page).get("data");
   }

   private static ObjectNode callout(JsonNode plan, String mutation, int index, String position, String item,
         String name) {
      // One mutation of a callout step: mutation is AddBefore, AddAfter, Edit, Validate or Delete
      // here, the position picks the step, and the callout is always a Prompt with content "Go
      // on?".
      return obj(PLANS + "steps.data.RecoveryStepMutationData", "planRef", plan, "positionSpec", position(index,
            position), "mutationType", mutation, "selectedStepItemType", item, "calloutData", obj(PLANS
            + "vms.settings.data.CalloutData", "calloutName", name, "content", "Go on?", "calloutType", "Prompt",
            "stepType", "RecoveryStep"));
   }

   private static ObjectNode position(int index, String position) {
      // An untyped position: index within the position name, such as 0 and "atBegin".
      return obj(null, "positionSpecIndex", index, "positionSpecPosition", position);
   }

   private static ObjectNode readCallout(JsonNode plan, int index, String position) {
      // Addresses an existing callout by the same position a mutation used.
      return obj(PLANS + "steps.data.CalloutSpecData", "planRef", plan, "positionSpec", position(index, position));
   }

   private static ObjectNode filter(JsonNode ref) {
      // Wraps a reference as the inventory filter the tree and folder requests take as their body.
      return obj("com.vmware.dr.client.shared.data.InventoryFilterData", "moRef", ref);
   }

   private static JsonNode rootFolder(boolean siteA) throws Exception {
      // Site A's root folder when true; tests pass it through filter.
      return ref("DrRecoveryRootFolder", "DrRecoveryRootFolder", _fixture.srmGuid(siteA));
   }

   private static JsonNode vms(JsonNode plan) throws Exception {
      return list("planRelatedVMs", plan, plan);
   }

   private static JsonNode settings(JsonNode plan, JsonNode vm) throws Exception {
      // The reference posted is the item's protectedVm; the answered recoverySettingsSpec can be
      // edited and posted back to vmRecoverySettingsUpdate.
      return srm("vmRecoverySettings", plan, obj(PLANS + "vms.settings.data.VmSettingsRequestData", "planRef", plan,
            "protectedVmRef", vm.get("protectedVm"))).get("recoverySettingsSpec");
   }

   private static boolean available(JsonNode actions, String id) {
      // The first action with the id decides; an absent id fails the test with the whole list
      // rather than counting as unavailable.
      for (JsonNode action : actions) {
         if (action.get("actionId").asText().equals(id)) {
            return action.get("available").asBoolean();
         }
      }
      throw new AssertionError(id + " not in " + actions);
   }

   @Test
   public void createsAPlanWithItsPeerAtTheRecoverySite() throws Exception {
      JsonNode plan = createPlan("Create");
      // The same name is also found at the second site, where the peer plan lives.
      assertNotNull(_fixture.plan("Create", false));
      // A plan without groups reports noProtectionGroups.
      assertEquals("noProtectionGroups", state(plan));
   }

   @Test
   public void refusesASecondPlanOfTheSameName() throws Exception {
      createPlan("Twice");
      // The second create's answer is not checked; the count over site A's plans proves it made
      // nothing.
      _fixture.data("createRecoveryPlan", createSpec("Twice", si(true)).toString());
      assertEquals(1, names(list("getSiteRelatedPlans", si(true), si(true))).stream().filter("Twice"::equals)
            .count());
   }

   @Test
   public void editsThePlanAtBothSitesAndShowsItsLocalFolder() throws Exception {
      JsonNode plan = createPlan("Edit");
      // Editing posts the create spec type with the plan as context, renaming it to Edited with
      // description "about Edited".
      JsonNode result = _fixture.data("editRecoveryPlan", createSpec("Edited", plan).toString());
      // The same value shows the edit kept the plan object instead of making a new one.
      assertEquals(plan.get("value"), result.get("entity").get("value"));
      assertNotNull(_fixture.plan("Edited", true));
      JsonNode peer = _fixture.plan("Edited", false);
      JsonNode info = srm("createPlanInfo", plan, plan);
      assertEquals("about Edited", info.get("description").asText());
      assertEquals("_recoveryRoot", info.get("locationName").asText());
      // the location is the folder at the site of the user's VC, whichever instance is shown
      assertEquals(_fixture.srmGuid(true), srm("createPlanInfo", peer, peer).get("locationRef").get("serverGuid")
            .asText());
   }

   @Test
   public void deletesThePlanAtBothSites() throws Exception {
      JsonNode plan = createPlan("Delete");
      // Deleted through site A only; both lookups being null show the peer went too.
      srm("deleteRecoveryPlan", plan, obj(PLANS + "create.data.RemovePlanData", "planMoRef", plan));
      assertNull(_fixture.plan("Delete", true));
      assertNull(_fixture.plan("Delete", false));
   }

   @Test
   public void listsThePlanRootsOfBothSites() throws Exception {
      // An empty body; one root per site, and the first is named Recovery Plans.
      JsonNode roots = list("listPlanRoots", si(true), "");
      assertEquals(2, roots.size());
      assertEquals("Recovery Plans", roots.get(0).get("name").asText());
   }

   @Test
   public void showsThePlansOfTheFolderInTheTreeAndTheCount() throws Exception {
      JsonNode plan = createPlan("Tree");
      assertTrue(names(list("plansFolderChildren", plan, filter(rootFolder(true)))).contains("Tree"));
      JsonNode tree = list("fullPlanTree", plan, filter(rootFolder(true)));
      assertTrue(names(tree.get(0).get("children")).contains("Tree"));
      // The path of the plan's own filter starts at _recoveryRoot.
      assertEquals("_recoveryRoot", list("planTreePath", plan, filter(plan)).get(0).get("name").asText());
      // The count totalPlans answers must equal the number of plans site A relates to.
      assertEquals(names(list("getSiteRelatedPlans", si(true), si(true))).size(),
            srm("totalPlans", plan, "").get("count").asInt());
   }

   @Test
   public void relatesPlansToTheSitesTheFolderAndTheGroup() throws Exception {
      createPlan("Related");
      assertTrue(names(list("allRelatedPlans", si(true), "")).contains("Related"));
      // A folder-typed reference to the second site's root folder, which holds the peer of the
      // plan made at site A.
      JsonNode folder = ref("DrRecoveryFolder", "DrRecoveryRootFolder", _fixture.srmGuid(false));
      assertTrue(names(list("folderRelatedPlans", folder, folder)).contains("Related"));
      // Shared is the plan created in start from _group.
      assertTrue(names(list("groupRelatedPlans", _group, _group)).contains("Shared"));
   }

   @Test
   public void refusesRelatedPlansOfAnObjectThatIsNoFolder() throws Exception {
      // post answers the raw response, so an error field can be checked; the same folder typed
      // DrRecoveryRootFolder is refused where DrRecoveryFolder was accepted above.
      assertTrue(_fixture.post("folderRelatedPlans?serverGuid=" + _fixture.srmGuid(true), rootFolder(true)
            .toString()).has("error"));
   }

   @Test
   public void addsReadsEditsAndDeletesACalloutStep() throws Exception {
      JsonNode plan = createPlan("Callouts");
      // After an AddBefore, the callout is addressed at index 0 of this position name.
      String before = "beforeRecoverPriority2Vms";
      srm("recoveryStepMutation", plan, callout(plan, "AddBefore", 0, "atBegin", "recoverPriority2Vms", "First"));
      assertEquals("First", srm("callout", plan, readCallout(plan, 0, before)).get("calloutName").asText());
      srm("recoveryStepMutation", plan, callout(plan, "Edit", 0, before, "prompt", "Second"));
      JsonNode edited = srm("callout", plan, readCallout(plan, 0, before));
      assertEquals("Second", edited.get("calloutName").asText());
      // Validate needs the calloutUuid read back, set into calloutData after the spec is built.
      ObjectNode validate = callout(plan, "Validate", 0, before, "prompt", "Second");
      ((ObjectNode) validate.get("calloutData")).set("calloutUuid", edited.get("calloutUuid"));
      assertTrue(srm("recoveryStepMutation", plan, validate).get("result").asBoolean());
      srm("recoveryStepMutation", plan, callout(plan, "Delete", 0, before, "prompt", ""));
      // Reading a deleted callout answers an error.
      assertTrue(_fixture.post("callout?serverGuid=" + _fixture.srmGuid(true), readCallout(plan, 0, before)
            .toString()).has("error"));
   }

   @Test
   public void pagesExpandsExportsAndClosesTheSteps() throws Exception {
      JsonNode plan = createPlan("Steps");
      srm("recoveryStepMutation", plan, callout(plan, "AddBefore", 0, "atBegin", "prepareStorage", "Check"));
      JsonNode viewport = viewport(plan, "test");
      JsonNode ref = viewport.get("recoveryViewport");
      // A fresh plan's test viewport has 8 rows, as streamsTheStepsOverTheWebSocket shows; the
      // added callout makes 8 + 1 = 9.
      assertEquals(9, viewport.get("totalLength").asInt());
      JsonNode rows = srm("expandedSteps", ref, obj(PLANS + "steps.data.ExpandedStepsRequestData", "viewportRef", ref,
            "recoveryStepIndex", 0, "collapsing", true));
      // Collapsing step 0 still leaves all 9 rows.
      assertEquals(9, rows.get("totalRowCount").asInt());
      // The viewport reference routes the export, and the task answered routes and is the body of
      // stepsReport.
      JsonNode task = srm("exportSteps", ref, ref);
      String report = srm("stepsReport", task, task).get("result").get("value").asText();
      // The report is tab-separated; the callout's line reads inactive since the plan has not run.
      assertTrue(report, report.contains("3\tCheck\tinactive"));
      srm("destroyViewport", ref, ref);
      // Once destroyed, the same viewport can no longer be exported.
      assertTrue(_fixture.post("exportSteps?serverGuid=" + _fixture.srmGuid(true), ref.toString()).has("error"));
   }

   @Test
   public void streamsTheStepsOverTheWebSocket() throws Exception {
      JsonNode plan = createPlan("Stream");
      JsonNode page = stepsPage(plan, viewport(plan, "test"));
      assertEquals(page.toString(), 8, page.get("totalRowCount").asInt());
      // Index 3 of the first page is the priority 1 power-on step.
      assertEquals("Power on priority 1 VMs", page.get("recoverySteps").get(3).get("title").asText());
      assertEquals("noProtectionGroups", page.get("recoveryState").asText());
   }

   @Test
   public void runsATestAndItsCleanupAndReadsThemBackFromTheHistory() throws Exception {
      // run from the plan's instance at the protected site: the runs go to the recovery site's
      JsonNode plan = createPlan("Test run", "groupsToAdd", new JsonNode[] {_group});
      // The plan was created at site A, so its recovery instance is at the second site.
      assertEquals(_fixture.srmGuid(false), recoverySitePlan(plan).get("serverGuid").asText());
      assertEquals("testComplete", run(plan, "test", true, "testComplete"));
      // Both VMs of _group came up in the test.
      assertEquals(2, srm("planVmsStatusInfo", plan, plan).get("vmsSuccess").asInt());
      // Cleanup brings the plan back to readyReceiving.
      assertEquals("readyReceiving", run(plan, "cleanup", true, "readyReceiving"));
      assertEquals(0, srm("planVmsStatusInfo", plan, plan).get("vmsInProgress").asInt());
      // historyItemsCount 1 asks for the newest run only.
      JsonNode recent = srm("planRecentHistory", plan, obj(PLANS + "summary.data.RecentHistoryRequestData", "planRef",
            plan, "historyItemsCount", 1)).get("recoveryResults");
      assertEquals(recent.toString(), "cleanup", recent.get(0).get("operation").asText());
      JsonNode history = history(plan);
      // The history names operations capitalized, unlike recent history; index 0 is the cleanup
      // and 1 the test before it.
      assertEquals("Cleanup", history.get(0).get("operation").asText());
      assertEquals("Test", history.get(1).get("operation").asText());
      assertEquals("Success", history.get(1).get("status").asText());
      String xml = runReport(plan, history.get(1));
      assertTrue(xml, xml.contains("title=\"vm-a1\" status=\"success\""));
      assertTrue(srm("historyManagerXslt", plan, plan).get("value").asText().contains("match=\"/RecoveryPlanRun\""));
      // The window ends now, after both runs.
      JsonNode log = srm("exportPlanAllHistory", plan, obj(PLANS + "reporting.data.ExportPlanHistoryReportData",
            "objectRef", plan, "startDate", 0, "endDate", System.currentTimeMillis()));
      assertTrue(srm("planAllHistoryReport", log, log).get("result").get("value").asText()
            .contains("operation=\"cleanup\""));
      assertTrue(srm("exportPlanHistoryAvailability", plan, plan).get("value").asBoolean());
   }

   @Test
   public void failsOverInADisasterReprotectsAndFailsBackAsPlanned() throws Exception {
      // the VMs the HMS replicates, back at site A in the end
      JsonNode plan = createPlan("Failover", "groupsToAdd", new JsonNode[] {_group});
      // The run dialog's info: second site and the group's two VMs.
      JsonNode info = srm("runPlanPlanInfo", plan, plan);
      assertEquals("Site-B", info.get("recoverySiteName").asText());
      assertEquals(2, info.get("vmsCount").asInt());
      // failoverIncomplete also ends the wait, so an incomplete failover fails here at once
      // instead of after 20 seconds.
      assertEquals("failedOver", run(plan, "failover", false, "failedOver", "failoverIncomplete"));
      assertEquals(1, srm("sitePlansBadgeCount", plan, "").get("value").asInt());
      // Reprotect turns the direction around, so the recovery site becomes site A.
      assertEquals("readyReceiving", run(plan, "reprotect", true, "readyReceiving", "reprotectIncomplete"));
      assertEquals(_fixture.srmGuid(true), recoverySitePlan(plan).get("serverGuid").asText());
      // A planned failover then moves the VMs back to site A.
      assertEquals("failedOver", run(plan, "failover", true, "failedOver", "failoverIncomplete"));
      JsonNode history = history(plan);
      assertEquals("Recovery", history.get(0).get("operation").asText());
      assertEquals("Success", history.get(0).get("status").asText());
      // Newest first: index 0 is the planned failover, 1 the reprotect and 2 the forced failover,
      // which has no shutdown step.
      assertTrue(runReport(plan, history.get(0)).contains("Shut down VMs at the protected site"));
      assertFalse(runReport(plan, history.get(2)).contains("Shut down VMs at the protected site"));
      // Ends with site A protected again and the plan readyReceiving.
      assertEquals("readyReceiving", run(plan, "reprotect", true, "readyReceiving", "reprotectIncomplete"));
   }

   @Test
   public void refusesARunThePlanStateDoesNotAllow() throws Exception {
      // Reprotect is refused for a plan that is readyReceiving, and a run without planMoRef is
      // refused too.
      assertTrue(_fixture.post("runRecoveryPlan?serverGuid=" + _fixture.srmGuid(true), obj(PLANS
            + "runPlan.data.RunPlanData", "planMoRef", _plan, "recoveryMode", "reprotect").toString()).has("error"));
      assertTrue(_fixture.post("runRecoveryPlan?serverGuid=" + _fixture.srmGuid(true), obj(PLANS
            + "runPlan.data.RunPlanData", "recoveryMode", "test").toString()).has("error"));
      // Neither refused request changed the shared plan.
      assertEquals("readyReceiving", state(_plan));
   }

   @Test
   public void answersAPromptOfARunAndCancelsItAtTheNext() throws Exception {
      // The group holds only VM 4.
      JsonNode plan = createPlan("Prompts", "groupsToAdd", new JsonNode[] {group("prompts", 4)});
      // the HMS does not replicate vm-a4
      assertTrue(list("planSummaryIssues", plan, plan).get(0).get("description").asText().contains("vm-a4"));
      // One goes before the priority 3 recovery, and Two right after One, found through One's
      // position.
      srm("recoveryStepMutation", plan, callout(plan, "AddBefore", 0, "atBegin", "recoverPriority3Vms", "One"));
      srm("recoveryStepMutation", plan, callout(plan, "AddAfter", 0, "beforeRecoverPriority3Vms", "prompt", "Two"));
      // A test run without the planned and force fields.
      srm("runRecoveryPlan", plan, obj(PLANS + "runPlan.data.RunPlanData", "planMoRef", plan, "recoveryMode", "test"));
      // Read once before the prompts; prompts are dismissed at that instance.
      JsonNode recoverySitePlan = recoverySitePlan(plan);
      for (String name : new String[] {"One", "Two"}) {
         // Waits until the run stops for input; a timeout is not checked here and shows up in the
         // prompt assertion below.
         for (long end = System.currentTimeMillis() + 20000; !srm("recoveryPlanStatusInfo", plan, plan)
               .get("planStatus").asText().equals("WaitingForUserInput") && System.currentTimeMillis() < end;) {
            Thread.sleep(50);
         }
         // Each time the first prompt of the status is the current one; only One is dismissed, so
         // the run is cancelled while Two waits.
         JsonNode prompt = stepsPage(plan, viewport(plan, null)).get("planStatusInfo").get("userPrompts").get(0);
         assertEquals(name, prompt.get("prompt").get("description").asText());
         if (name.equals("One")) {
            srm("dismissPrompt", recoverySitePlan, obj(PLANS + "prompts.data.DismissPromptRequestData",
                  "recoverySitePlanRef", recoverySitePlan, "promptKey", prompt.get("key")));
         }
      }
      srm("cancelRecoveryPlan", plan, plan);
      // Cancelling a test run leaves it testInterrupted.
      assertEquals("testInterrupted", waitFor(plan, "testInterrupted"));
      assertEquals("Canceled", history(plan).get(0).get("status").asText());
   }

   @Test
   public void savesTheSettingsOfAVmAndRefusesAStaleChange() throws Exception {
      JsonNode vm = vms(_plan).get(0);
      ObjectNode spec = (ObjectNode) settings(_plan, vm);
      // A VM's default power-on timeout is 300.
      assertEquals(300, spec.get("startupActionSettings").get("defaultPowerOnTimeout").asInt());
      spec.put("priorityGroup", "p1").put("startupAction", "doNotPowerOn");
      srm("vmRecoverySettingsUpdate", _plan, spec);
      // The second update posts the same changeVersion the first used, so it is stale and p5 is
      // not saved.
      srm("vmRecoverySettingsUpdate", _plan, spec.put("priorityGroup", "p5"));
      JsonNode saved = settings(_plan, vm);
      assertEquals("p1", saved.get("priorityGroup").asText());
      assertEquals("doNotPowerOn", saved.get("startupAction").asText());
      // Only the first update counts: read at version n, the saved settings carry n + 1.
      assertEquals(spec.get("changeVersion").asLong() + 1, saved.get("changeVersion").asLong());
   }

   @Test
   public void setsThePriorityAndPowerOnOfSeveralVmsAndTheirActions() throws Exception {
      List<JsonNode> vms = new ArrayList<>();
      // The protectedVm references of the shared plan's VMs.
      vms(_plan).forEach(vm -> vms.add(vm.get("protectedVm")));
      srm("protectedVmsPriorityMutation", _plan, obj(PLANS + "vms.settings.data.ProtectedVmsReconfigurePriorityData",
            "planMoRef", _plan, "vmMoRefs", vms, "priority", "p4"));
      srm("protectedVmsStartupActionMutation", _plan, obj(PLANS
            + "vms.settings.data.ProtectedVmsReconfigureStartupActionData", "planMoRef", _plan, "vmMoRefs", vms,
            "startupAction", "powerOn"));
      for (JsonNode vm : vms(_plan)) {
         assertEquals("p4", vm.get("priority").asText());
         assertEquals("poweredOn", vm.get("finalPowerState").asText());
      }
      // Empty actionIds still answers the actions checked below.
      JsonNode actions = list("planProtectedVmActions", _plan, obj(ACTIONS, "context", _plan, "secondaryContext", vms,
            "actionIds", new String[0]));
      // priority4 is unavailable as every VM already has it; doNotPowerOn is available as they
      // power on.
      assertFalse(actions.toString(), available(actions, "priority4"));
      assertTrue(actions.toString(), available(actions, "doNotPowerOn"));
   }

   @Test
   public void refusesVmDependenciesThatMakeACycle() throws Exception {
      JsonNode first = vms(_plan).get(0);
      ObjectNode spec = (ObjectNode) settings(_plan, vms(_plan).get(1));
      ((ObjectNode) spec.get("planVms").get(0)).put("selected", true);
      srm("vmRecoverySettingsUpdate", _plan, spec.set("dependentVms", spec.get("planVms")));
      // The second VM now lists the first one's name as its dependency.
      assertEquals(first.get("name"), vms(_plan).get(1).get("dependencies"));
      // Asking whether the first VM may depend on the second, which would close a cycle.
      JsonNode result = srm("dependentVmsValidation", _plan, obj(PLANS + "vms.settings.data.DependentVmsValidationData",
            "planRef", _plan, "protectedVmId", first.get("vmIdentity"), "dependentVmIds",
            new JsonNode[] {spec.get("protectedVmId")}));
      assertFalse(result.toString(), result.get("result").asBoolean());
   }

   @Test
   public void suspendsVmsOfTheRecoverySite() throws Exception {
      // The shared plan's instance at the second site.
      JsonNode plan = recoverySitePlan(_plan);
      JsonNode vms = list("planVmsToSuspend", plan, plan);
      assertEquals(vms.toString(), 4, vms.size());
      JsonNode vm = vms.get(0);
      srm("planVmsToSuspendMutation", plan, obj(PLANS + "actions.data.SuspendVmsData", "planMoRef", plan,
            "vmsToSuspend", new JsonNode[] {vm}));
      for (JsonNode suspendable : list("planVmsToSuspend", plan, plan)) {
         // Only the VM posted is selected; all others stay unselected.
         assertEquals(suspendable.get("name").equals(vm.get("name")), suspendable.get("selected").asBoolean());
      }
   }

   @Test
   public void summarizesThePlanWithItsVmsAndIssues() throws Exception {
      JsonNode summary = srm("getPlanSummaryInfo", _plan, obj(PLANS + "data.PlanSummaryRequestData", "planMoRef",
            _plan, "withReplication", true));
      assertEquals("Site-A", summary.get("protectedSite").asText());
      assertEquals("Ready", summary.get("statusInfo").get("planStatusLabel").asText());
      JsonNode vms = vms(_plan);
      assertEquals(2, vms.size());
      assertEquals("shared", vms.get(0).get("protectionGroup").asText());
      assertEquals("ReadyToRecover", vms.get(0).get("status").asText());
      assertTrue(vms.get(0).get("localizedPriority").isTextual());
      JsonNode plan = createPlan("Issues");
      // A plan without groups has that as its first issue.
      assertEquals("No protection groups", list("planSummaryIssues", plan, plan).get(0).get("description").asText());
      // Site-wide issues include the plan without groups but not the ready shared plan.
      String siteIssues = list("getRecoveryPlanIssues", plan, obj(COMMON + "BooleanDrData", "value", true))
            .toString();
      assertTrue(siteIssues, siteIssues.contains("\"entityName\":\"Issues\""));
      assertFalse(siteIssues, siteIssues.contains("\"entityName\":\"Shared\""));
   }

   @Test
   public void listsTheGroupsAndTestNetworksOfThePlanWizard() throws Exception {
      assertEquals("INCLUDED", list("planGroups", _plan, _plan).get(0).get("groupInclusionStatus").asText());
      // The shared group is listed only when its protected site is local.
      for (boolean protectedSite : new boolean[] {true, false}) {
         assertEquals(protectedSite, names(list("planAllProtectionGroups", _plan, obj(PLANS
               + "create.data.RequestPlanGroupData", "contextMoRef", si(true), "protectionSiteLocal", protectedSite,
               "groupType", "DrReplicationVmProtectionGroup"))).contains("shared"));
      }
      // In edit mode recoverySiteLocal is false, matching the spec createPlan posts.
      assertFalse(srm("recoverySiteLocal", _plan, obj(PLANS + "create.data.AddEditModeData", "editMode", true, "moRef",
            _plan)).get("value").asBoolean());
      // Maps network-12 to test network network-13 at the second site.
      JsonNode plan = createPlan("Networks", "testNetworksToAdd", new JsonNode[] {obj("com.vmware.dr.client.shared"
            + ".data.mappings.TestNetworkDrData", "network", vcRef("Network", "network-12", false), "testNetwork",
            vcRef("Network", "network-13", false))});
      String networks = list("testNetworks", plan, obj("com.vmware.dr.client.shared.testNetworks.data."
            + "TestNetworkRequestData", "planRef", plan, "recoverySiteRef", si(false))).toString();
      assertTrue(networks, networks.contains("\"testNetworkName\":\"Recovery Network B\""));
   }

   @Test
   public void tellsWhichPlanActionsAreAvailable() throws Exception {
      // cancelPlan is named in actionIds; the run and delete actions are answered too.
      JsonNode actions = list("recoveryPlanActions", _plan, obj(ACTIONS, "context", _plan, "actionIds",
            new String[] {"cancelPlan"}));
      assertTrue(available(actions, "runTestRecovery"));
      assertTrue(available(actions, "runFailover"));
      assertFalse(available(actions, "runReprotect"));
      assertFalse(available(actions, "cancelPlan"));
      assertTrue(available(actions, "deleteRecoveryPlan"));
   }
}

package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;

/** The recovery plan jobs of 006_plans through the H5 host against stand-in sites A and B. */
public class PlanJobsTest {

   private static final String CREATE = "com.vmware.dr.client.shared.data.plans.CreatePlanData";
   private static final String PLANS = "com.vmware.srm.client.plans.";
   private static HostFixture _fixture;

   @BeforeClass
   public static void start() throws Exception {
      _fixture = new HostFixture();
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
}

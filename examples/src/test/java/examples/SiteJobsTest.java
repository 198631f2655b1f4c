/*
 * Runs the site-level requests of a live host end to end under JUnit. One HostFixture is built
 * before all tests and closed after them, and each test posts JSON bodies through it, then checks
 * the JSON it answers or the objects it leaves in the stores of site A and site B. Request bodies
 * come from formatting the DATA and MAPPINGS templates with a class name and a field list. Object
 * references come from HostFixture.moRef with a guid of either site. Long work is followed either
 * by reading a server task's info straight from a site store (serverTask) or by waiting on a
 * managed task through the fixture. Tests that change shared state, such as a site name or the
 * remote-site connection, put it back in finally blocks, because every test shares the one
 * fixture.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jetty.server.ServerConnector;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.vim.binding.dr.DiagnosticManager.SystemLogBundleInfo;
import com.vmware.vim.binding.dr.InventoryMapper.MappingRecommendation;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import standin.Site;
import standin.World;

/**
 * The site jobs through the H5 host: summaries, issues, rename, logs, permissions, settings,
 * inventory mappings, IP rules, placeholder datastores, export and import.
 */
public class SiteJobsTest {

   private static final String DATA = "{\"@type\":\"com.vmware.srm.client.sites.%s\",%s}";
   /**
    * Works the same way as DATA, but the class name goes after the mappings data package prefix.
    */
   private static final String MAPPINGS = "{\"@type\":\"com.vmware.dr.client.shared.data.mappings.%s\",%s}";
   private static HostFixture _fixture;

   @BeforeClass
   public static void start() throws Exception {
      // JUnit runs this once before the first test, so every test talks to the same servers and
      // stores.
      _fixture = new HostFixture();
   }

   @AfterClass
   public static void stop() throws Exception {
      // Runs once after the last test.
      _fixture.close();
   }

   /**
    * The boolean convention used across the helpers: true selects site A and false selects site B.
    */
   private static Site site(boolean a) {
      return a ? _fixture.servers.siteA() : _fixture.servers.siteB();
   }

   /**
    * Builds the body for requests that take a single boolean. The value is written bare, giving
    * true or false in the JSON.
    */
   private static String bool(boolean value) {
      return "{\"@type\":\"com.vmware.srm.client.infrastructure.commonData.BooleanDrData\",\"value\":" + value + "}";
   }

   /**
    * Builds a reference to the DrServiceInstance of site A or B, using the fixture's server guid
    * for that site.
    */
   private static String srm(boolean a) {
      return HostFixture.moRef("DrServiceInstance", "DrServiceInstance", _fixture.srmGuid(a));
   }

   /**
    * Builds a reference to an object on the chosen site's VC, so the guid is
    * site(a).guid(World.VC) rather than the server guid.
    */
   private static String vc(String type, String value, boolean a) {
      return HostFixture.moRef(type, value, site(a).guid(World.VC));
   }

   /**
    * Uses post, which hands back the raw answer, because the error member is wanted here. If there
    * is no error, the test fails and the message names the request and the answer. Otherwise the
    * message text is returned so tests can compare it exactly.
    */
   private static String error(String request, String body) throws Exception {
      JsonNode answer = _fixture.post(request, body);
      assertTrue(request + " answered " + answer, answer.has("error"));
      return answer.get("error").get("message").asText();
   }

   /** The info of a server task of site A or B, from the JSON of its reference. */
   private static TaskInfo serverTask(JsonNode task) {
      // Rebuilds the reference from the type, value and serverGuid fields of the task JSON.
      ManagedObjectReference ref = new ManagedObjectReference(task.get("type").asText(), task.get("value").asText(),
            task.get("serverGuid").asText());
      // Reads site A's store only when the guid equals site A's server guid; any other guid reads
      // site B's store. The info property is taken straight from the store, with no waiting
      // through the host.
      return (TaskInfo) site(ref.getServerGuid().equals(_fixture.srmGuid(true))).store().get(ref, "info");
   }

   /**
    * Keeps the order of the list. A JSON null field gives the text "null", which some assertions
    * expect, while a missing field throws a NullPointerException.
    */
   private static List<String> texts(JsonNode list, String field) {
      List<String> result = new ArrayList<>();
      list.forEach(item -> result.add(item.get(field).asText()));
      return result;
   }

   /**
    * Both objects are inserted as raw JSON, so the literal "null" can be passed as secondary to
    * describe a mapping being removed.
    */
   private static String mapping(String primary, String secondary) {
      return String.format(MAPPINGS, "InventoryMappingData", "\"primaryObject\":" + primary + ",\"secondaryObject\":"
            + secondary);
   }

   /** Creates mappings of the type on site A (local) or B, preserving existing ones or not, placeholders or not. */
   private static JsonNode createMappings(boolean local, String type, boolean preserve, boolean placeholder,
         String... mappings) throws Exception {
      // The mappings are joined with commas inside a JSON array; no mappings gives an empty array.
      // The raw answer is returned so callers can read either data or error.
      return _fixture.post("createMappings", String.format(MAPPINGS, "InventoryMappingsSpecData", "\"localServer\":"
            + local + ",\"mappingsType\":\"" + type + "\",\"existingMappingsPreserved\":" + preserve
            + ",\"placeholderMappings\":" + placeholder + ",\"mappings\":[" + String.join(",", mappings) + "]"));
   }

   /**
    * The second flag selects the placeholder view, which lists the paired site's objects and their
    * counterparts on this one.
    */
   private static JsonNode view(String request, boolean local, boolean placeholders) throws Exception {
      return _fixture.data(request, String.format(MAPPINGS, "InventoryMappingsViewData", "\"localServer\":" + local
            + ",\"placeholderMappings\":" + placeholders)).get("data");
   }

   /**
    * Returns the first row with that primary name. It throws AssertionError rather than returning
    * null, so a missing row fails the test and shows all the rows.
    */
   private static JsonNode row(JsonNode rows, String primaryName) {
      for (JsonNode row : rows) {
         if (row.get("primaryObjectName").asText().equals(primaryName)) {
            return row;
         }
      }
      throw new AssertionError("No mapping of " + primaryName + " in " + rows);
   }

   @Test
   public void summarizesBothSitesOfThePair() throws Exception {
      // An empty body asks about the local site, A.
      JsonNode local = _fixture.data("srmServer", "");
      assertEquals("Site-A", local.get("name").asText());
      assertEquals("Connected", local.get("pairingStatus").asText());
      assertEquals(site(true).user(), local.get("username").asText());
      assertEquals("Linux", local.get("srmOsType").asText());
      assertNotNull(local.get("srmVamiUrl").asText());
      assertTrue(local.get("error").isNull());
      JsonNode peer = _fixture.data("peerSrmServer", "");
      assertEquals(_fixture.srmGuid(false), peer.get("guid").asText());
      assertEquals("vc-b.local", peer.get("vcName").asText());
      assertEquals("9.0.1", peer.get("serverVersion").asText());
      // One entry per site, expected in the order A then B.
      assertEquals(List.of("Site-A", "Site-B"), texts(_fixture.data("server", "").get("data"), "siteName"));
      // a request for the paired SRM runs there, as the user is signed in to its site too
      JsonNode paired = _fixture.data("srmServer?serverGuid=" + _fixture.srmGuid(false), "");
      assertEquals("Site-B", paired.get("name").asText());
      assertTrue(paired.get("error").isNull());
   }

   @Test
   public void tellsTheConnectivityAndTheSiteActions() throws Exception {
      // Both checks target site B through its service-instance reference.
      assertTrue(_fixture.data("connectivity", srm(false)).get("authenticated").asBoolean());
      assertTrue(_fixture.data("remoteSrmConnected", srm(false)).get("value").asBoolean());
      String actions = "{\"@type\":\"com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData\","
            + "\"context\":" + srm(false) + "}";
      JsonNode available = _fixture.data("siteActions", actions).get("data");
      // Exactly these two actions, in this order, each marked available.
      assertEquals(List.of("renameSite", "exportLogs"), texts(available, "actionId"));
      assertEquals(List.of("true", "true"), texts(available, "available"));
   }

   @Test
   public void reportsALostPairedSiteAndMissingPlaceholderDatastores() throws Exception {
      // While the pair is connected, the issues answer has a JSON null in place of connection
      // errors.
      assertTrue(_fixture.data("getSrmSiteIssues", bool(true)).get("srmServerConnectionErrors").isNull());
      // Takes the first DrSiteRemoteSite in site A's store; get() throws if there is none.
      ManagedObjectReference remoteSite = site(true).store().refs().stream()
            .filter(ref -> ref.getType().equals("DrSiteRemoteSite")).findFirst().get();
      // Disconnects the remote site in the store. The finally block reconnects it even if an
      // assertion fails, so later tests see a connected pair.
      site(true).store().set(remoteSite, "connected", false);
      try {
         JsonNode issue = _fixture.data("getSrmSiteIssues", bool(true)).get("srmServerConnectionErrors").get(0);
         // The description is passed as the assertion message so a failure shows the actual text.
         assertTrue(issue.get("description").asText(), issue.get("description").asText()
               .startsWith("The SRM server at " + site(false).url("") + " cannot be reached"));
         assertEquals("Site-A", issue.get("entityName").asText());
      } finally {
         site(true).store().set(remoteSite, "connected", true);
      }
      JsonNode issues = _fixture.data("getPlaceholderDatastoreIssues", bool(false)).get("data");
      // The first placeholder datastore issue offers the action that opens the placeholder
      // datastore view.
      assertEquals("viewPlaceholderDatastores", issues.get(0).get("availableActionId").asText());
      // The pair request carries both VC guids and site A's server guid.
      String pair = String.format(DATA, "summary.data.PairSummarySiteIssuesRequestData", "\"vcGuid\":\""
            + site(true).guid(World.VC) + "\",\"peerVcGuid\":\"" + site(false).guid(World.VC) + "\",\"srmGuid\":\""
            + _fixture.srmGuid(true) + "\"");
      assertTrue(texts(_fixture.data("pairSummaryIssues", pair).get("data"), "entityName").contains("Site-B"));
   }

   @Test
   public void renamesASiteButNotToThePairedSitesName() throws Exception {
      // The %s pair inside the argument is not consumed by this format because arguments are
      // inserted literally. This leaves a second template for the guid and the new name.
      String rename = String.format(DATA, "summary.data.RenameSiteData", "\"guid\":\"%s\",\"newName\":\"%s\"");
      // Renames site A; the finally block below renames it back to Site-A for the other tests.
      _fixture.data("siteNameMutation", String.format(rename, _fixture.srmGuid(true), "Protected"));
      try {
         assertEquals(List.of("Protected", "Site-B"), texts(_fixture.data("server", "").get("data"), "siteName"));
         // Giving site B the name site A now holds is refused with this exact message.
         assertEquals("The paired site is named 'Protected'.", error("siteNameMutation",
               String.format(rename, _fixture.srmGuid(false), "Protected")));
      } finally {
         _fixture.data("siteNameMutation", String.format(rename, _fixture.srmGuid(true), "Site-A"));
      }
   }

   @Test
   public void generatesDescribesAndDeletesALogBundle() throws Exception {
      // The answer is the JSON of a task reference, which is sent back unchanged as the body of
      // the next request.
      JsonNode task = _fixture.data("generateLogs", srm(false));
      JsonNode bundle = _fixture.data("generateLogsBundleInfo", task.toString());
      // The bundle key from the task's own result must match the key the host reports.
      SystemLogBundleInfo info = (SystemLogBundleInfo) serverTask(task).getResult();
      assertEquals(info.getKey(), bundle.get("key").asText());
      assertTrue(bundle.get("size").asLong() > 0);
      String delete = "{\"@type\":\"com.vmware.dr.client.shared.logs.data.DeleteBundleData\",\"siteReference\":"
            + srm(false) + ",\"key\":\"" + info.getKey() + "\"}";
      // The first delete succeeds. Repeating it with the same key fails because the bundle is
      // gone, which also proves the delete took effect.
      _fixture.data("deleteSrmLogs", delete);
      assertEquals("No log bundle '" + info.getKey() + "'.", error("deleteSrmLogs", delete));
   }

   @Test
   public void listsRolesDomainsAndUsers() throws Exception {
      List<String> roles = texts(_fixture.data("rolesRequest", bool(false)).get("data"), "roleId");
      // Role -1 must be listed while -3 and -4 must not.
      assertTrue(roles.contains("-1") && !roles.contains("-3") && !roles.contains("-4"));
      JsonNode domains = _fixture.data("domains", bool(true)).get("data");
      // Index 1 of this list is the vsphere.local domain, whose JSON goes into the search below.
      assertEquals(List.of("localos", "vsphere.local"), texts(domains, "domainName"));
      String search = String.format(DATA, "permissions.data.SearchData", "\"domainData\":" + domains.get(1)
            + ",\"searchStr\":\"admin\"");
      JsonNode found = _fixture.data("searchedUsersGroupsRequest", search).get("data");
      // Searching for admin finds a user and a group, in that order, told apart by the group flag.
      assertEquals(List.of("administrator@vsphere.local", "Administrators@vsphere.local"), texts(found, "principal"));
      assertEquals(List.of("false", "true"), texts(found, "group"));
   }

   @Test
   public void grantsListsAndRevokesAPermissionOnTheSite() throws Exception {
      // %d takes the role id, which is -2 for the grant and 7 for the unknown-role case at the
      // end.
      String permission = "{\"entity\":" + srm(false) + ",\"principal\":\"Administrators@vsphere.local\","
            + "\"group\":true,\"roleId\":%d,\"propagate\":true}";
      String grant = "permissions.data.AddPermissionData";
      // Grants role -2 to the group on site B with propagation on.
      _fixture.data("managePermissions", String.format(DATA, grant, "\"entity\":" + srm(false) + ",\"privilege\":["
            + String.format(permission, -2) + "],\"local\":false"));
      JsonNode listed = _fixture.data("permissions", srm(false)).get("data");
      // Role -2 is listed as Read-only, and propagation shows as this object and its children.
      assertTrue(texts(listed, "roleName").contains("Read-only"));
      assertTrue(texts(listed, "definedOnText").contains("This object and its children"));
      // Because propagate was true, both root folders of site B inherit the Read-only role.
      for (String root : new String[] {"DrReplicationRootFolder", "DrRecoveryRootFolder"}) {
         JsonNode inherited = _fixture.data("permissions", HostFixture.moRef("DrFolder", root, _fixture.srmGuid(false)));
         assertTrue(root, texts(inherited.get("data"), "roleName").contains("Read-only"));
      }
      // The template is nested: a RemovePermissionData is formatted into the datas array of a
      // RemoveMultiplePermissionData.
      String revoke = String.format(DATA, "permissions.data.RemoveMultiplePermissionData", "\"datas\":[" + String.format(
            DATA, "permissions.data.RemovePermissionData", "\"local\":false,\"entity\":" + srm(false)
                  + ",\"principal\":\"Administrators@vsphere.local\",\"group\":true") + "]");
      _fixture.data("removeMultiplePermissions", revoke);
      // After the revoke, only the administrator user is left on site B.
      assertEquals(List.of("administrator@vsphere.local"),
            texts(_fixture.data("permissions", srm(false)).get("data"), "principal"));
      // Granting an unknown role id fails with this message.
      assertEquals("No role 7.", error("managePermissions", String.format(DATA, grant, "\"entity\":" + srm(false)
            + ",\"privilege\":[" + String.format(permission, 7) + "],\"local\":false")));
   }

   @Test
   public void readsAndUpdatesAdvancedSettings() throws Exception {
      List<String> categories = new ArrayList<>();
      _fixture.data("siteAdvancedSettingsCategories", "").get("categories").forEach(c -> categories.add(c.asText()));
      assertEquals(List.of("localSiteStatus", "storage", "recovery"), categories);
      String category = String.format(DATA, "configure.data.SiteAdvancedSettingsCategoryData",
            "\"category\":\"storage\",\"local\":false");
      JsonNode dialog = _fixture.data("siteAdvancedSettingsDialog", category);
      assertEquals("Site-B", dialog.get("siteName").asText());
      // A setting's type is serialized as a two-item array of enum class and constant, so get(1)
      // is the constant name. Here it is the second storage setting's type.
      assertEquals("Long", dialog.get("settings").get("data").get(1).get("type").get(1).asText());
      // The %s fields are the enum constant, the setting key and a raw JSON value, which may be a
      // number or a quoted string.
      String update = "{\"@type\":\"com.vmware.srm.client.sites.configure.data.SiteAdvancedSettingUpdate\","
            + "\"type\":[\"com.vmware.srm.client.sites.configure.data.SiteAdvancedSettingType\",\"%s\"],\"value\":{"
            + "\"@type\":\"com.vmware.srm.client.sites.configure.data.OptionValueData\",\"key\":\"%s\",\"value\":%s}}";
      String updates = "configure.data.SiteAdvancedSettingsDataUpdate";
      // Reads storage.pingInterval back on its own, so the stored value is checked rather than an
      // echo of the update.
      String single = String.format(DATA, "settings.data.AdvancedSettingRequestData", "\"moRef\":" + srm(false)
            + ",\"requestedSetting\":\"storage.pingInterval\"");
      // a long setting below the range of a long goes to the server as the least long
      _fixture.data("siteAdvancedSettingsUpdate", String.format(DATA, updates, "\"local\":false,"
            + "\"siteAdvancedSettingsUpdateSettings\":[" + String.format(update, "Long", "storage.pingInterval",
            "-9223372036854775809") + "]"));
      // The number sent is one below Long.MIN_VALUE, so the value read back equals Long.MIN_VALUE.
      assertEquals(Long.MIN_VALUE, _fixture.data("singleSettingRequest", single).get("settingValue").asLong());
      // a long setting sent as a small number goes to the server as a long
      _fixture.data("siteAdvancedSettingsUpdate", String.format(DATA, updates, "\"local\":false,"
            + "\"siteAdvancedSettingsUpdateSettings\":[" + String.format(update, "Long", "storage.pingInterval", 600)
            + "]"));
      // Setting the value to 600 also overwrites the earlier extreme value.
      assertEquals(600, _fixture.data("singleSettingRequest", single).get("settingValue").asInt());
      // A quoted string for an Integer setting is rejected, with the message worded exactly as the
      // host sends it.
      assertEquals("The setting 'storage.commandTimeout' takes a Integer value.", error("siteAdvancedSettingsUpdate",
            String.format(DATA, updates, "\"local\":false,\"siteAdvancedSettingsUpdateSettings\":["
                  + String.format(update, "Integer", "storage.commandTimeout", "\"soon\"") + "]")));
   }

   @Test
   public void mapsFoldersBothWaysAndCompletesAPlaceholderMapping() throws Exception {
      // Maps site A's folder group-v16 to site B's folder group-v3, replacing existing folder
      // mappings because preserve is false.
      createMappings(true, "Folder", false, false, mapping(vc("Folder", "group-v16", true), vc("Folder", "group-v3",
            false)));
      // The new mapping's row is found by the primary name Protected-A.
      JsonNode folder = row(view("configFolderMappings", true, false), "Protected-A");
      assertEquals("DC-B", folder.get("secondaryObjectName").asText());
      // No mapping from B back to A exists yet.
      assertEquals("No", folder.get("hasReverseMappingString").asText());
      // The placeholder view lists B's folder DC-B with no counterpart on A.
      JsonNode placeholder = row(view("configFolderMappings", true, true), "DC-B");
      assertEquals("<missing>", placeholder.get("secondaryObjectName").asText());
      // completing it maps the paired site's folder back on the paired site
      createMappings(true, "Folder", false, true, mapping(vc("Folder", "group-v3", false),
            vc("Folder", "group-v16", true)));
      // After the mapping from B's folder back to A's, the placeholder row names Protected-A.
      assertEquals("Protected-A", row(view("configFolderMappings", true, true), "DC-B").get("secondaryObjectName")
            .asText());
      // The forward row now reports that a reverse mapping exists.
      assertEquals("Yes", row(view("configFolderMappings", true, false), "Protected-A")
            .get("hasReverseMappingString").asText());
      // The target is built with site A's VC guid, so it is not an object of the paired site and
      // the mapping is refused.
      assertEquals("Not a folderMappings target of the paired site: Folder:group-v3:" + site(true).guid(World.VC),
            createMappings(true, "Folder", false, false, mapping(vc("Folder", "group-v16", true),
                  vc("Folder", "group-v3", true))).get("error").get("message").asText());
   }

   @Test
   public void mapsNetworksWithAnIpRuleAndTestNetworks() throws Exception {
      String protectedNet = vc("Network", "network-12", true);
      String recoveryNet = vc("Network", "network-13", false);
      createMappings(true, "Network", false, false, mapping(protectedNet, recoveryNet));
      // The %s fields are the mutation type and the protected subnet; everything else in the rule
      // is fixed.
      String rule = String.format(DATA, "configure.data.IpSubnetMappingMutationData", "\"protectedNetwork\":"
            + protectedNet + ",\"recoveryNetwork\":" + recoveryNet + ",\"local\":true,\"mutationType\":\"%s\","
            + "\"protectedSubnet\":\"%s\",\"recoverySubnet\":\"10.2.0.0/16\",\"gateway\":[\"10.2.0.1\"],"
            + "\"dnsAddresses\":[\"10.2.0.2\"],\"protectedNetworkName\":\"VM Network\","
            + "\"recoveryNetworkName\":\"Recovery Network B\"");
      // A /33 prefix exceeds the 32 bits of an IPv4 address, so Validate answers false.
      JsonNode invalid = _fixture.data("ipSubnetMappingMutation", String.format(rule, "Validate", "10.1.0.0/33"));
      assertFalse(invalid.get("result").asBoolean());
      _fixture.data("ipSubnetMappingMutation", String.format(rule, "AddOrEdit", "10.1.0.0/16"));
      // The VM Network row belongs to protectedNet, mapped just above.
      JsonNode network = row(view("networkMappings", true, false), "VM Network");
      assertEquals("Yes", network.get("hasIpCustomizationString").asText());
      String pair = String.format(DATA, "configure.data.IpSubnetMappingData", "\"protectedNetwork\":" + protectedNet
            + ",\"recoveryNetwork\":" + recoveryNet + ",\"local\":true");
      JsonNode one = _fixture.data("networkMapping", pair);
      // The protected subnet of the rule appears as localSubnet in the first rule.
      assertEquals("10.1.0.0/16", one.get("ipMapping").get("rules").get(0).get("localSubnet").asText());
      _fixture.data("ipSubnetMappingMutation", String.format(rule, "Remove", "10.1.0.0/16"));
      // Remove deletes the rule, so the pair no longer has an IP customization rule.
      assertFalse(_fixture.data("networkMapping", pair).get("hasIpCustomizationRule").asBoolean());
      // Maps the recovery network to network-12 on site B's VC as a test network.
      createMappings(true, "TestNetwork", false, false, mapping(recoveryNet, vc("Network", "network-12", false)));
      JsonNode tests = _fixture.data("testNetworkMappings", "{\"@type\":\"com.vmware.dr.client.shared.testNetworks"
            + ".data.TestNetworkRequestData\",\"localServer\":true}").get("data");
      // Expects two rows, the first with a JSON null test network name.
      assertEquals(List.of("null", "VM Network"), texts(tests, "testNetworkName"));
      String networks = String.format(DATA, "configure.data.NetworksListData", "\"networksMoRefs\":[" + recoveryNet
            + "]");
      // The first datacenter listed for the recovery network is DC-B.
      assertEquals("DC-B", _fixture.data("datacenterNetworks", networks).get("data").get(0).get("datacenterName")
            .asText());
   }

   @Test
   public void mapsResourcePoolsRemovesThemAndRecommendsForVms() throws Exception {
      // Maps site A's resgroup-10 to site B's resgroup-11.
      createMappings(true, "ResourcePool", false, false, mapping(vc("ResourcePool", "resgroup-10", true),
            vc("ResourcePool", "resgroup-11", false)));
      // The row for resgroup-10 is named Cluster-A and its target Production-B.
      assertEquals("Production-B", row(view("resourceMappings", true, false), "Cluster-A")
            .get("secondaryObjectName").asText());
      // A folder mapping for group-v3 is set before recommendations are requested.
      createMappings(true, "Folder", false, false, mapping(vc("Folder", "group-v3", true), vc("Folder", "group-v3",
            false)));
      // Asks site A to recommend placements for vm-18 and vm-20.
      String input = String.format(DATA, "configure.data.MappingRecommendationsInputData", "\"siteRef\":" + srm(true)
            + ",\"vmRefs\":[" + vc("VirtualMachine", "vm-18", true) + "," + vc("VirtualMachine", "vm-20", true) + "]");
      // The task's result is read as an array whose indexes follow the vmRefs order, as the
      // assertions below rely on.
      MappingRecommendation[] recommended = (MappingRecommendation[]) serverTask(
            _fixture.data("mappingRecommendations", input)).getResult();
      // vm-18 sits in a child pool of the mapped root pool, vm-20 in the root pool
      assertEquals("resgroup-11", recommended[0].getResourcePool().getValue());
      assertEquals("resgroup-11", recommended[1].getResourcePool().getValue());
      // Removal names the mapping by its primary object; the secondary is the literal null.
      _fixture.data("removeMappings", String.format(MAPPINGS, "InventoryMappingsSpecData", "\"localServer\":true,"
            + "\"mappingsType\":\"ResourcePool\",\"mappings\":[" + mapping(vc("ResourcePool", "resgroup-10", true),
                  "null") + "]"));
      // No resource pool mappings remain.
      assertEquals(0, view("resourceMappings", true, false).size());
   }

   @Test
   public void mapsStoragePoliciesOnceWhenExistingOnesArePreserved() throws Exception {
      String policies = "getStoragePolicyList";
      // Takes the first policy id of each site, listed from the VC root folder.
      String local = _fixture.data(policies, vc("Folder", World.ROOT_FOLDER, true)).get("data").get(0)
            .get("storagePolicyId").asText();
      String remote = _fixture.data(policies, vc("Folder", World.ROOT_FOLDER, false)).get("data").get(0)
            .get("storagePolicyId").asText();
      // Profile references carry the guid each site gives for spbm, not its VC guid.
      String profile = String.format(MAPPINGS, "StorageProfileMappingData", "\"primaryObject\":"
            + HostFixture.moRef("StorageProfile", local, site(true).guid("spbm")) + ",\"secondaryObject\":"
            + HostFixture.moRef("StorageProfile", remote, site(false).guid("spbm")));
      // With preserve on, the first create answers true.
      assertTrue(createMappings(true, "StorageProfile", true, false, profile).get("data").get("value").asBoolean());
      // the second time the existing mapping filters it out, and nothing is sent
      assertFalse(createMappings(true, "StorageProfile", true, false, profile).get("data").get("value").asBoolean());
      JsonNode mapped = view("storageProfileMappings", true, false);
      assertEquals("Replicated-B", row(mapped, "Replicated-A").get("secondaryObjectName").asText());
      // the paired site has no policy mapped back yet
      assertEquals("<missing>", row(view("storageProfileMappings", true, true), "Replicated-B")
            .get("secondaryObjectName").asText());
      // Removal names the profile only by its protected profile id.
      _fixture.data("removeStorageMappings", String.format(MAPPINGS, "StorageProfileMappingsSpecData",
            "\"localServer\":true,\"mappings\":[" + String.format(MAPPINGS, "StorageProfileMappingData",
                  "\"protectedProfileId\":\"" + local + "\"") + "]"));
      assertEquals(0, view("storageProfileMappings", true, false).size());
   }

   @Test
   public void configuresPlaceholderDatastoresFromTheSuitableOnes() throws Exception {
      // placeholderDatastores answers a managed task, which is awaited before its result data is
      // read.
      JsonNode candidates = _fixture.waitForManagedTask(_fixture.data("placeholderDatastores", bool(false)))
            .get("result").get("data");
      // Both candidate datastores are marked suitable.
      assertEquals(List.of("true", "true"), texts(candidates, "suitable"));
      // The %s takes the mutation type; the datastore is datastore-15 on site B's VC.
      String mutation = String.format(DATA, "configure.data.PlaceholderDatastoreMutationData", "\"local\":false,"
            + "\"mutationType\":\"%s\",\"placeholderDatastores\":[{\"type\":\"Datastore\",\"value\":\"datastore-15\","
            + "\"serverGuid\":\"" + site(false).guid(World.VC) + "\"}]");
      JsonNode added = _fixture.data("placeholderDatastoresMutation", String.format(mutation, "Modify"));
      // The mutation runs as a server task, read from the store, which must succeed.
      assertEquals(TaskInfo.State.success, serverTask(added.get("task")).getState());
      JsonNode configured = _fixture.data("configuredPlaceholderDatastores", bool(false)).get("data").get(0);
      assertEquals("ds-b-2", configured.get("name").asText());
      // visibleTo joins the host names with a comma and a space.
      assertEquals("esx-b1.local, esx-b2.local", configured.get("visibleTo").asText());
      // Configuring the placeholder datastore clears the earlier placeholder datastore issue.
      assertEquals(0, _fixture.data("getPlaceholderDatastoreIssues", bool(false)).get("data").size());
      JsonNode again = _fixture.data("placeholderDatastoresMutation", String.format(mutation, "Modify"));
      // Modifying again does not fail the request; the task fails with this error instead.
      assertEquals("'ds-b-2' is a placeholder datastore.", serverTask(again.get("task")).getError().getMessage());
      _fixture.data("placeholderDatastoresMutation", String.format(mutation, "Delete"));
      // Delete leaves no configured placeholder datastores.
      assertEquals(0, _fixture.data("configuredPlaceholderDatastores", bool(false)).get("data").size());
   }

   /** The body of a GET of the H5 host's path, or the status code when it is not 200. */
   private static String get(String path) throws Exception {
      // Connects to the fixture's host on localhost, using the port its connector is bound to.
      HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port() + path).openConnection();
      // A non-200 status is returned as text so tests can compare it, for example "400".
      if (c.getResponseCode() != 200) {
         return String.valueOf(c.getResponseCode());
      }
      // try-with-resources closes the stream once the whole body is read as UTF-8.
      try (InputStream in = c.getInputStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   private static int port() {
      // The first connector is cast to Jetty's ServerConnector, whose getLocalPort gives the port
      // actually bound.
      return ((ServerConnector) _fixture.host.getConnectors()[0]).getLocalPort();
   }

   /** Exports by the request, downloads the file and answers its text. */
   private static String export(String request) throws Exception {
      // The request takes an empty body and answers a managed task. It must reach success before
      // its exportName is used as the FILE_GUID of the download.
      JsonNode done = _fixture.waitForManagedTask(_fixture.data(request, ""));
      assertEquals(done.toString(), "success", done.get("state").asText());
      return get("/dr/impex/export?FILE_GUID=" + done.get("result").get("exportName").asText());
   }

   @Test
   public void exportsTheConfigurationAndTheVmReport() throws Exception {
      String xml = export("impexExport");
      // The configuration export is XML that includes the advanced settings.
      assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<configurablesWrapper>")
            && xml.contains("Type=\"AdvancedSettings\""));
      // Creates a replication group so the VM report has a row to check.
      _fixture.createHbrGroup("hbr-report", 1);
      String csv = export("impexGnr");
      assertTrue(csv, csv.startsWith("\"Recovery plans\",\"Protected site\","));
      assertTrue(csv, csv.contains("\"hbr-report\",\"vSphere Replication\",\"Replication-A <-> Replication-B\""));
      // A FILE_GUID of .. is refused with status 400.
      assertEquals("400", get("/dr/impex/export?FILE_GUID=.."));
   }

   @Test
   public void uploadsAndImportsAnExport() throws Exception {
      // Maps network-13 on site B to network-13 on site A, with site B as local.
      createMappings(false, "Network", false, false, mapping(vc("Network", "network-13", false),
            vc("Network", "network-13", true)));
      String xml = export("impexExport");
      // Removes that mapping after exporting, so only a successful import can bring it back.
      _fixture.data("removeMappings", String.format(MAPPINGS, "InventoryMappingsSpecData", "\"localServer\":false,"
            + "\"mappingsType\":\"Network\",\"mappings\":[" + mapping(vc("Network", "network-13", false), "null")
            + "]"));
      // The upload is a raw POST of the exported XML bytes to the import path.
      HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port() + "/dr/impex/import")
            .openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
         out.write(xml.getBytes(StandardCharsets.UTF_8));
      }
      String fileName;
      try (InputStream in = c.getInputStream()) {
         // The answer's data.value is the name under which the host stored the upload, passed to
         // impexImport.
         fileName = SerializationUtil.getMapper().readTree(in).get("data").get("value").asText();
      }
      JsonNode task = _fixture.data("impexImport", String.format(DATA, "impex.importer.data.ImportData",
            "\"fileName\":\"" + fileName + "\",\"changeDirection\":false"));
      // Imports run as chained tasks. The loop ends when nextTask is missing, which gives Java
      // null, or when it is JSON null; each step must succeed.
      while (task != null && !task.isNull()) {
         JsonNode done = _fixture.waitForManagedTask(task);
         assertEquals(done.toString(), "success", done.get("state").asText());
         task = done.get("result").get("nextTask");
      }
      // The restored row maps Recovery Network B to Recovery Network A.
      assertEquals("Recovery Network A", row(view("networkMappings", false, false), "Recovery Network B")
            .get("secondaryObjectName").asText());
   }

   @Test
   public void importsArrayManagersPairsInBothDirectionsAndDiscoversDevices() throws Exception {
      // The fields are the manager name, the adapter name, the array address and the local flag;
      // the credentials are site A's.
      String manager = "{\"@type\":\"com.vmware.srm.client.sites.impex.importer.data.ImportArrayManagerData\","
            + "\"name\":\"%s\",\"storageAdapterName\":\"%s\",\"rawConnectionSpecs\":[\"<ConnectionSpec><key>c</key>"
            + "<address><key>address</key><value>%s</value></address></ConnectionSpec>\"],\"userName\":\""
            + site(true).user() + "\",\"password\":\"" + site(true).password() + "\",\"local\":%s}";
      String adapter = "Loopback replication adapter";
      JsonNode a = _fixture.data("impexArrayManager", String.format(manager, "Imported-A", adapter, "storage-a.local",
            true));
      JsonNode b = _fixture.data("impexArrayManager", String.format(manager, "Imported-B", adapter, "storage-b.local",
            false));
      // Each task's result is the reference of the new array manager.
      ManagedObjectReference managerA = (ManagedObjectReference) serverTask(a.get("task")).getResult();
      ManagedObjectReference managerB = (ManagedObjectReference) serverTask(b.get("task")).getResult();
      // An unknown adapter name fails with this message.
      assertEquals("No adapter ref for: SRA-X", error("impexArrayManager", String.format(manager, "X", "SRA-X",
            "storage-a.local", true)));
      // The fields are the manager reference, the changeDirection flag and one pair of array keys.
      String pairs = "{\"@type\":\"com.vmware.srm.client.sites.impex.importer.data.ImportArrayPairsData\","
            + "\"amMoRef\":%s,\"changeDirection\":%s,\"pairs\":[{\"@type\":\"com.vmware.srm.client.sites.impex"
            + ".importer.data.ImportArrayPairData\",\"key\":\"%s\",\"pairKey\":\"%s\"}]}";
      JsonNode fromA = _fixture.data("impexArrayPairs", String.format(pairs, HostFixture.moRef(managerA.getType(),
            managerA.getValue(), managerA.getServerGuid()), false, "array-a1", "array-b1")).get("data").get(0);
      // the other direction adds the pair on the paired site, towards this one
      JsonNode fromB = _fixture.data("impexArrayPairs", String.format(pairs, HostFixture.moRef(managerB.getType(),
            managerB.getValue(), managerB.getServerGuid()), true, "array-b2", "array-a2")).get("data").get(0);
      // Both pair tasks must end without an error; the error text is the assertion message.
      TaskInfo pairA = serverTask(fromA.get("operationResult").get("task"));
      assertNull(String.valueOf(pairA.getError()), pairA.getError());
      assertNull(String.valueOf(serverTask(fromB.get("operationResult").get("task")).getError()),
            serverTask(fromB.get("operationResult").get("task")).getError());
      // The result of the first pair task is the reference of the new array pair.
      ManagedObjectReference pair = (ManagedObjectReference) pairA.getResult();
      JsonNode discovered = _fixture.data("impexDiscoverDevices", HostFixture.moRef(pair.getType(), pair.getValue(),
            pair.getServerGuid()));
      assertEquals(TaskInfo.State.success, serverTask(discovered.get("task")).getState());
      // Discovery stores a non-empty device array on the pair in site A's store.
      assertTrue(((Object[]) site(true).store().get(pair, "device")).length > 0);
      // a storage-policy group on the pair's datastore: the report lists its VMs with the pair
      JsonNode policy = _fixture.data("getStoragePolicyList", vc("ServiceInstance", "ServiceInstance", true))
            .get("data").get(0);
      // The policy JSON node is inserted whole into the policies array of the group spec.
      _fixture.data("createSpGroup", "{\"@type\":\"com.vmware.srm.client.groups.wizard.addEditGroup.data.specs."
            + "SpGroupCreateSpec\",\"name\":\"sp-report\",\"siteLocal\":true,\"replicationType\":[\"com.vmware.dr."
            + "client.shared.data.groups.ReplicationType\",\"Sp\"],\"location\":" + HostFixture.moRef("DrFolder",
                  "DrReplicationRootFolder", _fixture.srmGuid(true)) + ",\"policies\":[" + policy + "]}");
      String csv = export("impexGnr");
      // The report row ties the group, its VM and its policy to the array pair from site A.
      assertTrue(csv, csv.contains("\"sp-report\",\"Storage policy\",\"array-a1 <-> array-b1\",\"Replicated-A\",\"\","
            + "\"vm-a4\""));
   }
}

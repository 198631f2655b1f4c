/*
 * Exercises the array-manager, array-pair and storage-device requests of the host end to end. Each
 * test posts hand-built JSON to one named request through the shared HostFixture and asserts
 * fields of the answer. One fixture is built once for the class, and array managers are added
 * before any test runs, so all tests share its state. Some tests add managers or enable pairs and
 * leave them in place. Tests that change objects directly in a site's store put the old values
 * back in finally blocks. Request bodies name their server-side data class in @type, mostly
 * through the DATA template.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.vim.binding.dr.storage.StorageAdapter;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import standin.SrmStorage;
import standin.Store;

/**
 * The array-based replication jobs through the H5 host: array managers on both sites (AM-A, AM-B,
 * made by the add job), their array pairs and devices.
 */
public class AbrJobsTest {

   private static final String DATA = "{\"@type\":\"com.vmware.srm.client.abr.am.data.%s\",%s}";
   /**
    * Static and built once per class, so managers, pairs and store changes made by one test are
    * seen by every later test, in whatever order JUnit runs them.
    */
   private static HostFixture _fixture;

   @BeforeClass
   public static void start() throws Exception {
      _fixture = new HostFixture();
      // The managers must exist before any test, since several of them look up AM-A, AM-B and
      // their pair rows.
      _fixture.addArrayManagers();
   }

   @AfterClass
   public static void stop() throws Exception {
      _fixture.close();
   }

   /**
    * Keeps the order of the answer's data items, which namesTheManagersOfBothSitesLocalFirst
    * depends on.
    */
   private static List<String> names() throws Exception {
      List<String> result = new ArrayList<>();
      _fixture.data("arrayManagersNames", "").get("data").forEach(n -> result.add(n.get("value").asText()));
      return result;
   }

   /** The reference of the manager of the name on this site (true) or the paired one. */
   private static JsonNode manager(boolean local, String name) throws Exception {
      // Scans the pair rows of the chosen site and returns the local manager reference of the
      // first row whose manager has the name. A manager without any pair row is not found, so this
      // only finds managers that reach at least one array.
      for (JsonNode row : _fixture.data("getArrayPairs", HostFixture.bool(local)).get("data")) {
         if (row.get("localArrayManagerName").asText().equals(name)) {
            return row.get("localArrayManagerRef");
         }
      }
      throw new AssertionError("No manager " + name);
   }

   /**
    * The manager node is spliced in through its JSON text; more must be empty or start with a
    * comma, as in the Edit call that appends the new name and connection parameters.
    */
   private static String mutation(JsonNode manager, String type, String more) {
      return String.format(DATA, "ArrayManagerMutationData", "\"arrayManagerRef\":" + manager
            + ",\"mutationType\":\"" + type + "\"" + more);
   }

   @Test
   public void listsTheAdaptersOfEachSiteWithTheirPeers() throws Exception {
      // false asks for the paired site's adapters, so their peer reference must point back at the
      // local site's server guid.
      JsonNode sra = _fixture.data("storageAdapters", HostFixture.bool(false)).get("data").get(0);
      assertEquals("Ok", sra.get("status").asText());
      assertEquals(_fixture.srmGuid(true), sra.get("peerAdapterRef").get("serverGuid").asText());
      assertEquals("LB-1000", sra.get("supportedModels").get(0).get("name").asText());
   }

   @Test
   public void answersTheConnectionPromptsOfAnAdapter() throws Exception {
      JsonNode params = _fixture.data("getStorageAdapterConnectionParams", _fixture.storageAdapter(true)).get("data")
            .get(0).get("connectionParam");
      // The keys come back in this order, which the next line relies on: index 1 is arrayFilter,
      // which must be optional, and index 3 is password, which must be flagged as a password
      // parameter.
      assertEquals("address,arrayFilter,username,password", String.join(",", params.findValuesAsText("key")));
      assertTrue(params.get(1).get("optional").asBoolean() && params.get(3).get("passwordParam").asBoolean());
   }

   @Test
   public void addsAManagerThatReachesTheFilteredArraysOfATrimmedAddress() throws Exception {
      // The address is padded with spaces and the filter is A2; only the A2 to B2 pair may then be
      // listed, which shows the address was trimmed and the filter narrowed the arrays.
      _fixture.addArrayManager(true, "AM-filtered", " storage-a.local ", "A2");
      JsonNode rows = _fixture.data("getArrayManagerPairs", manager(true, "AM-filtered").toString()).get("data");
      assertEquals(1, rows.size());
      assertEquals("Array A2 \u2194 Array B2", rows.get(0).get("arrayPairName").asText());
      assertEquals("AM-B", rows.get(0).get("remoteArrayManagerName").asText());
   }

   @Test
   public void namesTheManagersOfBothSitesLocalFirst() throws Exception {
      List<String> names = names();
      // indexOf gives -1 for a missing name, so this fails both when AM-A is missing and when AM-B
      // comes first; a missing AM-B gives -1 and fails too. The message shows the whole list.
      assertTrue(names.toString(), names.indexOf("AM-A") >= 0 && names.indexOf("AM-A") < names.indexOf("AM-B"));
   }

   @Test
   public void editsAndDeletesAManager() throws Exception {
      // An empty filter lets the site B manager reach every array, so it has pair rows for
      // manager() to find.
      _fixture.addArrayManager(false, "AM-edit", "storage-b.local", "");
      JsonNode manager = manager(false, "AM-edit");
      // The same reference is used after the edit, so the rename must keep the manager's
      // reference; index 1 of the parameter group read next is the arrayFilter, now B1.
      _fixture.data("arrayManagerMutation", mutation(manager, "Edit", ",\"arrayManagerName\":\"AM-edited\","
            + "\"connectionParams\":" + _fixture.connection(false, "storage-b.local", "B1")));
      JsonNode info = _fixture.data("arrayManagerInfo", manager.toString());
      assertEquals("AM-edited", info.get("name").asText());
      assertEquals("B1", info.get("connectionParamGroups").get(0).get("connectionParam").get(1).get("value").asText());

      // After deletion the edited name must be gone from the combined list of both sites.
      _fixture.data("arrayManagerMutation", mutation(manager, "Delete", ""));
      assertFalse(names().contains("AM-edited"));
   }

   @Test
   public void startsTheArrayDiscoveryOfAManager() throws Exception {
      JsonNode manager = _fixture.arrayPairRow(true, "array-a1").get("localArrayManagerRef");
      // Discovery answers a task whose entity is the manager reference passed in.
      JsonNode result = _fixture.data("arrayManagerMutation", mutation(manager, "DiscoverArrayPairs", ""));
      assertEquals(manager, result.get("entity"));
      assertEquals("Task", result.get("task").get("type").asText());
   }

   @Test
   public void enablesAnArrayPairAndDiscoversItsDevices() throws Exception {
      JsonNode row = _fixture.enabledArrayPair("array-a1", "array-b1");
      assertTrue(row.get("enabled").asBoolean());
      JsonNode devices = _fixture.data("getStorageDevices", row.get("replicatedArrayPairMoRef").toString());
      JsonNode first = devices.get("storageDevicesData").get(0);
      // The four fields are joined with spaces so one assertion reports all of them when it fails.
      assertEquals("lun-a-1 lun-b-101 ds-a-1 Outgoing", first.get("deviceName").asText() + " "
            + first.get("peerDeviceName").asText() + " " + first.get("datastores").get(0).asText() + " "
            + first.get("state").asText());
      // the replicas of the paired site's datastores are named from its side
      assertEquals("ds-b-1", devices.get("storageDevicesData").get(1).get("datastores").get(0).asText());
   }

   @Test
   public void marksThePairsWithDatastoresForTheGroupWizard() throws Exception {
      String pair = _fixture.enabledArrayPair("array-a1", "array-b1").get("replicatedArrayPairMoRef").toString();
      for (JsonNode row : _fixture.data("groupArrayPairs", HostFixture.bool(true)).get("data")) {
         // Each row must flag replicated datastores exactly when it is the enabled pair;
         // references are compared by their JSON text.
         assertEquals(row.toString(), pair.equals(row.get("replicatedArrayPairMoRef").toString()),
               row.get("hasReplicatedDatastores").asBoolean());
      }
   }

   @Test
   public void rediscoversTheDevicesOfAPair() throws Exception {
      JsonNode pair = _fixture.enabledArrayPair("array-a1", "array-b1").get("replicatedArrayPairMoRef");
      JsonNode result = _fixture.data("discoverDevices", pair.toString());
      assertEquals(pair, result.get("entity"));
      // Rediscovery answers a task on the pair, and the pair then lists four devices.
      assertEquals(4, _fixture.data("getStorageDevices", pair.toString()).get("storageDevicesData").size());
   }

   @Test
   public void namesOnePairAndListsItFromThePairedSiteToo() throws Exception {
      JsonNode pair = _fixture.enabledArrayPair("array-a1", "array-b1").get("replicatedArrayPairMoRef");
      JsonNode info = _fixture.data("getArrayPairInfo", pair.toString());
      // The pair name joins both array names with a double arrow; the paired site's row for
      // array-b1 must be enabled as well.
      assertEquals("Array A1 \u2194 Array B1 AM-A AM-B", info.get("arrayPairName").asText() + " "
            + info.get("localArrayManagerName").asText() + " " + info.get("remoteArrayManagerName").asText());
      assertTrue(_fixture.arrayPairRow(false, "array-b1").get("enabled").asBoolean());
   }

   @Test
   public void removesAnArrayPairOnBothSites() throws Exception {
      // The A2 to B2 pair is used so that removing it leaves the A1 to B1 pair the other tests
      // enable.
      JsonNode row = _fixture.enabledArrayPair("array-a2", "array-b2");
      _fixture.data("removeArrayPair", String.format(DATA, "RemoveArrayPairData", "\"arrayManagerRef\":"
            + row.get("localArrayManagerRef") + ",\"replicatedArrayPairMoRef\":" + row.get("replicatedArrayPairMoRef")));
      assertFalse(_fixture.arrayPairRow(true, "array-a2").get("enabled").asBoolean());
      assertFalse(_fixture.arrayPairRow(false, "array-b2").get("enabled").asBoolean());
   }

   @Test
   public void extendsThePairsWithAdaptersAndAddresses() throws Exception {
      JsonNode row = _fixture.data("arrayPairsExtended", "").get("data").get(0);
      // Joined with spaces so that one assertion shows the adapter versions, both addresses and
      // the ping status of the first row.
      assertEquals("2.1.0 2.1.0 storage-a.local storage-b.local Success", row.get("localAdapterVersion").asText()
            + " " + row.get("remoteAdapterVersion").asText() + " " + row.get("localConnectionSpecAddress").asText()
            + " " + row.get("remoteConnectionSpecAddress").asText() + " " + row.get("remotePingStatus").asText());
   }

   @Test
   public void extendsThePairsOfAManagerWithoutDiscoveryStatus() throws Exception {
      Store storeA = _fixture.servers.siteA().store();
      // Store.ref maps a reference built from type and value, with no server guid, onto the
      // store's own reference for that object.
      ManagedObjectReference manager = storeA.ref(new ManagedObjectReference(SrmStorage.ARRAY_MANAGER,
            _fixture.arrayPairRow(true, "array-a1").get("localArrayManagerRef").get("value").asText(), null));
      // The old status is saved so that the finally block can restore it for later tests.
      Object status = storeA.get(manager, "arrayDiscoveryStatus");
      try {
         storeA.set(manager, "arrayDiscoveryStatus", null);
         JsonNode rows = _fixture.data("arrayPairsExtended", "").get("data");
         // Without a discovery status, the local ping status must come out as JSON null instead of
         // failing the request.
         assertTrue(rows.toString(), rows.size() > 0 && rows.get(0).get("localPingStatus").isNull());
      } finally {
         storeA.set(manager, "arrayDiscoveryStatus", status);
      }
   }

   @Test
   public void offersRemovalOfManagersWithoutEnabledPairs() throws Exception {
      JsonNode row = _fixture.arrayPairRow(true, "array-a1");
      // The trailing %s is filled with true or false for the pair's enabled flag.
      String request = "{\"@type\":\"com.vmware.srm.client.infrastructure.actions.data.ActionsRequestData\","
            + "\"actionIds\":[\"removeArrayManagers\",\"discoverArrayPairs\"],\"context\":"
            + HostFixture.moRef("DrServiceInstance", "DrServiceInstance", _fixture.srmGuid(true))
            + ",\"additionalData\":{\"localArrayManagerRef\":" + row.get("localArrayManagerRef")
            + ",\"remoteArrayManagerRef\":" + row.get("remoteArrayManagerRef") + ",\"enabled\":%s}}";
      JsonNode enabled = _fixture.data("arrayManagerActions", String.format(request, true)).get("data");
      // With an enabled pair, removeArrayManagers is unavailable while discoverArrayPairs stays
      // available; with a disabled pair, removal becomes available.
      assertFalse(enabled.get(0).get("available").asBoolean());
      assertTrue(enabled.get(1).get("available").asBoolean());
      assertTrue(_fixture.data("arrayManagerActions", String.format(request, false)).get("data").get(0)
            .get("available").asBoolean());
   }

   @Test
   public void answersWhetherTheManagersMayBeRemovedWithTheirPairs() throws Exception {
      JsonNode row = _fixture.arrayPairRow(true, "array-a1");
      JsonNode answer = _fixture.data("arrayManagersRemovePrivileges", String.format(DATA, "ArrayManagerPair",
            "\"localArrayManagerRef\":" + row.get("localArrayManagerRef") + ",\"remoteArrayManagerRef\":"
                  + row.get("remoteArrayManagerRef")));
      // Both the connection to the paired site and the local privilege must be reported, and the
      // pairs listed must include array-a1.
      assertTrue(answer.get("hasRemoteConnection").asBoolean() && answer.get("hasLocalPrivilege").asBoolean());
      assertTrue(answer.get("arrayPairs").findValuesAsText("localArrayPairKey").contains("array-a1"));
   }

   @Test
   public void reportsManagersWithoutEnabledPairs() throws Exception {
      _fixture.enabledArrayPair("array-a1", "array-b1");
      JsonNode issues = _fixture.data("getStorageManagerSraIssues", HostFixture.bool(true)).get("data");
      // The assertion only needs one issue with this description among all the issues reported for
      // the local site.
      assertTrue(issues.toString(), issues.findValuesAsText("description").contains("The array pair is not enabled."));
   }

   @Test
   public void rescanFindsTheVersionOfThePeerAdapter() throws Exception {
      Store storeB = _fixture.servers.siteB().store();
      ManagedObjectReference sraB = storeB.ref(new ManagedObjectReference(SrmStorage.ADAPTER, "storage-adapter-1", null));
      // The Info object held by the store is changed in place, so no set call is needed for the
      // new version to be seen.
      StorageAdapter.Info info = (StorageAdapter.Info) storeB.get(sraB, "info");
      String version = info.version;
      try {
         info.version = "3.0.0";
         // A rescan is needed before the status and issues reflect the changed peer version.
         assertEquals("Task", _fixture.data("rescanSra", HostFixture.bool(true)).get("task").get("type").asText());
         assertEquals("VersionMismatch", _fixture.data("storageAdapters", HostFixture.bool(true)).get("data").get(0)
               .get("status").asText());
         assertTrue(_fixture.data("getStorageManagerSraIssues", HostFixture.bool(true)).get("data")
               .findValuesAsText("description").contains("The storage replication adapter has another version on the paired site."));
      } finally {
         // Restoring the version alone is not enough: the second rescan brings the status back to
         // Ok for later tests.
         info.version = version;
         _fixture.data("rescanSra", HostFixture.bool(true));
      }
   }

   @Test
   public void refusesTheSettingsOfAnObjectWithoutAdapter() throws Exception {
      // post is used because the answer carries an error; an adapter reference is passed where a
      // manager reference is expected.
      JsonNode answer = _fixture.post("arrayManagerInfo", _fixture.storageAdapter(true));
      assertEquals("The storage replication adapter of the array manager is not found.",
            answer.get("error").get("message").asText());
   }
}

/*
 * Drives the protection-group requests of the host end to end: creating HBR, vVol, storage-policy
 * and array-based groups, configuring and removing VM protection, reading status, summaries, trees
 * and actions, and editing or deleting groups. One fixture and one configured group, hbr-read, are
 * made once for the class; the reading tests use that group, while others create their own groups,
 * which deleteGroups removes from the root folder after each test. The helpers build moRef and
 * filter JSON strings, unwrap list answers, and pick actions by id. Some tests change objects
 * directly in a site's store and put the old values back in finally blocks.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.binding.dr.replication.ProtectedVm;
import com.vmware.vim.binding.dr.replication.VmProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import standin.World;

/** The protection group jobs of 002_groups through the H5 host against stand-in sites A and B. */
public class GroupJobsTest {

   private static final String SPECS = "com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.";
   /**
    * Shared by all tests and closed once in stop, so groups and store changes persist between
    * tests unless they are removed.
    */
   private static HostFixture _fixture;
   /** An HBR group of site A protecting the site's first VM, for the reading jobs. */
   private static String _group;

   @BeforeClass
   public static void start() throws Exception {
      _fixture = new HostFixture();
      // group() asserts the creation succeeded; configure then places the VM's placeholder, so the
      // reading tests see a fully protected VM.
      _group = group(_fixture.createHbrGroup("hbr-read", 1));
      _fixture.configure(_group);
   }

   @AfterClass
   public static void stop() throws Exception {
      _fixture.close();
   }

   /** Deletes the groups a test made in the root folder: a VM that one group protects is refused by another. */
   @After
   public void deleteGroups() throws Exception {
      // Only direct children of site A's root folder whose type ends with ProtectionGroup are
      // deleted, so folders and hbr-read stay. Groups made in other folders are not reached here.
      for (JsonNode child : list("groupsFolderChildren", filter(root()))) {
         if (child.get("moRef").get("type").asText().endsWith("ProtectionGroup")
               && !"hbr-read".equals(child.get("name").asText())) {
            _fixture.post("deleteGroup", ref(child.get("moRef")));
         }
      }
   }

   /**
    * true selects site A and false site B.
    */
   private static String srm(boolean siteA) {
      return _fixture.srmGuid(siteA);
   }

   /**
    * The root folder moRef of site A.
    */
   private static String root() {
      return HostFixture.moRef("DrReplicationRootFolder", "DrReplicationRootFolder", srm(true));
   }

   /**
    * Enums travel as a two-element array of class name and constant, so type("Hbr") gives
    * ["...ReplicationType","Hbr"].
    */
   private static String type(String replicationType) {
      return "[\"com.vmware.dr.client.shared.data.groups.ReplicationType\",\"" + replicationType + "\"]";
   }

   private static String filter(String moRef) {
      return "{\"@type\":\"com.vmware.dr.client.shared.data.InventoryFilterData\",\"moRef\":" + moRef + "}";
   }

   /** The items of an answered DrDataList. */
   private static JsonNode list(String request, String body) throws Exception {
      return _fixture.data(request, body).get("data");
   }

   /**
    * Asserts the creation state is success, with the whole info as the failure message, then turns
    * its result into a moRef string.
    */
   private static String group(JsonNode createInfo) {
      assertEquals(createInfo.toString(), "success", createInfo.get("state").asText());
      return ref(createInfo.get("result"));
   }

   /**
    * Rebuilds a moRef string from the type, value and serverGuid of an answered moRef, so it can
    * be spliced into later request bodies.
    */
   private static String ref(JsonNode moRef) {
      return HostFixture.moRef(moRef.get("type").asText(), moRef.get("value").asText(),
            moRef.get("serverGuid").asText());
   }

   /** The group's first VM (the protected VM, once protected). */
   private static String protectedVm(String group) throws Exception {
      return ref(_fixture.vms(group).get(0).get("vm"));
   }

   private static String vmStatus(String group) throws Exception {
      // The status text of the group's first VM, such as missingMapping before its placeholder is
      // placed and ok afterwards.
      return _fixture.vms(group).get(0).get("statusProvider").get("status").asText();
   }

   /** The protection settings of the group's first VM, with its placeholder's place in site B chosen. */
   private static ObjectNode placeholderSettings(String group) throws Exception {
      return _fixture.placeholderSettings(group, protectedVm(group));
   }

   /** The availability of the action in the answer of an actions provider. */
   private static JsonNode action(JsonNode actions, String id) {
      // A linear search by actionId; the error lists every action, so a missing id shows what was
      // answered.
      for (JsonNode action : actions) {
         if (id.equals(action.get("actionId").asText())) {
            return action;
         }
      }
      throw new AssertionError(id + " not in " + actions);
   }

   private static JsonNode json(String text) throws Exception {
      // Parsed with the host's own mapper, so typed values such as the enum arrays read the same
      // way the host writes them.
      return SerializationUtil.getMapper().readTree(text);
   }

   private static JsonNode waitFor(JsonNode operationResult) throws Exception {
      // Takes the task field of an operation's answer and waits for it to finish, answering the
      // finished task.
      return _fixture.waitForManagedTask(operationResult.get("task"));
   }

   @Test
   public void configuresTheProtectionOfOneVm() throws Exception {
      String group = group(_fixture.createHbrGroup("hbr-configure", 2));
      // A fresh group's VM lacks a place for its placeholder until its settings are validated and
      // applied.
      assertEquals("missingMapping", vmStatus(group));
      ObjectNode settings = placeholderSettings(group);
      assertTrue(_fixture.data("vmProtectionValidation", settings.toString()).get("result").asBoolean());
      _fixture.data("vmProtectionMutation", settings.toString());
      assertEquals("ok", vmStatus(group));
      // the protected VM's settings propose its placeholder's folder as its datacenter
      settings = placeholderSettings(group);
      assertEquals("Datacenter", settings.get("folder").get("target").get("type").asText());
      assertTrue(_fixture.data("vmProtectionValidation", settings.toString()).get("result").asBoolean());
      _fixture.data("vmProtectionMutation", settings.toString()); // reconfigures its recovery settings: network
      assertEquals("Recovery Network B", _fixture.vms(group).get(0).get("networkNames").asText());
   }

   @Test
   public void refusesTheInputsTheHandlersCheck() throws Exception {
      ObjectNode settings = placeholderSettings(_group);
      // InitialProtection is refused for a VM that is already protected; post is used throughout
      // so that the error answers can be read.
      settings.set("mode", json("[\"com.vmware.srm.client.groups.vms.actions.data.VmConfigureProtectionMode\","
            + "\"InitialProtection\"]"));
      assertTrue(_fixture.post("vmProtectionMutation", settings.toString()).toString().contains("InvalidArgument"));
      // The root folder is not a type the folder request accepts, and the edit spec has no
      // groupRef.
      assertTrue(_fixture.post("folderRelatedGroups", root()).toString().contains("Unexpected MoRef type"));
      assertTrue(_fixture.post("editHbrGroup", "{\"@type\":\"" + SPECS + "HbrGroupReconfigureSpec\",\"name\":\"x\","
            + "\"siteLocal\":true}").toString().contains("Group Ref is null"));
   }

   @Test
   public void servesAGroupThroughItsPeerAtTheRecoverySite() throws Exception {
      // Configures the new group so that its peer exists at site B.
      _fixture.configure(group(_fixture.createHbrGroup("hbr-peer", 2)));
      String peer = null;
      for (JsonNode child : list("groupsFolderChildren", filter(HostFixture.moRef("DrReplicationRootFolder",
            "DrReplicationRootFolder", srm(false))))) {
         // Keeps the last matching child; if no child is named hbr-peer, peer stays null.
         peer = "hbr-peer".equals(child.get("name").asText()) ? ref(child.get("moRef")) : peer;
      }
      assertEquals("OK", _fixture.data("groupStatus", peer).get("status").asText());
      // The serverGuid query parameter sends the removal to site B, where the peer group lives.
      _fixture.data("protectedVmRemoveProtection?serverGuid=" + srm(false), "{\"@type\":\"com.vmware.srm.client."
            + "groups.vms.actions.data.ProtectedVmRemoveProtectionActionData\",\"groupMoRef\":" + peer
            + ",\"vmMoRefs\":[" + protectedVm(peer) + "]}");
      assertTrue(_fixture.vms(peer).get(0).get("@type").asText().endsWith("UnprotectedVmProtectionInfo"));
      // Deleting the peer must also take the group off site A's root folder list.
      _fixture.data("deleteGroup", peer);
      assertFalse(list("groupsFolderChildren", filter(root())).toString().contains("hbr-peer"));
   }

   @Test
   public void listsThePeerGroupsVmsWithoutPlaceholdersWhileTheProtectedSiteIsDown() throws Exception {
      _fixture.configure(group(_fixture.createHbrGroup("hbr-down", 2)));
      standin.Store storeB = _fixture.servers.siteB().store();
      String peerGroup = null;
      for (JsonNode child : list("groupsFolderChildren", filter(HostFixture.moRef("DrReplicationRootFolder",
            "DrReplicationRootFolder", srm(false))))) {
         peerGroup = "hbr-down".equals(child.get("name").asText()) ? ref(child.get("moRef")) : peerGroup;
      }
      // Maps the peer's type and value onto site B's own reference, so that parent fields can be
      // compared with it.
      ManagedObjectReference peer = storeB.ref(new ManagedObjectReference(json(peerGroup).get("type").asText(),
            json(peerGroup).get("value").asText(), null));
      ManagedObjectReference remoteSite = storeB.refs().stream()
            .filter(ref -> "DrSiteRemoteSite".equals(ref.getType())).findFirst().get();
      // Every object whose parent is the peer group gets empty placeholder info and recovery
      // details; these are not restored afterwards.
      storeB.refs().stream().filter(ref -> peer.equals(storeB.get(ref, "parent"))).forEach(pvm -> {
         storeB.set(pvm, "placeholderVmInfo", new ProtectedVm.PlaceholderVmInfo());
         storeB.set(pvm, "recoveryLocationDetails", new ProtectedVm.RecoveryLocationDetails());
      });
      try {
         // With the remote site marked disconnected, the VM must still be listed, as a protected
         // VM; the connection is restored in finally.
         storeB.set(remoteSite, "connected", false);
         JsonNode vms = _fixture.vms(peerGroup);
         assertEquals(vms.toString(), 1, vms.size());
         assertTrue(vms.get(0).get("@type").asText().endsWith("ProtectedVmProtectionInfo"));
      } finally {
         storeB.set(remoteSite, "connected", true);
      }
   }

   @Test
   public void restoresTheDeletedPlaceholders() throws Exception {
      String group = group(_fixture.createHbrGroup("hbr-restore", 2));
      _fixture.configure(group);
      standin.Store storeB = _fixture.servers.siteB().store();
      // Removes every object in site B's store named vm-a2, after which the status must report the
      // placeholder deleted and the proposed mode must be RepairPlaceholder, the constant at index
      // 1 of the enum array.
      storeB.refs().stream().filter(ref -> "vm-a2".equals(storeB.get(ref, "name"))).forEach(storeB::remove);
      assertEquals("placeholderVmDeleted", vmStatus(group));
      assertEquals("RepairPlaceholder", placeholderSettings(group).get("mode").get(1).asText());
      JsonNode restore = _fixture.waitForManagedTask(_fixture.data("restoreAllPlaceholderVms", group));
      assertEquals(restore.toString(), "success", restore.get("state").asText());
      assertEquals("ok", vmStatus(group));
   }

   @Test
   public void removesTheProtectionOfVmsAndProtectsThemAgain() throws Exception {
      String group = group(_fixture.createHbrGroup("hbr-unprotect", 2));
      // The %s takes the comma-separated VM moRefs to unprotect.
      String removal = "{\"@type\":\"com.vmware.srm.client.groups.vms.actions.data.ProtectedVmRemoveProtectionActionData"
            + "\",\"groupMoRef\":" + group + ",\"vmMoRefs\":[%s]}";
      _fixture.data("protectedVmRemoveProtection", String.format(removal, protectedVm(group)));
      assertTrue(_fixture.vms(group).get(0).get("@type").asText().endsWith("UnprotectedVmProtectionInfo"));
      // A group mutation protects the unprotected VM again, but without a placement for its
      // placeholder, hence missingMapping.
      _fixture.data("protectionGroupMutation", group);
      assertEquals("missingMapping", vmStatus(group)); // protected, without a place for its placeholder
      // The VM is unprotected once more so that configure can run the initial protection.
      _fixture.data("protectedVmRemoveProtection", String.format(removal, protectedVm(group)));
      _fixture.configure(group); // the initial protection of the VM, its placeholder placed
      assertEquals("ok", vmStatus(group));
   }

   @Test
   public void editsAnHbrGroupAndRemovesItsVms() throws Exception {
      String group = group(_fixture.createHbrGroup("hbr-edit"));
      // The edit renames the group and adds a VM without protecting it; the VM must then be in the
      // group's HBR VM list until it is removed.
      JsonNode edit = waitFor(_fixture.data("editHbrGroup", "{\"@type\":\"" + SPECS + "HbrGroupReconfigureSpec\","
            + "\"name\":\"hbr-edited\",\"siteLocal\":true,\"replicationType\":" + type("Hbr") + ",\"groupRef\":"
            + group + ",\"protectVms\":false,\"vmsToAddOnReconfigure\":[" + _fixture.vm(2)
            + "],\"vmsToRemoveOnReconfigure\":[]}"));
      assertEquals(edit.toString(), "success", edit.get("state").asText());
      assertEquals("hbr-edited", _fixture.data("groupName", group).get("value").asText());
      assertTrue(list("hbrProtectedVms", group).toString().contains("vm-18"));
      _fixture.data("protectionGroupRemoveVm", "{\"@type\":\"com.vmware.srm.client.groups.vms.actions.data."
            + "ProtectionGroupRemoveVmActionData\",\"groupMoRef\":" + group + ",\"vmMoRefs\":[" + _fixture.vm(2)
            + "]}");
      assertFalse(list("hbrProtectedVms", group).toString().contains("vm-18"));
   }

   @Test
   public void deletesAGroup() throws Exception {
      String group = group(_fixture.createHbrGroup("hbr-delete", 2));
      _fixture.data("deleteGroup", group);
      assertFalse(list("groupsFolderChildren", filter(root())).toString().contains("hbr-delete"));
   }

   @Test
   public void tellsWhichGroupAndVmActionsAreAvailable() throws Exception {
      JsonNode actions = list("protectionGroupActions", "{\"@type\":\"com.vmware.srm.client.infrastructure.actions."
            + "data.ActionsRequestData\",\"actionIds\":[\"editProtectionGroup\",\"deleteProtectionGroup\","
            + "\"restoreAllPlaceholderVms\"],\"context\":" + _group + "}");
      assertTrue(actions.toString(), action(actions, "editProtectionGroup").get("available").asBoolean());
      // A non-null task means this availability is worked out through a task instead of in the
      // answer.
      assertFalse(actions.toString(), action(actions, "restoreAllPlaceholderVms").get("task").isNull());
      JsonNode vmActions = list("protectionGroupVmActions", "{\"@type\":\"com.vmware.srm.client.infrastructure."
            + "actions.data.ActionsRequestData\",\"actionIds\":[\"removeProtection\"],\"context\":" + _group
            + ",\"secondaryContext\":[" + protectedVm(_group) + "]}");
      // The VM action's availability is only known once its task has finished, so it is read from
      // the task's result.
      JsonNode removal = _fixture.waitForManagedTask(vmActions.get(0).get("task")).get("result");
      assertTrue(removal.toString(), removal.get("available").asBoolean());
   }

   /** Site A's vVol replication groups as the group wizard lists them (for the group, or a new one). */
   private static JsonNode vvolReplicationGroups(String group) throws Exception {
      // Fails early when the vVol request reports no support; the first domain's id is used, and
      // groupMoRef is sent only when a group is given.
      assertTrue(_fixture.data("vvolSupported", "").get("value").asBoolean());
      JsonNode domain = list("vvolDomainInfo", _fixture.serviceInstance(true)).get(0).get("domainId");
      return _fixture.data("vvolReplicationGroups", "{\"@type\":\"com.vmware.srm.client.groups.wizard.addEditGroup."
            + "data.vvol.VvolReplicationGroupsRequestData\",\"selectedSite\":" + _fixture.serviceInstance(true)
            + ",\"domainId\":" + domain + (group == null ? "" : ",\"groupMoRef\":" + group) + "}").get("replicationGroups");
   }

   @Test
   public void createsAndEditsAVvolGroupOfTheReplicationGroupsOfADomain() throws Exception {
      JsonNode groups = vvolReplicationGroups(null);
      assertTrue(groups.toString(), groups.toString().contains("vm-a3"));
      // The three %s are the spec class suffix, extra fields that end with a comma, and the
      // replication group data.
      String vvolSpec = "{\"@type\":\"" + SPECS + "Vvol%s\",\"name\":\"vvol-1\",\"siteLocal\":true,"
            + "\"replicationType\":" + type("Vvol") + ",\"location\":" + root() + ",%s\"replicationGroupData\":%s}";
      // Creates the group from every replication group the wizard listed, waiting for its task
      // before reading the result.
      String group = group(waitFor(_fixture.data("createVvolGroup", String.format(vvolSpec, "GroupCreateSpec", "",
            groups))));
      JsonNode replicationGroups = list("replicationGroups", group);
      assertEquals(replicationGroups.toString(), 1, replicationGroups.get(0).get("protectedVmsCount").asInt());
      assertTrue(vvolReplicationGroups(group).get(0).get("inProtection").asBoolean());
      // The edit unprotects vm-19 of site A's vCenter and sends an empty replication group list,
      // after which the group has none left and the wizard lists the group as unprotected.
      waitFor(_fixture.data("editVvolGroup", String.format(vvolSpec, "GroupReconfigureSpec", "\"groupRef\":" + group
            + ",\"vmsToUnprotect\":[" + HostFixture.moRef("VirtualMachine", "vm-19", _fixture.servers.siteA()
                  .guid(World.VC)) + "],", "[]")));
      assertEquals(0, list("replicationGroups", group).size());
      assertTrue(vvolReplicationGroups(null).get(0).get("unprotected").asBoolean());
   }

   /** The group of the list of the root folder's children that has the name. */
   private static String child(String name) throws Exception {
      // Looks up by name because the create request's answer is not used to find the group.
      for (JsonNode child : list("groupsFolderChildren", filter(root()))) {
         if (name.equals(child.get("name").asText())) {
            return ref(child.get("moRef"));
         }
      }
      throw new AssertionError(name);
   }

   /** Creates a storage-policy group of site A's replicated policy; answers the group. */
   private static String createSpGroup(String name) throws Exception {
      // The first policy of site A's vCenter must be the replicated one; it is sent back whole in
      // the policies list.
      JsonNode policy = list("getStoragePolicyList", HostFixture.moRef("ServiceInstance", "ServiceInstance",
            _fixture.servers.siteA().guid(World.VC))).get(0);
      assertEquals("Replicated-A", policy.get("name").asText());
      _fixture.data("createSpGroup", "{\"@type\":\"" + SPECS + "SpGroupCreateSpec\",\"name\":\"" + name
            + "\",\"siteLocal\":true,\"replicationType\":" + type("Sp") + ",\"location\":" + root()
            + ",\"policies\":[" + policy + "]}");
      return child(name);
   }

   @Test
   public void createsAStoragePolicyGroupWithItsConsistencyGroupsVmsAndPolicies() throws Exception {
      String group = createSpGroup("sp-1");
      // Once assigned to a group, the policy must no longer be offered as unassigned.
      assertFalse(list("unassignedStorageProfiles", HostFixture.bool(true)).toString().contains("Replicated-A"));
      assertEquals("CG-ds-a-1", list("consistencyGroups", group).get(0).get("name").asText());
      assertEquals("Replicated-A", list("sppgStorageProfiles", group).get(0).get("name").asText());
      JsonNode vms = list("spGroupRelatedVms", group);
      assertEquals(vms.toString(), "vm-a4", vms.get(0).get("name").asText());
      // The VMs list the policy VM first and then a VM found only through the shared datastore.
      assertEquals("vm-a2", vms.get(1).get("name").asText()); // shares the datastore, without the policy
      // The new group reports NotConfigured, its VMs not yet set up.
      assertEquals("NotConfigured", _fixture.data("groupStatus", group).get("status").asText());
   }

   @Test
   public void switchesTheRecoveryOfStoragePolicyGroupVmsAndConsistencyGroups() throws Exception {
      String group = createSpGroup("sp-switch");
      // The %s are the action data path below the groups package and the skipId; enableRecovery is
      // false, so each call turns recovery off.
      String action = "{\"@type\":\"com.vmware.srm.client.groups.%s\",\"groupMoRef\":" + group
            + ",\"skipId\":\"%s\",\"enableRecovery\":false}";
      String vmKey = list("spGroupRelatedVms", group).get(0).get("protectedVmId").asText();
      _fixture.data("sppgVmRecoveryAvailability", String.format(action, "sppgvms.actions.data."
            + "SppgVmRecoveryActionData", vmKey));
      assertFalse(list("spGroupRelatedVms", group).get(0).get("vmEnabledForRecovery").asBoolean());
      String cg = list("consistencyGroups", group).get(0).get("idMoRef").get("value").asText();
      _fixture.data("sppgCgRecoveryAvailability", String.format(action, "cgs.actions.data.SppgCgRecoveryActionData",
            cg));
      assertFalse(list("consistencyGroups", group).get(0).get("cgEnabledForRecovery").asBoolean());
      // An unknown consistency group id must come back as an error.
      assertTrue(_fixture.post("sppgCgRecoveryAvailability", String.format(action, "cgs.actions.data."
            + "SppgCgRecoveryActionData", "no-such-cg")).has("error"));
   }

   @Test
   public void createsAnArrayBasedGroupAndChangesItsDatastoreGroups() throws Exception {
      // A pair must be enabled before its datastores are offered; it is passed on as its moRef
      // JSON.
      String pair = _fixture.enabledArrayPair("array-a1", "array-b1").get("replicatedArrayPairMoRef").toString();
      JsonNode pairs = list("groupArrayPairs", HostFixture.bool(true));
      assertTrue(pairs.toString(), pairs.toString().contains("\"hasReplicatedDatastores\":true"));
      JsonNode datastoreGroups = list("getGroupUnassignedDatastoreGroups", pair);
      assertEquals(datastoreGroups.toString(), 2, datastoreGroups.size());
      JsonNode first = datastoreGroups.get(0).get("datastores");
      // The group is created with only the first of the two unassigned datastore groups, so the
      // other remains for the reconfigure with Add.
      String group = group(waitFor(_fixture.data("createAbrGroup", "{\"@type\":\"" + SPECS + "AbrGroupCreateSpec\","
            + "\"name\":\"abr-1\",\"siteLocal\":true,\"replicationType\":" + type("Abr") + ",\"location\":" + root()
            + ",\"arrayPair\":" + pair + ",\"datastores\":" + first + "}")));
      assertEquals("1", _fixture.data("groupDatastoresCount", group).get("value").asText());
      assertEquals(1, list("assignedDatastoreGroups", group).size());
      assertTrue(list("groupStorageDevices", group).toString().contains("lun-a-"));
      JsonNode more = list("addUnassignedDatastoreGroups", group);
      assertEquals(more.toString(), 1, more.size());
      waitFor(_fixture.data("reconfigureDatastoreGroups", "{\"@type\":\"com.vmware.srm.client.groups.datastores.data."
            + "ReconfigureDatastoresSpec\",\"groupRef\":" + group + ",\"datastoreGroups\":" + more
            + ",\"reconfigureType\":\"Add\"}"));
      assertEquals(2, list("datastoreGroups", group).size());
      // The action request names the added datastore group as its secondary context, and removing
      // it must be available.
      JsonNode actions = list("datastoreGroupActions", "{\"@type\":\"com.vmware.srm.client.infrastructure.actions."
            + "data.ActionsRequestData\",\"actionIds\":[\"addDatastoreGroup\",\"removeDatastoreGroup\"],\"context\":"
            + group + ",\"secondaryContext\":[" + ref(more.get(0).get("id")) + "]}");
      assertTrue(actions.toString(), action(actions, "removeDatastoreGroup").get("available").asBoolean());
   }

   @Test
   public void createsAGroupInANewPlanAndAddsAnotherToThatPlan() throws Exception {
      // The %s are the group name and the plan fields: planToCreate with a site, or addToPlan with
      // an existing plan.
      String spec = "{\"@type\":\"" + SPECS + "HbrGroupCreateSpec\",\"name\":\"%s\",\"siteLocal\":true,"
            + "\"replicationType\":" + type("Hbr") + ",\"location\":" + root() + ",\"vmsToAdd\":[],%s}";
      group(waitFor(_fixture.data("createHbrGroup", String.format(spec, "hbr-planned", "\"planToCreate\":\"plan-1\","
            + "\"srmSiteToCreatePlan\":" + _fixture.serviceInstance(true)))));
      // The plan is looked up by name on site A so that its moRef can be sent with the second
      // group.
      JsonNode plan = _fixture.plan("plan-1", true);
      assertTrue(list("getRelatedGroupsForPlan", plan.toString()).toString().contains("hbr-planned"));
      group(waitFor(_fixture.data("createHbrGroup", String.format(spec, "hbr-added", "\"addToPlan\":" + plan))));
      assertTrue(list("getRelatedGroupsForPlan", plan.toString()).toString().contains("hbr-added"));
   }

   @Test
   public void createsAnHbrGroupThatProtectsItsVms() throws Exception {
      String group = group(_fixture.createHbrGroup("hbr-create", 2));
      JsonNode children = list("groupsFolderChildren", filter(root()));
      assertTrue(children.toString(), children.toString().contains("\"name\":\"hbr-create\""));
      // The related VMs answer is read from its finished task's result.
      JsonNode vms = _fixture.waitForManagedTask(_fixture.data("vmGroupRelatedVms", group)).get("result");
      assertTrue(vms.toString(), vms.toString().contains("vm-a2"));
   }

   @Test
   public void showsTheGroupInventoryTreeAndCount() throws Exception {
      JsonNode roots = list("listGroupRoots", "");
      // Two roots are listed, the first of them site A's replication root folder.
      assertEquals(roots.toString(), 2, roots.size());
      assertEquals("DrReplicationRootFolder", roots.get(0).get("moRef").get("type").asText());
      assertTrue(_fixture.data("fullGroupTree", filter(root())).toString().contains("hbr-read"));
      assertTrue(_fixture.data("groupTreePath", filter(_group)).toString().contains("DrReplicationRootFolder"));
      // A lower bound, since the count also includes groups left by other tests.
      assertTrue(_fixture.data("totalGroups", "").get("count").asInt() >= 2);
   }

   @Test
   public void tellsTheStatusAndReplicationTypeOfAGroup() throws Exception {
      assertEquals("OK", _fixture.data("groupStatus", _group).get("status").asText());
      assertTrue(_fixture.data("groupReplicationType", _group).toString().contains("Hbr"));
   }

   @Test
   public void tellsTheStatusAndSummaryOfAGroupWhoseVmHasNoPlaceholderInfo() throws Exception {
      String group = group(_fixture.createHbrGroup("hbr-no-placeholder", 2));
      _fixture.configure(group);
      standin.Store storeA = _fixture.servers.siteA().store();
      String id = json(group).get("value").asText();
      // Nulls the placeholder info of every protected VM whose parent is this group; the status
      // and summary must still answer normally.
      storeA.refs().stream().filter(ref -> "DrReplicationProtectedVm".equals(ref.getType())
            && id.equals(((ManagedObjectReference) storeA.get(ref, "parent")).getValue()))
            .forEach(ref -> storeA.set(ref, "placeholderVmInfo", null));
      assertEquals("OK", _fixture.data("groupStatus", group).get("status").asText());
      assertEquals("hbr-no-placeholder", _fixture.data("getGroupSummaryInfo", group).get("name").asText());
   }

   @Test
   public void tellsACleanupOfTheTestAtTheRecoverySite() throws Exception {
      standin.Store storeA = _fixture.servers.siteA().store();
      ManagedObjectReference group = storeA.ref(new ManagedObjectReference(json(_group).get("type").asText(),
            json(_group).get("value").asText(), null));
      // The peer group is read from the group's peer field, so its state can be set in site B's
      // store.
      ManagedObjectReference peer = ((VmProtectionGroup.Peer) storeA.get(group, "peer")).group;
      standin.Store storeB = _fixture.servers.siteB().store();
      Object state = storeA.get(group, "state");
      Object peerState = storeB.get(peer, "state");
      try {
         // A deactivated group whose peer is finishing a test must report CleaningUp; both old
         // states are put back in finally.
         storeA.set(group, "state", ProtectionGroup.State.deactivated);
         storeB.set(storeB.ref(peer), "state", ProtectionGroup.State.finishingTest);
         assertEquals("CleaningUp", _fixture.data("groupStatus", _group).get("status").asText());
      } finally {
         storeA.set(group, "state", state);
         storeB.set(storeB.ref(peer), "state", peerState);
      }
   }

   @Test
   public void listsTheRelatedGroups() throws Exception {
      String folder = HostFixture.moRef("DrReplicationFolder", "group-folder-1", srm(true));
      // Created in a non-root folder, so the after-test cleanup, which scans only the root folder,
      // leaves it in place.
      JsonNode created = _fixture.waitForManagedTask(_fixture.data("createHbrGroup", "{\"@type\":\"" + SPECS
            + "HbrGroupCreateSpec\",\"name\":\"hbr-folder\",\"siteLocal\":true,\"replicationType\":" + type("Hbr")
            + ",\"location\":" + folder + ",\"vmsToAdd\":[]}").get("task"));
      assertTrue(list("folderRelatedGroups", folder).toString().contains("hbr-folder"));
      assertTrue(_fixture.data("groupTreePath", filter(group(created))).toString().contains("Groups-A"));
      assertTrue(list("allRelatedGroups", "").toString().contains("hbr-read"));
      assertTrue(list("getRelatedGroupsForSite", _fixture.serviceInstance(true)).toString().contains("hbr-read"));
   }

   @Test
   public void summarizesAGroupAndItsIssues() throws Exception {
      JsonNode summary = _fixture.data("getGroupSummaryInfo", _group);
      assertEquals(summary.toString(), "hbr-read", summary.get("name").asText());
      // These answers are not checked; each request only has to go through for the group or site.
      _fixture.data("getSingleProtectionGroupIssues", _group);
      _fixture.data("groupSummaryIssues", _group);
      _fixture.data("getProtectionGroupIssues", HostFixture.bool(true));
   }

   @Test
   public void givesTheWizardTheSitesAndTheGroupsInfo() throws Exception {
      // The wizard's defaults for site A's root folder name the local site and the remote
      // replication server.
      JsonNode defaults = _fixture.data("createGroupType", root());
      assertEquals(defaults.toString(), "Site-A", defaults.get("localSiteName").asText());
      assertEquals(defaults.toString(), "Replication-B", defaults.get("remoteHmsInfo").get("name").asText());
      JsonNode info = _fixture.data("groupInfo", _group);
      assertEquals(info.toString(), "hbr-read", info.get("name").asText());
      assertEquals("hbr-read", _fixture.data("groupName", _group).get("value").asText());
   }

   @Test
   public void listsTheProtectedAndUnprotectedHbrVms() throws Exception {
      JsonNode unprotected = list("hbrUnprotectedVms", _fixture.serviceInstance(true));
      // The closing quote stops vm-17 from also matching longer ids that start with it.
      assertFalse(unprotected.toString(), unprotected.toString().contains("vm-17\""));
      assertTrue(list("hbrProtectedVms", _group).toString().contains("vm-17"));
   }
}

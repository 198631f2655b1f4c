package examples;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.srm.client.infrastructure.http.SerializationUtil;
import com.vmware.srm.client.topology.impl.init.Config;

import standin.StandInServers;
import standin.Sts;
import standin.World;

/** Stand-in sites A and B on free ports and an H5 host logged in to site A, for the job tests. */
public final class HostFixture implements AutoCloseable {

   private static final String ABR = "{\"@type\":\"com.vmware.srm.client.abr.am.data.%s\",%s}";

   public final StandInServers servers;
   public final Server host;

   public HostFixture() throws Exception {
      servers = StandInServers.start(0, 0, StandInServers.DEFAULT_USER, StandInServers.DEFAULT_PASSWORD);
      host = H5Host.start(Config.createLsppUrl("localhost", servers.siteA().port()),
            Sts.thumbprint(Sts.tlsCertificate()), StandInServers.DEFAULT_USER,
            StandInServers.DEFAULT_PASSWORD, 0);
   }

   @Override
   public void close() throws Exception {
      host.stop();
      servers.stop();
   }

   /** The guid of site A's (true) or site B's SRM. */
   public String srmGuid(boolean siteA) {
      return (siteA ? servers.siteA() : servers.siteB()).guid(World.SRM);
   }

   /** Posts the JSON body (may be empty) to /dr/data/&lt;request&gt; and answers the body of the answer. */
   public String postRaw(String request, String body) throws Exception {
      int port = ((ServerConnector) host.getConnectors()[0]).getLocalPort();
      HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/dr/data/" + request)
            .openConnection();
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream out = c.getOutputStream()) {
         out.write(body.getBytes(StandardCharsets.UTF_8));
      }
      try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   /** Posts the JSON body and answers the parsed envelope ({"data": ...} or {"error": ...}). */
   public JsonNode post(String request, String body) throws Exception {
      return SerializationUtil.getMapper().readTree(postRaw(request, body));
   }

   /** Posts and answers the envelope's data, or fails with its error. */
   public JsonNode data(String request, String body) throws Exception {
      JsonNode answer = post(request, body);
      if (answer.has("error")) {
         throw new AssertionError(request + " failed: " + answer.get("error"));
      }
      return answer.get("data");
   }

   /** Polls the managed task (the data of a handler's answer) until it ends and answers its info. */
   public JsonNode waitForManagedTask(JsonNode task) throws Exception {
      JsonNode info;
      do {
         Thread.sleep(50);
         info = data("getManagedTask", SerializationUtil.getMapper().writeValueAsString(task));
      } while ("running".equals(info.get("state").asText()));
      return info;
   }

   /** The JSON of a MoRefData. */
   public static String moRef(String type, String value, String serverGuid) {
      return "{\"@type\":\"com.vmware.srm.client.infrastructure.commonData.MoRefData\",\"type\":\"" + type
            + "\",\"value\":\"" + value + "\",\"serverGuid\":\"" + serverGuid + "\"}";
   }

   /** The JSON of a MoRefData of site A's (true) or site B's SRM service instance. */
   public String serviceInstance(boolean siteA) {
      return moRef("DrServiceInstance", "DrServiceInstance", srmGuid(siteA));
   }

   /** The JSON of a BooleanDrData. */
   public static String bool(boolean value) {
      return "{\"@type\":\"com.vmware.srm.client.infrastructure.commonData.BooleanDrData\",\"value\":" + value + "}";
   }

   /** The JSON of site A's VM of the number (1 to 4: vm-a1 to vm-a4). */
   public String vm(int number) {
      return moRef("VirtualMachine", "vm-" + (16 + number), servers.siteA().guid(World.VC));
   }

   /** The storage replication adapter of site A (true) or B. */
   public String storageAdapter(boolean siteA) {
      return moRef("DrStorageStorageAdapter", "storage-adapter-1", srmGuid(siteA));
   }

   /** The connection groups of the site's adapter with the values filled in (the stand-in's user). */
   public JsonNode connection(boolean siteA, String address, String filter) throws Exception {
      JsonNode groups = data("getStorageAdapterConnectionParams", storageAdapter(siteA)).get("data");
      for (JsonNode param : groups.get(0).get("connectionParam")) {
         String key = param.get("key").asText();
         ((ObjectNode) param).put("value", key.equals("address") ? address : key.equals("arrayFilter") ? filter
               : key.equals("username") ? servers.siteA().user() : servers.siteA().password());
      }
      return groups;
   }

   /** Adds an array manager on site A (true) or B (the paired site) and answers the task of its creation. */
   public JsonNode addArrayManager(boolean siteA, String name, String address, String filter) throws Exception {
      return data("addArrayManager", String.format(ABR, "AddArrayManagerData", "\"local\":" + siteA
            + ",\"storageAdapterRef\":" + storageAdapter(siteA) + ",\"connectionParams\":"
            + connection(siteA, address, filter) + ",\"arrayManagerName\":\"" + name + "\"")).get("task");
   }

   /** Adds the array managers AM-A and AM-B, each reaching its site's storage, unless there are managers. */
   public synchronized void addArrayManagers() throws Exception {
      if (data("arrayManagersNames", "").get("data").size() == 0) {
         addArrayManager(true, "AM-A", "storage-a.local", "");
         addArrayManager(false, "AM-B", "storage-b.local", "");
      }
   }

   /** The row of the array of this site (true) or the paired one in the list of array pairs. */
   public JsonNode arrayPairRow(boolean local, String arrayKey) throws Exception {
      for (JsonNode row : data("getArrayPairs", bool(local)).get("data")) {
         if (row.get("localArrayPairKey").asText().equals(arrayKey)) {
            return row;
         }
      }
      throw new AssertionError("No row of " + arrayKey);
   }

   /** The row of the array of site A, its pair with the peer array enabled (and its devices discovered). */
   public synchronized JsonNode enabledArrayPair(String arrayKey, String peerKey) throws Exception {
      addArrayManagers();
      JsonNode row = arrayPairRow(true, arrayKey);
      if (!row.get("enabled").asBoolean()) {
         JsonNode task = data("addArrayPair", String.format(ABR, "EnableArrayPairsData",
               "\"arrayManagerRef\":" + row.get("localArrayManagerRef") + ",\"addArrayPairDataList\":[{\"@type\":"
                     + "\"com.vmware.srm.client.abr.am.data.AddArrayPairData\",\"arrayId\":\"" + arrayKey
                     + "\",\"peerArrayId\":\"" + peerKey + "\"}]"));
         assertEquals("success", waitForManagedTask(task).get("state").asText());
         row = arrayPairRow(true, arrayKey);
      }
      return row;
   }

   /** Creates an HBR group in site A's root folder with site A's VMs of the numbers; answers the task's info. */
   public JsonNode createHbrGroup(String name, int... vms) throws Exception {
      JsonNode result = data("createHbrGroup", "{\"@type\":\"com.vmware.srm.client.groups.wizard.addEditGroup.data"
            + ".specs.HbrGroupCreateSpec\",\"name\":\"" + name + "\",\"description\":\"d\",\"siteLocal\":true,"
            + "\"replicationType\":[\"com.vmware.dr.client.shared.data.groups.ReplicationType\",\"Hbr\"],\"location\":"
            + moRef("DrReplicationRootFolder", "DrReplicationRootFolder", srmGuid(true)) + ",\"vmsToAdd\":["
            + IntStream.of(vms).mapToObj(this::vm).collect(Collectors.joining(",")) + "]}");
      return waitForManagedTask(result.get("task"));
   }

   /** The protection infos of the group's VMs. */
   public JsonNode vms(String group) throws Exception {
      return waitForManagedTask(data("vmGroupRelatedVms", group)).get("result").get("data");
   }

   /** The protection settings of the group's VM, its placeholder's place in site B chosen (a proposed folder kept). */
   public ObjectNode placeholderSettings(String group, String vm) throws Exception {
      JsonNode task = data("vmProtectionSettings", "{\"@type\":"
            + "\"com.vmware.srm.client.groups.vms.actions.data.VmProtectionSettingsRequestData\",\"groupRef\":"
            + group + ",\"vmRef\":" + vm + "}");
      ObjectNode settings = (ObjectNode) waitForManagedTask(task).get("result");
      String vcB = servers.siteB().guid(World.VC);
      if (settings.get("folder").get("target").isNull()) {
         ((ObjectNode) settings.get("folder")).set("target", json(moRef("Folder", "group-v3", vcB)));
      }
      ((ObjectNode) settings.get("resourcePool")).set("target", json(moRef("ResourcePool", "resgroup-10", vcB)));
      ((ObjectNode) settings.get("networks").get(0)).set("target", json(moRef("Network", "network-13", vcB)));
      return settings;
   }

   /** Protects the group's VMs as their protection settings say, their placeholders placed in site B. */
   public void configure(String group) throws Exception {
      for (JsonNode vm : vms(group)) {
         data("vmProtectionMutation", placeholderSettings(group, vm.get("vm").toString()).toString());
      }
   }

   /** The reference of the plan of the name at site A (true) or B, or null. */
   public JsonNode plan(String name, boolean siteA) throws Exception {
      for (JsonNode plan : data("getSiteRelatedPlans?serverGuid=" + srmGuid(siteA), serviceInstance(siteA))
            .get("data")) {
         if (plan.get("name").asText().equals(name)) {
            return plan.get("moRef");
         }
      }
      return null;
   }

   private static JsonNode json(String text) throws Exception {
      return SerializationUtil.getMapper().readTree(text);
   }
}

package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.model.ConfigurationSettings;
import com.vmware.srm.o11n.model.LocalDatacenter;
import com.vmware.srm.o11n.model.LocalNetwork;
import com.vmware.srm.o11n.model.LocalResourcePool;
import com.vmware.srm.o11n.model.NetworkIPCustomizationSpec;
import com.vmware.srm.o11n.model.PlaceholderDatastore;
import com.vmware.srm.o11n.model.ProtectedVm;
import com.vmware.srm.o11n.model.ProtectionFolder;
import com.vmware.srm.o11n.model.ProtectionGroup;
import com.vmware.srm.o11n.model.PluginConfig;
import com.vmware.srm.o11n.model.RemoteDatacenter;
import com.vmware.srm.o11n.model.RemoteNetwork;
import com.vmware.srm.o11n.model.RemoteResourcePool;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;
import com.vmware.srm.o11n.model.UnassignedReplicatedVm;
import com.vmware.srm.o11n.model.UnreplicatedDatastore;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import standin.Lookup;
import standin.StandInServers;
import standin.Store;

/**
 * The plug-in's scripting jobs through the workflow host's part, against stand-in sites A
 * (localhost) and B (the loopback address, as the host keeps one configuration per host name).
 */
public class O11nJobsTest {

   private static final String USER = StandInServers.DEFAULT_USER;
   private static final String PASSWORD = StandInServers.DEFAULT_PASSWORD;
   private static final String ABR = "{\"@type\":\"com.vmware.srm.client.abr.am.data.%s\",%s}";
   private static HostFixture _fixture;
   private static StandInServers _servers;
   private static O11nHost _host;
   private static PluginConfig _config;
   private static String _hostB;
   private static boolean _loggedIn;

   @BeforeClass
   public static void start() throws Exception {
      _fixture = new HostFixture();
      _servers = _fixture.servers;
      _hostB = InetAddress.getLoopbackAddress().getHostAddress();
      _host = new O11nHost(USER, "localhost:" + _servers.siteA().port(), _hostB + ":" + _servers.siteB().port());
      _config = _host.pluginConfig();
      _config.registerLocalSites("localhost", _servers.siteA().port(), Lookup.PATH, USER, PASSWORD);
      _config.registerLocalSites(_hostB, _servers.siteB().port(), Lookup.PATH, USER, PASSWORD);
      _config.refresh();
   }

   @AfterClass
   public static void stop() throws Exception {
      _host.adaptor.uninstallPluginFactory(_host.factory);
      _fixture.close();
   }

   /** Site A or B as the plug-in lists it. */
   private static Site site(boolean a) {
      return (Site) _host.children(null, "Site").stream()
            .filter(s -> ((Site) s).getName().equals(a ? "Site-A" : "Site-B")).findFirst().get();
   }

   private static List<String> names(List<?> objects) {
      return objects.stream().map(o -> ((ScriptingObject) o).getName()).collect(Collectors.toList());
   }

   @Test
   public void validatesSiteCredentialsAndRefusesAWrongPassword() {
      _config.validateConnection("localhost", _servers.siteA().port(), Lookup.PATH, USER, PASSWORD);
      try {
         _config.validateConnection("localhost", _servers.siteA().port(), Lookup.PATH, USER, "wrong");
         fail();
      } catch (RuntimeException e) {
         assertEquals("Provided credentials are not valid", e.getMessage());
      }
   }

   @Test
   public void addsListsAndRemovesALocalSite() throws Exception {
      _config.registerLocalSites("psc.example", 443, Lookup.PATH, USER, PASSWORD);
      assertTrue(_config.getAllRegisteredInstances().containsAll(List.of("localhost", _hostB, "psc.example")));
      _config.unregisterLocalSites("psc.example");
      assertEquals(List.of(_hostB, "localhost"), _config.getAllRegisteredInstances().stream().sorted()
            .collect(Collectors.toList()));
   }

   @Test
   public void answersTheSrmUrlsOfALookupService() {
      assertEquals(List.of("https://localhost:" + _servers.siteA().port() + "/vcdr/extapi/sdk"),
            _config.getSrmUrls("localhost", _servers.siteA().port(), Lookup.PATH));
   }

   @Test
   public void changesTheConnectionSettingsAndRefusesOutOfRangeValues() {
      ConfigurationSettings settings = _config.getConfigurationSettings();
      assertEquals(List.of(5, 7200, 30000), List.of(settings.getMaxConnections(), settings.getSessionTimeout(),
            settings.getConnectTimeout()));
      settings.setSessionTimeout(299);
      try {
         _config.saveConfigurationSettings(settings);
         fail();
      } catch (IllegalArgumentException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("Session timeout must be"));
      }
      settings.setSessionTimeout(600);
      _config.saveConfigurationSettings(settings);
      assertEquals(600, (int) _config.getConfigurationSettings().getSessionTimeout());
      assertEquals("600", _host.endpoints.plugin("SRM").getEndpointConfiguration("srm-plugin.connection.config")
            .getString("session.timeout"));
   }

   @Test
   public void findsTheSitesByNameAndId() {
      assertEquals(List.of("Site-A", "Site-B"), names(_host.factory.findAll("Site", "site-").getElements()).stream()
            .sorted().collect(Collectors.toList()));
      Site a = site(true);
      assertEquals("Site-A", ((Site) _host.factory.find(InventoryRef.valueOf("Site", a.getId()))).getName());
   }

   /** Enables (through the H5 host) the pair of array 1 of site A and of site B, with their array managers. */
   private static synchronized void enableArrayPair() throws Exception {
      if (_fixture.data("arrayManagersNames", "").get("data").size() == 0) {
         for (boolean siteA : new boolean[] {true, false}) {
            String adapter = HostFixture.moRef("DrStorageStorageAdapter", "storage-adapter-1", _fixture.srmGuid(siteA));
            JsonNode connection = _fixture.data("getStorageAdapterConnectionParams", adapter).get("data");
            for (JsonNode param : connection.get(0).get("connectionParam")) {
               String key = param.get("key").asText();
               ((ObjectNode) param).put("value", key.equals("address") ? "storage-" + (siteA ? "a" : "b") + ".local"
                     : key.equals("arrayFilter") ? "" : key.equals("username") ? USER : PASSWORD);
            }
            _fixture.data("addArrayManager", String.format(ABR, "AddArrayManagerData", "\"local\":" + siteA
                  + ",\"storageAdapterRef\":" + adapter + ",\"connectionParams\":" + connection
                  + ",\"arrayManagerName\":\"AM-" + siteA + "\""));
         }
         JsonNode manager = _fixture.data("getArrayPairs", "{\"@type\":\"com.vmware.srm.client.infrastructure"
               + ".commonData.BooleanDrData\",\"value\":true}").get("data").get(0).get("localArrayManagerRef");
         _fixture.waitForManagedTask(_fixture.data("addArrayPair", String.format(ABR, "EnableArrayPairsData",
               "\"arrayManagerRef\":" + manager + ",\"addArrayPairDataList\":[{\"@type\":\"com.vmware.srm.client"
               + ".abr.am.data.AddArrayPairData\",\"arrayId\":\"array-a1\",\"peerArrayId\":\"array-b1\"}]")));
      }
   }

   @Test
   public void discoversTheDevicesAndDatastoresOfTheEnabledArrayPairs() throws Exception {
      enableArrayPair();
      Site a = site(true);
      assertEquals("success", a.discoverDevices().getState());
      assertEquals(List.of("ds-a-1", "ds-a-2"), names(_config.listUnassignedReplicatedDatastores(a.getId())).stream()
            .sorted().collect(Collectors.toList()));
   }

   /** Logs site A in to site B once (the sites are not federated). */
   private static synchronized Site loggedIn() {
      Site a = site(true);
      if (!_loggedIn) {
         a.login(USER, PASSWORD);
         _loggedIn = true;
      }
      return a;
   }

   @Test
   public void logsInToTheRemoteSiteOnce() {
      Site a = loggedIn();
      try {
         a.login(USER, PASSWORD);
         fail();
      } catch (RuntimeException e) {
         assertEquals("Can not run login operation repeatedly.", e.getMessage());
      }
   }

   @Test
   public void walksTheLocalAndRemoteVcInventory() {
      Site a = loggedIn();
      assertEquals(List.of("DC-A", "Protected-A"), names(a.getLocalDatacenters()));
      assertEquals(List.of("DC-B", "Protected-B"), names(a.getRemoteDatacenters()));
      assertEquals(List.of("VM Network", "Recovery Network B"), names(a.getRemoteNetworks()));
      assertEquals(List.of("Cluster-A", "Production-A"), names(a.getLocalResourcePools()));
   }

   /** The object of the name in the list. */
   @SuppressWarnings("unchecked")
   private static <T> T named(List<?> objects, String name) {
      return (T) objects.stream().filter(o -> ((ScriptingObject) o).getName().equals(name)).findFirst().get();
   }

   @Test
   public void editsAndListsTheInventoryMappings() {
      Site a = loggedIn();
      LocalDatacenter dc = named(a.getLocalDatacenters(), "DC-A");
      LocalResourcePool pool = named(a.getLocalResourcePools(), "Production-A");
      LocalNetwork network = named(a.getLocalNetworks(), "VM Network");
      RemoteNetwork remoteNetwork = named(a.getRemoteNetworks(), "VM Network");
      RemoteNetwork testNetwork = named(a.getRemoteNetworks(), "Recovery Network B");
      a.addFolderMapping(dc, (RemoteDatacenter) named(a.getRemoteDatacenters(), "DC-B"));
      a.addResourceMapping(pool, (RemoteResourcePool) named(a.getRemoteResourcePools(), "Production-B"));
      a.addNetworkMapping(network, remoteNetwork);
      a.addTestNetworkMapping(remoteNetwork, testNetwork);
      assertTrue(names(a.getDatacenterMappings()).contains("DC-A"));
      assertEquals(List.of(List.of("Production-A", "Production-B")), a.getResourcePoolMappingPairs().stream()
            .map(O11nJobsTest::names).collect(Collectors.toList()));
      assertTrue(a.getNetworkMappingPairs().stream().map(O11nJobsTest::names)
            .anyMatch(List.of("VM Network", "VM Network")::equals));
      assertEquals(List.of(List.of("VM Network", "Recovery Network B")), a.getTestNetworkMappingPairs().stream()
            .map(O11nJobsTest::names).collect(Collectors.toList()));
      a.removeFolderMapping(dc);
      a.removeResourceMapping(pool);
      a.removeTestNetworkMapping(remoteNetwork);
      assertTrue(!names(a.getDatacenterMappings()).contains("DC-A"));
      assertTrue(!names(a.getResourcePoolMappings()).contains("Production-A"));
      assertEquals(List.of(), a.getTestNetworkMappings());
      assertTrue(names(a.getNetworkMappings()).contains("VM Network"));
   }

   /** The IP subnet rules site B's SRM keeps. */
   private static IpSubnetMapper.IPSubnetMapping[] ipRulesOfSiteB() {
      Store store = _servers.siteB().store();
      ServiceInstanceContent content = (ServiceInstanceContent) store.get(
            new ManagedObjectReference("DrServiceInstance", "DrServiceInstance", null), "content");
      return (IpSubnetMapper.IPSubnetMapping[]) store.get((ManagedObjectReference) store.get(
            content.getRecoveryManager(), "ipSubnetMapper"), "ipSubnetMappings");
   }

   @Test
   public void addsAndRemovesTheIpCustomizationOfAMappedNetwork() {
      Site a = loggedIn();
      LocalNetwork network = named(a.getLocalNetworks(), "Recovery Network A");
      a.addNetworkMapping(network, named(a.getRemoteNetworks(), "Recovery Network B"));
      NetworkIPCustomizationSpec spec = new NetworkIPCustomizationSpec();
      spec.localSubnet = "10.1.0.0";
      spec.remoteSubnet = "10.2.0.0";
      spec.subnetPrefix = 16;
      spec.gateway = "10.2.0.1";
      spec.dnsAddresses = "10.2.0.2;10.2.0.3";
      a.addIpCustomization(network, spec);
      IpSubnetMapper.IPSubnetMapping[] rules = ipRulesOfSiteB();
      assertEquals(1, rules.length);
      assertEquals("10.2.0.0/16", rules[0].getIpMapping().getRules()[0].getRemoteSubnet());
      a.removeIpCustomization(network);
      assertEquals(0, ipRulesOfSiteB().length);
      a.removeNetworkMapping(network);
   }

   @Test
   public void assignsAndRemovesPlaceholderDatastoresOnce() {
      Site a = loggedIn();
      List<UnreplicatedDatastore> datastores = a.getUnreplicatedDatastores().stream()
            .map(d -> (UnreplicatedDatastore) d).collect(Collectors.toList());
      datastores.sort((x, y) -> x.getName().compareTo(y.getName()));
      assertEquals(List.of("ds-a-1", "ds-a-2"), names(datastores));
      a.addPlaceHolderDatastores(datastores.subList(0, 1));
      try {
         a.addPlaceHolderDatastores(datastores.subList(0, 1));
         fail();
      } catch (RuntimeException e) {
         assertTrue(e.toString(), e.getMessage().contains("is a placeholder datastore"));
      }
      List<ScriptingObject> placeholders = a.getPlaceholderDatastores();
      assertEquals(List.of("ds-a-1"), names(placeholders));
      a.removePlaceHolderDatastores(List.of((PlaceholderDatastore) placeholders.get(0)));
      assertEquals(List.of(), a.getPlaceholderDatastores());
   }

   /** The site's unassigned VMs replicated by vr, by name. */
   private static List<String> unassignedVms(Site site) {
      return names(_config.listUnassignedReplicatedVms(site.getId()));
   }

   /** Maps the folder and resource pool of site A's first two VMs to site B. */
   private static void mapPlaceholderLocations(Site a) {
      a.addFolderMapping((LocalDatacenter) named(a.getLocalDatacenters(), "Protected-A"),
            (RemoteDatacenter) named(a.getRemoteDatacenters(), "Protected-B"));
      a.addResourceMapping((LocalResourcePool) named(a.getLocalResourcePools(), "Production-A"),
            (RemoteResourcePool) named(a.getRemoteResourcePools(), "Production-B"));
   }

   @Test
   public void createsAVrGroupAndProtectsItsVmsOnceMapped() {
      Site a = loggedIn();
      UnassignedReplicatedVm vm = named(_config.listUnassignedReplicatedVms(a.getId()), "vm-a1");
      ProtectionGroup group = a.getProtectionRootFolder().createHbrGroup("Vr-1", "", new UnassignedReplicatedVm[] {vm});
      assertEquals("vr", group.replicationType);
      assertTrue(names(a.getProtectionGroups()).contains("Vr-1"));
      assertTrue(!unassignedVms(a).contains("vm-a1"));
      group.protectVm(vm.getVcId());
      assertEquals(0, group.getProtectedVm().length);
      mapPlaceholderLocations(a);
      group.protectVm(vm.getVcId());
      ProtectedVm[] protectedVms = group.getProtectedVm();
      assertEquals(List.of("vm-a1"), names(List.of(protectedVms)));
      try {
         group.removeProtectionGroup();
         fail();
      } catch (RuntimeException e) {
         assertEquals("The protection group protects VMs.\n", e.getMessage());
      }
      group.unprotectVm(protectedVms);
      assertEquals(0, group.getProtectedVm().length);
      group.removeProtectionGroup();
      assertTrue(!names(a.getProtectionGroups()).contains("Vr-1"));
   }

   @Test
   public void addsAndRemovesTheVmsOfAVrGroup() {
      Site a = loggedIn();
      ProtectionGroup group = a.getProtectionRootFolder().createHbrGroup("Vr-2", "", new UnassignedReplicatedVm[0]);
      UnassignedReplicatedVm vm = named(_config.listUnassignedReplicatedVms(a.getId()), "vm-a2");
      group.addReplicatedVmToVrGroup(vm);
      assertTrue(!unassignedVms(a).contains("vm-a2"));
      group.removeReplicatedVmFromVrGroup(vm.getVcId());
      assertTrue(unassignedVms(a).contains("vm-a2"));
      group.removeProtectionGroup();
   }

   @Test
   public void createsMovesAndDestroysProtectionFolders() {
      Site a = loggedIn();
      ProtectionFolder root = (ProtectionFolder) _host.children(InventoryRef.valueOf("Site", a.getId()),
            "ProtectionFolder").get(0);
      root.createProtectionFolder("Folder-1");
      ProtectionFolder folder = named(_host.children(InventoryRef.valueOf("ProtectionFolder", root.getId()),
            "ProtectionFolder"), "Folder-1");
      ProtectionGroup group = root.createHbrGroup("Vr-3", "", new UnassignedReplicatedVm[0]);
      group.moveProtectionGroup(folder);
      List<?> children = _host.children(InventoryRef.valueOf("ProtectionFolder", folder.getId()), "ProtectionGroup");
      assertEquals(List.of("Vr-3"), names(children));
      try {
         folder.destroyProtectionFolder();
         fail();
      } catch (RuntimeException e) {
         assertEquals("Only an empty folder below the root can be destroyed.\n", e.getMessage());
      }
      group.moveProtectionGroup(root);
      group.removeProtectionGroup();
      folder.destroyProtectionFolder();
      assertTrue(!names(root.listChildProtectionGroupFolders()).contains("Folder-1"));
   }
}

/*
 * Drives the plug-in's scripting objects and configuration calls through an O11nHost connected to
 * sites A and B, and checks the results in the plug-in's listings or directly in site B's store.
 * The class-wide fields are built once in start. The HostFixture supplies both sites and an H5
 * host, and some tests use its array helpers to enable array pairs. Site A's login to site B and
 * the shared plan Plan-1 are created lazily by loggedIn and plan and kept for the rest of the run,
 * so any test can come first. Most tests remove the groups, plans and folders they create.
 */
package examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.connection.impl.ConnectionConfiguration;
import com.vmware.srm.o11n.model.Command;
import com.vmware.srm.o11n.model.ConfigurationSettings;
import com.vmware.srm.o11n.model.FaultDomain;
import com.vmware.srm.o11n.model.LocalDatacenter;
import com.vmware.srm.o11n.model.LocalNetwork;
import com.vmware.srm.o11n.model.LocalResourcePool;
import com.vmware.srm.o11n.model.NetworkDevice;
import com.vmware.srm.o11n.model.NetworkIPCustomizationSpec;
import com.vmware.srm.o11n.model.NicSpec;
import com.vmware.srm.o11n.model.PlaceholderDatastore;
import com.vmware.srm.o11n.model.PluginConfig;
import com.vmware.srm.o11n.model.Prompt;
import com.vmware.srm.o11n.model.ProtectedDatastore;
import com.vmware.srm.o11n.model.ProtectedVm;
import com.vmware.srm.o11n.model.ProtectionFolder;
import com.vmware.srm.o11n.model.ProtectionGroup;
import com.vmware.srm.o11n.model.RecoveryFolder;
import com.vmware.srm.o11n.model.RecoveryPlan;
import com.vmware.srm.o11n.model.RecoveryPriority;
import com.vmware.srm.o11n.model.RecoverySettings;
import com.vmware.srm.o11n.model.RemoteDatacenter;
import com.vmware.srm.o11n.model.RemoteNetwork;
import com.vmware.srm.o11n.model.RemoteResourcePool;
import com.vmware.srm.o11n.model.ReplicationGroup;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;
import com.vmware.srm.o11n.model.UnassignedReplicatedDatastore;
import com.vmware.srm.o11n.model.UnassignedReplicatedVm;
import com.vmware.srm.o11n.model.UnreplicatedDatastore;
import com.vmware.srm.o11n.model.VmIpCustomizationSpec;
import com.vmware.vim.binding.dr.IpSubnetMapper;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.recovery.TestNetworkMapping;
import com.vmware.vim.binding.vim.VirtualMachine;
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
   private static HostFixture _fixture;
   private static StandInServers _servers;
   private static O11nHost _host;
   private static PluginConfig _config;
   /**
    * Site B's host name, the loopback address as text, so the plug-in holds a separate
    * registration for it beside "localhost".
    */
   private static String _hostB;
   /**
    * Set only by loggedIn, under its lock, after site A's login to site B returns; a second login
    * raises an error, so every test must go through loggedIn.
    */
   private static boolean _loggedIn;
   /**
    * Plan-1 at site A, built on first use by plan() and never deleted, so the tests that use it
    * see each other's changes to it.
    */
   private static RecoveryPlan _plan;

   @BeforeClass
   public static void start() throws Exception {
      // The fixture comes first because the host and the registrations need the sites' ports,
      // which are chosen when the servers start.
      _fixture = new HostFixture();
      _servers = _fixture.servers;
      _hostB = InetAddress.getLoopbackAddress().getHostAddress();
      _host = new O11nHost(USER, "localhost:" + _servers.siteA().port(), _hostB + ":" + _servers.siteB().port());
      _config = _host.pluginConfig();
      // Both sites are registered with the same lookup path and credentials; site B differs only
      // in host name and port.
      _config.registerLocalSites("localhost", _servers.siteA().port(), Lookup.PATH, USER, PASSWORD);
      _config.registerLocalSites(_hostB, _servers.siteB().port(), Lookup.PATH, USER, PASSWORD);
      // Runs after both registrations, before any test asks the plug-in for its sites.
      _config.refresh();
   }

   @AfterClass
   public static void stop() throws Exception {
      // The plug-in factory is uninstalled while the servers still run; closing the fixture then
      // stops the H5 host and both sites.
      _host.adaptor.uninstallPluginFactory(_host.factory);
      _fixture.close();
   }

   /** Site A or B as the plug-in lists it. */
   private static Site site(boolean a) {
      // Lists the top-level Site children (null parent) and picks one by exact name; get throws
      // NoSuchElementException if the site is not listed.
      return (Site) _host.children(null, "Site").stream()
            .filter(s -> ((Site) s).getName().equals(a ? "Site-A" : "Site-B")).findFirst().get();
   }

   private static List<String> names(List<?> objects) {
      // Every element must be a ScriptingObject, or the cast throws; the names keep the list's
      // order.
      return objects.stream().map(o -> ((ScriptingObject) o).getName()).collect(Collectors.toList());
   }

   @Test
   public void validatesSiteCredentialsAndRefusesAWrongPassword() {
      // Valid credentials return normally; the wrong password must raise a RuntimeException with
      // exactly this message.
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
      // The registration target on port 443 is only listed here, and it is unregistered again
      // before the test ends.
      _config.registerLocalSites("psc.example", 443, Lookup.PATH, USER, PASSWORD);
      assertTrue(_config.getAllRegisteredInstances().containsAll(List.of("localhost", _hostB, "psc.example")));
      _config.unregisterLocalSites("psc.example");
      // Sorting makes the check independent of listing order: the loopback address, starting with
      // a digit or colon, sorts before "localhost".
      assertEquals(List.of(_hostB, "localhost"), _config.getAllRegisteredInstances().stream().sorted()
            .collect(Collectors.toList()));
   }

   @Test
   public void answersTheSrmUrlsOfALookupService() {
      // A single URL is expected, built from site A's own port and the /vcdr/extapi/sdk path.
      assertEquals(List.of("https://localhost:" + _servers.siteA().port() + "/vcdr/extapi/sdk"),
            _config.getSrmUrls("localhost", _servers.siteA().port(), Lookup.PATH));
   }

   /** The live I/O threads of the servers' HTTP clients. */
   private static long ioThreads() {
      // Counts all live threads in the JVM whose name starts with "I/O dispatcher", not only those
      // of one client.
      return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("I/O dispatcher"))
            .count();
   }

   @Test
   public void looksUpTheSrmUrlsAgainWithoutKeepingMoreClientThreads() {
      // A first lookup runs before the count, so any client threads it starts are already in
      // "before"; three more lookups must not raise the count.
      _config.getSrmUrls("localhost", _servers.siteA().port(), Lookup.PATH);
      long before = ioThreads();
      for (int i = 0; i < 3; i++) {
         _config.getSrmUrls("localhost", _servers.siteA().port(), Lookup.PATH);
      }
      long after = ioThreads();
      assertTrue(before + " -> " + after, after <= before);
   }

   @Test
   public void changesTheConnectionSettingsAndRefusesOutOfRangeValues() {
      // Asserts the default maximum connections, session timeout and connect timeout. This test
      // changes the session timeout and does not restore it.
      ConfigurationSettings settings = _config.getConfigurationSettings();
      assertEquals(List.of(5, 7200, 30000), List.of(settings.getMaxConnections(), settings.getSessionTimeout(),
            settings.getConnectTimeout()));
      // 299 must be refused with a message starting "Session timeout must be", while 600 is
      // accepted below.
      settings.setSessionTimeout(299);
      try {
         _config.saveConfigurationSettings(settings);
         fail();
      } catch (IllegalArgumentException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("Session timeout must be"));
      }
      settings.setSessionTimeout(600);
      _config.saveConfigurationSettings(settings);
      // A HashMap is needed because Map.of and put on it reject null values; the null session
      // timeout stands for a missing stored value.
      Map<String, String> stored = new HashMap<>(Map.of("max.connections", "7"));
      stored.put("session.timeout", null);
      // mergeWithDefaults fills a null entry with the default, so session.timeout comes back as
      // "7200" while max.connections stays "7".
      assertEquals("7200", ConnectionConfiguration.mergeWithDefaults(stored).get("session.timeout"));
      assertEquals(600, (int) _config.getConfigurationSettings().getSessionTimeout());
      // The saved value must also appear as the string "600" in the SRM plug-in's connection
      // endpoint configuration.
      assertEquals("600", _host.endpoints.plugin("SRM").getEndpointConfiguration("srm-plugin.connection.config")
            .getString("session.timeout"));
   }

   @Test
   public void findsTheSitesByNameAndId() {
      // The query "site-" must find both sites; the names are sorted so listing order does not
      // matter.
      assertEquals(List.of("Site-A", "Site-B"), names(_host.factory.findAll("Site", "site-").getElements()).stream()
            .sorted().collect(Collectors.toList()));
      Site a = site(true);
      // Finding by an InventoryRef built from the listed site's id must return an object with the
      // same name.
      assertEquals("Site-A", ((Site) _host.factory.find(InventoryRef.valueOf("Site", a.getId()))).getName());
   }

   @Test
   public void discoversTheDevicesAndDatastoresOfTheEnabledArrayPairs() throws Exception {
      // enabledArrayPair adds the array managers if none exist and enables the pair only if it is
      // not enabled yet, so repeated calls across tests do not fail.
      _fixture.enabledArrayPair("array-a1", "array-b1"); // through the H5 host
      Site a = site(true);
      // Discovery must end in the "success" state; only after it are ds-a-1 and ds-a-2 expected
      // among the unassigned replicated datastores.
      assertEquals("success", a.discoverDevices().getState());
      assertEquals(List.of("ds-a-1", "ds-a-2"), names(_config.listUnassignedReplicatedDatastores(a.getId())).stream()
            .sorted().collect(Collectors.toList()));
   }

   /** Logs site A in to site B once (the sites are not federated). */
   private static synchronized Site loggedIn() {
      // Synchronized so that concurrent callers log in only once. The flag is set after login
      // returns, so a login that throws leaves it false and the next call tries again.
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
         // Site A is already logged in by loggedIn, so this second login must fail with exactly
         // this message.
         a.login(USER, PASSWORD);
         fail();
      } catch (RuntimeException e) {
         assertEquals("Can not run login operation repeatedly.", e.getMessage());
      }
   }

   @Test
   public void walksTheLocalAndRemoteVcInventory() {
      Site a = loggedIn();
      // The expected lists are not sorted, so these assertions also fix the order in which the
      // plug-in lists datacenters, networks and resource pools.
      assertEquals(List.of("DC-A", "Protected-A"), names(a.getLocalDatacenters()));
      assertEquals(List.of("DC-B", "Protected-B"), names(a.getRemoteDatacenters()));
      assertEquals(List.of("VM Network", "Recovery Network B"), names(a.getRemoteNetworks()));
      assertEquals(List.of("Cluster-A", "Production-A"), names(a.getLocalResourcePools()));
   }

   /** The object of the name in the list. */
   @SuppressWarnings("unchecked")
   private static <T> T named(List<?> objects, String name) {
      // The unchecked cast lets callers assign the result to any scripting type; a wrong type
      // throws ClassCastException at the caller, and a missing name throws NoSuchElementException.
      return (T) objects.stream().filter(o -> ((ScriptingObject) o).getName().equals(name)).findFirst().get();
   }

   /** With site B logged in too: its VC's objects are site A's remote ones. */
   @Test
   public void editsAndListsTheInventoryMappings() {
      Site a = loggedIn();
      // Site B's login is not tracked by _loggedIn; this is the only test that logs site B in.
      site(false).login(USER, PASSWORD);
      LocalDatacenter dc = named(a.getLocalDatacenters(), "DC-A");
      LocalResourcePool pool = named(a.getLocalResourcePools(), "Production-A");
      LocalNetwork network = named(a.getLocalNetworks(), "VM Network");
      RemoteNetwork remoteNetwork = named(a.getRemoteNetworks(), "VM Network");
      RemoteNetwork testNetwork = named(a.getRemoteNetworks(), "Recovery Network B");
      // Adds four mappings: folder DC-A to DC-B, resource pool Production-A to Production-B,
      // network VM Network to VM Network, and test network VM Network to Recovery Network B.
      a.addFolderMapping(dc, (RemoteDatacenter) named(a.getRemoteDatacenters(), "DC-B"));
      a.addResourceMapping(pool, (RemoteResourcePool) named(a.getRemoteResourcePools(), "Production-B"));
      a.addNetworkMapping(network, remoteNetwork);
      a.addTestNetworkMapping(remoteNetwork, testNetwork);
      // Each pair becomes a list of its two names. anyMatch is used because other tests may have
      // added mappings of their own.
      assertTrue(a.getDatacenterMappingPairs().stream().map(O11nJobsTest::names)
            .anyMatch(List.of("DC-A", "DC-B")::equals));
      // Round trip: a RemoteResourcePool found by its listed id must carry the name Production-B.
      assertEquals("Production-B", ((ScriptingObject) _host.factory.find(InventoryRef.valueOf("RemoteResourcePool",
            ((ScriptingObject) named(a.getRemoteResourcePools(), "Production-B")).getId()))).getName());
      assertTrue(a.getResourcePoolMappingPairs().stream().map(O11nJobsTest::names)
            .anyMatch(List.of("Production-A", "Production-B")::equals));
      assertTrue(a.getNetworkMappingPairs().stream().map(O11nJobsTest::names)
            .anyMatch(List.of("VM Network", "VM Network")::equals));
      // Only this test adds site-level test network mappings, so the whole list must be exactly
      // one pair.
      assertEquals(List.of(List.of("VM Network", "Recovery Network B")), a.getTestNetworkMappingPairs().stream()
            .map(O11nJobsTest::names).collect(Collectors.toList()));
      // The network mapping is left in place, and the last assertion checks that removing the
      // other three did not remove it.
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
      // Reads site B's SRM state directly. The service instance's content gives the recovery
      // manager, whose ipSubnetMapper holds the ipSubnetMappings array.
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
      // The network is mapped before its IP customization is added, and it is unmapped only after
      // the customization is removed.
      a.addNetworkMapping(network, named(a.getRemoteNetworks(), "Recovery Network B"));
      NetworkIPCustomizationSpec spec = new NetworkIPCustomizationSpec();
      spec.localSubnet = "10.1.0.0";
      spec.remoteSubnet = "10.2.0.0";
      spec.subnetPrefix = 16;
      spec.gateway = "10.2.0.1";
      // The DNS servers are given as one string with addresses separated by semicolons.
      spec.dnsAddresses = "10.2.0.2;10.2.0.3";
      a.addIpCustomization(network, spec);
      // The customization is added on site A but must show up as exactly one rule in site B's
      // store.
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
      // Sorting by name makes subList(0, 1) hold ds-a-1 alone.
      datastores.sort((x, y) -> x.getName().compareTo(y.getName()));
      assertEquals(List.of("ds-a-1", "ds-a-2"), names(datastores));
      a.addPlaceHolderDatastores(datastores.subList(0, 1));
      try {
         // Assigning the same datastore a second time must fail with a message containing "is a
         // placeholder datastore".
         a.addPlaceHolderDatastores(datastores.subList(0, 1));
         fail();
      } catch (RuntimeException e) {
         assertTrue(e.toString(), e.getMessage().contains("is a placeholder datastore"));
      }
      List<ScriptingObject> placeholders = a.getPlaceholderDatastores();
      assertEquals(List.of("ds-a-1"), names(placeholders));
      // Removal takes the PlaceholderDatastore object as listed, not the UnreplicatedDatastore it
      // was made from.
      a.removePlaceHolderDatastores(List.of((PlaceholderDatastore) placeholders.get(0)));
      assertEquals(List.of(), a.getPlaceholderDatastores());
   }

   /** The site's unassigned VMs replicated by vr, by name. */
   private static List<String> unassignedVms(Site site) {
      return names(_config.listUnassignedReplicatedVms(site.getId()));
   }

   /** Maps the folder and resource pool of site A's first two VMs to site B. */
   private static void mapPlaceholderLocations(Site a) {
      // Maps Protected-A to Protected-B and Production-A to Production-B. The mappings are kept
      // afterwards, and a second call adds them again.
      a.addFolderMapping((LocalDatacenter) named(a.getLocalDatacenters(), "Protected-A"),
            (RemoteDatacenter) named(a.getRemoteDatacenters(), "Protected-B"));
      a.addResourceMapping((LocalResourcePool) named(a.getLocalResourcePools(), "Production-A"),
            (RemoteResourcePool) named(a.getRemoteResourcePools(), "Production-B"));
   }

   /** Removes the folder and resource pool mappings of site A's first two VMs, where there are. */
   private static void unmapPlaceholderLocations(Site a) {
      // Each removal is done only if the mapping is listed, so this can run whether or not an
      // earlier test left the mappings in place.
      if (names(a.getDatacenterMappings()).contains("Protected-A")) {
         a.removeFolderMapping((LocalDatacenter) named(a.getLocalDatacenters(), "Protected-A"));
      }
      if (names(a.getResourcePoolMappings()).contains("Production-A")) {
         a.removeResourceMapping((LocalResourcePool) named(a.getLocalResourcePools(), "Production-A"));
      }
   }

   @Test
   public void createsAVrGroupAndProtectsItsVmsOnceMapped() {
      Site a = loggedIn();
      // The mappings are removed first so that the first protectVm finds no placeholder location
      // for the VM.
      unmapPlaceholderLocations(a);
      UnassignedReplicatedVm vm = named(_config.listUnassignedReplicatedVms(a.getId()), "vm-a1");
      ProtectionGroup group = a.getProtectionRootFolder().createHbrGroup("Vr-1", "", new UnassignedReplicatedVm[] {vm});
      assertEquals("vr", group.replicationType);
      assertTrue(names(a.getProtectionGroups()).contains("Vr-1"));
      assertTrue(!unassignedVms(a).contains("vm-a1"));
      // Without mappings, protectVm does not throw, but no VM becomes protected. After
      // mapPlaceholderLocations the same call protects vm-a1.
      group.protectVm(vm.getVcId());
      assertEquals(0, group.getProtectedVm().length);
      mapPlaceholderLocations(a);
      group.protectVm(vm.getVcId());
      ProtectedVm[] protectedVms = group.getProtectedVm();
      assertEquals(List.of("vm-a1"), names(List.of(protectedVms)));
      try {
         // A group that still protects VMs cannot be removed; the expected message ends with a
         // newline.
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
   public void reportsTheServersFaultWithAPercentSignInItsMessage() {
      Site a = loggedIn();
      // The percent sign in the group name checks that the server's fault message reaches the
      // caller with the name intact.
      ProtectionGroup group = a.getProtectionRootFolder().createHbrGroup("Vr-100%", "", new UnassignedReplicatedVm[0]);
      try {
         a.getProtectionRootFolder().createHbrGroup("Vr-100%", "", new UnassignedReplicatedVm[0]);
         fail();
      } catch (RuntimeException e) {
         assertTrue(e.toString(), e.getMessage().contains("Vr-100%"));
      } finally {
         // The first group is removed in finally, so it is gone even if the duplicate creation did
         // not fail as expected.
         group.removeProtectionGroup();
      }
   }

   @Test
   public void addsAndRemovesTheVmsOfAVrGroup() {
      Site a = loggedIn();
      ProtectionGroup group = a.getProtectionRootFolder().createHbrGroup("Vr-2", "", new UnassignedReplicatedVm[0]);
      UnassignedReplicatedVm vm = named(_config.listUnassignedReplicatedVms(a.getId()), "vm-a1");
      // Adding the VM takes it off the unassigned list; removing it by its VC id puts it back.
      group.addReplicatedVmToVrGroup(vm);
      assertTrue(!unassignedVms(a).contains("vm-a1"));
      group.removeReplicatedVmFromVrGroup(vm.getVcId());
      assertTrue(unassignedVms(a).contains("vm-a1"));
      group.removeProtectionGroup();
   }

   @Test
   public void createsMovesAndDestroysProtectionFolders() {
      Site a = loggedIn();
      // Site A's root protection folder is taken as its first ProtectionFolder child.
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
         // The folder still holds Vr-3, so destroying it must fail. The group is then moved back
         // to the root and removed before the folder is destroyed.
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

   /** Plan-1 at site A, of the group Vr-plan that protects vm-a2 (vm-18). */
   private static synchronized RecoveryPlan plan() {
      // Synchronized with a null check, so the plan is built once. The steps run in order:
      // placeholder mappings, group Vr-plan with vm-a2, protection of vm-a2, then Plan-1 over that
      // group.
      if (_plan == null) {
         Site a = loggedIn();
         mapPlaceholderLocations(a);
         UnassignedReplicatedVm vm = named(_config.listUnassignedReplicatedVms(a.getId()), "vm-a2");
         ProtectionGroup group = a.getProtectionRootFolder().createHbrGroup("Vr-plan", "",
               new UnassignedReplicatedVm[] {vm});
         group.protectVm(vm.getVcId());
         _plan = a.getRecoveryRootFolder().createRecoveryPlan("Plan-1", "", new ProtectionGroup[] {group});
      }
      return _plan;
   }

   /** The plan as the site lists it. */
   private static RecoveryPlan plan(Site site, String name) {
      // Looks the plan up in the given site's own list, so the same plan can be reached from
      // either site.
      return named(site.getRecoveryPlans(), name);
   }

   /** Waits until the plan is in the state. */
   private static void await(RecoveryPlan plan, String state) throws InterruptedException {
      // Polls at most 200 times, 50 ms apart (about ten seconds), then asserts, so a state never
      // reached fails showing the last state seen.
      for (int i = 0; i < 200 && !plan.getCurrentState().equals(state); i++) {
         Thread.sleep(50);
      }
      assertEquals(state, plan.getCurrentState());
   }

   @Test
   public void createsMovesAndDeletesPlansAndFolders() {
      Site a = loggedIn();
      ProtectionGroup group = a.getProtectionRootFolder().createHbrGroup("Vr-4", "", new UnassignedReplicatedVm[0]);
      RecoveryFolder root = (RecoveryFolder) _host.children(InventoryRef.valueOf("Site", a.getId()),
            "RecoveryFolder").get(0);
      root.createRecoveryFolder("Plans-1");
      RecoveryFolder folder = named(_host.children(InventoryRef.valueOf("RecoveryFolder", root.getId()),
            "RecoveryFolder"), "Plans-1");
      RecoveryPlan plan = folder.createRecoveryPlan("Plan-2", "", new ProtectionGroup[] {group});
      assertEquals(List.of("Plan-2"), names(_host.children(InventoryRef.valueOf("RecoveryFolder", folder.getId()),
            "RecoveryPlan")));
      assertEquals(List.of("Vr-4"), names(plan.getProtectionGroups()));
      assertTrue(names(plan(site(false), "Plan-2").getProtectionGroups()).contains("Vr-4"));
      // The plan is moved to the root before its folder is destroyed, and deleted before its group
      // Vr-4 is removed.
      plan.moveRecoveryPlan(root);
      folder.destroyRecoveryFolder();
      plan.deleteRecoveryPlan();
      assertTrue(!names(a.getRecoveryPlans()).contains("Plan-2"));
      assertTrue(!names(site(false).getRecoveryPlans()).contains("Plan-2"));
      group.removeProtectionGroup();
   }

   @Test
   public void addsAndRemovesTheGroupsOfAPlan() {
      RecoveryPlan plan = plan();
      ProtectionGroup group = site(true).getProtectionRootFolder().createHbrGroup("Vr-5", "",
            new UnassignedReplicatedVm[0]);
      // The added group is listed after Vr-plan. Vr-5 has no VMs, so the plan's protected VMs stay
      // vm-a2 alone.
      plan.addProtectionGroup(group);
      assertEquals(List.of("Vr-plan", "Vr-5"), names(plan.getProtectionGroups()));
      assertEquals(List.of("vm-a2"), names(List.of(plan.getProtectedVm())));
      plan.removeProtectionGroup(group);
      assertEquals(List.of("Vr-plan"), names(plan.getProtectionGroups()));
      group.removeProtectionGroup();
   }

   @Test
   public void changesTheRecoverySettingsAndCalloutsOfAVm() {
      RecoveryPlan plan = plan();
      // vm-18 is vm-a2, by the fixture's numbering: vm(2) gives "vm-" + (16 + 2). Its defaults are
      // Priority 3 and powered on.
      RecoverySettings settings = plan.getRecoverySettings("vm-18");
      assertEquals("Priority 3", settings.priorityGroup.getName());
      assertEquals(VirtualMachine.PowerState.poweredOn, settings.powerState.getPowerState());
      // The name "highest" must come back as Priority 1 once the settings are saved and read
      // again.
      settings.priorityGroup = RecoveryPriority.get("highest");
      Command command = new Command();
      command.setName("Check");
      command.command = "check.sh";
      command.timeout = 60;
      command.isPrePowerOnStep = true;
      Prompt prompt = new Prompt();
      prompt.setName("Confirm");
      prompt.promptText = "Go on?";
      settings.command = new Command[] {command};
      settings.prompt = new Prompt[] {prompt};
      plan.setRecoverySettings("vm-18", settings);
      RecoverySettings changed = plan.getRecoverySettings("vm-18");
      assertEquals("Priority 1", changed.priorityGroup.getName());
      assertEquals(List.of("Check"), names(List.of(changed.command)));
      assertTrue(changed.command[0].isPrePowerOnStep);
      assertEquals(List.of("Confirm"), names(List.of(changed.prompt)));
      // The callouts passed for deletion are the ones read back from the server, not the objects
      // built above.
      plan.deleteCallouts("vm-18", changed.command, changed.prompt);
      assertEquals(0, plan.getRecoverySettings("vm-18").command.length);
      try {
         // An unknown priority name must fail with exactly this message.
         RecoveryPriority.get("top");
         fail();
      } catch (RuntimeException e) {
         assertEquals("No such RecoveryPriority: top", e.getMessage());
      }
      try {
         // vm-19 is not in Plan-1, so reading its settings must fail.
         plan.getRecoverySettings("vm-19");
         fail();
      } catch (RuntimeException e) {
         assertTrue(e.toString(), e.getMessage().contains("The plan does not recover vm-19."));
      }
   }

   @Test
   public void keepsTheDnsSuffixesOfAVmWithTwoNicsWhenItsIpSettingsAreWrittenBack() {
      RecoveryPlan plan = plan();
      RecoverySettings settings = new RecoverySettings();
      settings.vmIpCustomizationData = new VmIpCustomizationSpec();
      // Two NICs are set up: the first keeps the default deviceId, the second gets deviceId 1, and
      // both get two DNS suffixes.
      settings.vmIpCustomizationData.protNic = new NicSpec[] {new NicSpec(), new NicSpec()};
      settings.vmIpCustomizationData.protNic[1].deviceId = 1;
      for (NicSpec nic : settings.vmIpCustomizationData.protNic) {
         nic.dnsSufix = new String[] {"a.example", "b.example"};
      }
      plan.setRecoverySettings("vm-18", settings);
      // The settings are written, read back, and the data read back is written again. Both NICs
      // must still hold both suffixes after this round trip.
      settings.vmIpCustomizationData = plan.getRecoverySettings("vm-18").vmIpCustomizationData;
      plan.setRecoverySettings("vm-18", settings);
      List<String> suffixes = List.of("a.example", "b.example");
      assertEquals(List.of(suffixes, suffixes), Arrays.stream(plan.getRecoverySettings("vm-18")
            .vmIpCustomizationData.protNic).map(nic -> List.of(nic.dnsSufix)).collect(Collectors.toList()));
   }

   @Test
   public void addsAndRemovesATestNetworkOfAPlan() {
      RecoveryPlan plan = plan();
      Site a = site(true);
      RemoteNetwork network = named(a.getRemoteNetworks(), "VM Network");
      // At site B's store the mapping must read "network-12 > network-13", with VM Network as the
      // key and Recovery Network B as the test network.
      plan.addTestNetworkMappingToPlan(network, named(a.getRemoteNetworks(), "Recovery Network B"));
      assertEquals(List.of("network-12 > network-13"), testNetworksAtSiteB());
      plan.removeTestNetworkMappingFromPlan(network);
      assertEquals(List.of(), testNetworksAtSiteB());
   }

   /** The test networks of Plan-1 at site B (its recovery site), as "network > test network". */
   private static List<String> testNetworksAtSiteB() {
      Store store = _servers.siteB().store();
      // Finds Plan-1 among site B's DrRecoveryRecoveryPlan objects by its info.name, then formats
      // each test network mapping as key value and test network value.
      ManagedObjectReference plan = store.refs().stream().filter(r -> r.getType().equals("DrRecoveryRecoveryPlan")
            && "Plan-1".equals(store.read(r, "info.name"))).findFirst().get();
      return Arrays.stream((TestNetworkMapping[]) store.read(plan, "localSettings.testNetworkMappings"))
            .map(m -> m.getKey().getValue() + " > " + m.getTestNetwork().getValue()).collect(Collectors.toList());
   }

   @Test
   public void runsAPlanInEachModeAndRefusesARunItsStateForbids() throws Exception {
      RecoveryPlan atA = plan();
      Site b = site(false);
      RecoveryPlan atB = plan(b, "Plan-1");
      // The test is run from site A but its state is watched at site B; after it, cleanup from
      // site A must fail with this message.
      atA.testRecoveryPlan(false);
      await(atB, "needsCleanup");
      try {
         atA.cleanupRecoveryPlan();
         fail();
      } catch (RuntimeException e) {
         assertEquals("Can not run cleanup on this plan. Plan is in wrong state: ready or should be run on the peer "
               + "Site.", e.getMessage());
      }
      // The sequence is: cleanup at B, a second test with cancel, and cleanup again, then migrate
      // and reprotect. Failover and reprotect from A follow. Each step waits for the expected
      // state before the next.
      atB.cleanupRecoveryPlan();
      await(atB, "ready");
      atB.testRecoveryPlan(true);
      atB.cancelRecoveryPlan();
      await(atB, "needsCleanup");
      atB.cleanupRecoveryPlan();
      await(atB, "ready");
      atA.migrateRecoveryPlan();
      await(atB, "failedOver");
      atB.reprotectRecoveryPlan();
      await(atB, "ready");
      atA.failoverRecoveryPlan();
      await(atA, "failedOver");
      atA.reprotectRecoveryPlan();
      await(atA, "ready");
      // The test ends with the plan ready at both sites, so later users of plan() find it ready.
      await(atB, "ready");
   }

   @Test
   public void createsAnArrayBasedGroupAndChangesItsDatastores() throws Exception {
      _fixture.enabledArrayPair("array-a1", "array-b1"); // through the H5 host
      Site a = site(true);
      // Discovery runs again after the pair is enabled, so both datastores are listed before the
      // group is created.
      a.discoverDevices();
      List<UnassignedReplicatedDatastore> datastores = _config.listUnassignedReplicatedDatastores(a.getId()).stream()
            .map(d -> (UnassignedReplicatedDatastore) d).collect(Collectors.toList());
      UnassignedReplicatedDatastore ds1 = named(datastores, "ds-a-1");
      ProtectionGroup group = a.getProtectionRootFolder().createAbrGroup("Abr-1", "",
            new UnassignedReplicatedDatastore[] {ds1});
      assertEquals("san", group.replicationType);
      assertEquals(List.of("ds-a-2"), names(_config.listUnassignedReplicatedDatastores(a.getId())));
      // The first argument lists datastores to remove and the second those to add: (null,
      // [ds-a-2]) adds, and ([ds-a-2], null) removes.
      group.updateGroupDatastore(null, new UnassignedReplicatedDatastore[] {named(datastores, "ds-a-2")});
      List<ProtectedDatastore> held = group.getProtectedDatastore();
      assertEquals(List.of("ds-a-1", "ds-a-2"), names(held));
      try {
         // ds-a-1 is already in the group, so adding it again must be refused.
         group.updateGroupDatastore(null, new UnassignedReplicatedDatastore[] {ds1});
         fail();
      } catch (RuntimeException e) {
         assertTrue(e.toString(), e.getMessage().contains("is not replicated by the group's array pair or is in a group"));
      }
      group.updateGroupDatastore(new ProtectedDatastore[] {named(held, "ds-a-2")}, null);
      assertEquals(List.of("ds-a-1"), names(group.getProtectedDatastore()));
      group.removeProtectionGroup();
   }

   @Test
   public void listsTheVvolCandidatesAndProtectsAVvolGroup() {
      Site a = loggedIn();
      // The DC-A to DC-B and Cluster-A to Cluster-B mappings are added before the group's VMs are
      // protected, and are not removed afterwards.
      a.addFolderMapping((LocalDatacenter) named(a.getLocalDatacenters(), "DC-A"),
            (RemoteDatacenter) named(a.getRemoteDatacenters(), "DC-B"));
      a.addResourceMapping((LocalResourcePool) named(a.getLocalResourcePools(), "Cluster-A"),
            (RemoteResourcePool) named(a.getRemoteResourcePools(), "Cluster-B"));
      // Follows fault domain vVol-A to its one unprotected replication group RG-A-1 and that
      // group's only VM, vm-a3.
      FaultDomain domain = named(_config.listFaultDomains(a.getId()), "vVol-A");
      List<ReplicationGroup> groups = _config.listUnprotectedReplicationGroupsInFaultDomain(a.getId(),
            domain.getSrmId());
      assertEquals(List.of("RG-A-1"), names(groups));
      assertEquals(List.of("vm-a3"), names(_config.listVMsInVvolReplicationGroup(groups.get(0))));
      ProtectionGroup group = a.getProtectionRootFolder().createVvolGroup("Vvol-1", "",
            new ReplicationGroup[] {groups.get(0)});
      assertEquals("vvol", group.replicationType);
      // Once RG-A-1 belongs to the group, the fault domain has no unprotected replication group
      // left.
      assertEquals(List.of(), _config.listUnprotectedReplicationGroupsInFaultDomain(a.getId(), domain.getSrmId()));
      group.protectAllVms();
      ProtectedVm[] protectedVms = group.getProtectedVm();
      assertEquals(List.of("vm-a3"), names(List.of(protectedVms)));
      group.unprotectVm(protectedVms);
      group.removeProtectionGroup();
   }

   @Test
   public void findsTheObjectsOfEachInventoryTypeByQueryAndId() {
      // plan() makes sure Vr-plan, Plan-1 and the protected vm-a2 exist before they are searched
      // for.
      plan();
      // A LinkedHashMap keeps the types in insertion order, so they are checked in this order.
      Map<String, String> named = new LinkedHashMap<>();
      named.put("ProtectionFolder", "Protection Groups");
      named.put("RecoveryFolder", "Recovery Plans");
      named.put("ProtectionGroup", "Vr-plan");
      named.put("RecoveryPlan", "Plan-1");
      named.put("ProtectedVm", "vm-a2");
      named.put("UnassignedReplicatedVm", "vm-a1");
      named.put("LocalDatacenter", "DC-A");
      named.put("RemoteNetwork", "Recovery Network B");
      named.put("LocalResourcePool", "Production-A");
      named.put("ReplicationGroup", "RG-A-1");
      named.put("UnreplicatedDatastore", "ds-a-1");
      named.put("VirtualMachinePowerState", "poweredOff");
      named.put("RecoveryPriority", "Priority 5");
      // For each type, a query by name must list the object, and a find by its id must return the
      // same name.
      named.forEach((type, name) -> {
         List<?> all = _host.factory.findAll(type, name).getElements();
         assertTrue(type + " " + names(all), names(all).contains(name));
         ScriptingObject found = named(all, name);
         ScriptingObject byId = (ScriptingObject) _host.factory.find(InventoryRef.valueOf(type, found.getId()));
         assertEquals(type, name, byId.getName());
      });
      // A query on the Command type must give null elements, not an empty list.
      assertEquals(null, _host.factory.findAll("Command", "").getElements());
   }

   @Test
   public void protectsAVmWithItsOwnPlaceholderLocationAndNetworks() {
      Site a = loggedIn();
      mapPlaceholderLocations(a);
      UnassignedReplicatedVm vm = named(_config.listUnassignedReplicatedVms(a.getId()), "vm-a1");
      ProtectionGroup group = a.getProtectionRootFolder().createHbrGroup("Vr-6", "", new UnassignedReplicatedVm[] {vm});
      // vm-17 is vm-a1 by the fixture's numbering (16 + 1); it has one network device, "network
      // device 4000".
      List<ScriptingObject> devices = group.getVMNetworkDevices("vm-17");
      assertEquals(List.of("network device 4000"), names(devices));
      // Gives the placeholder its own datacenter DC-B, resource pool Cluster-B and a network for
      // the one device, instead of the site's mappings.
      group.protectVmWithCustomInventoryMappings("vm-17", named(a.getRemoteDatacenters(), "DC-B"), null,
            named(a.getRemoteResourcePools(), "Cluster-B"), true, new NetworkDevice[] {(NetworkDevice) devices.get(0)},
            new RemoteNetwork[] {named(a.getRemoteNetworks(), "Recovery Network B")});
      assertEquals(List.of("vm-a1"), names(List.of(group.getProtectedVm())));
      Store store = _servers.siteB().store();
      // Finds the placeholder in site B's store as the VirtualMachine named vm-a1 and checks its
      // parent folder and resource pool.
      ManagedObjectReference placeholder = store.refs().stream().filter(r -> r.getType().equals("VirtualMachine")
            && "vm-a1".equals(store.get(r, "name"))).findFirst().get();
      assertEquals(List.of("group-v3", "resgroup-10"), List.of(((ManagedObjectReference) store.get(placeholder,
            "parent")).getValue(), ((ManagedObjectReference) store.get(placeholder, "resourcePool")).getValue()));
      try {
         // Either call may raise the error. If protectVm throws, the second call is skipped, and
         // the message must match either way.
         group.protectVm("vm-17");
         group.protectVmWithCustomInventoryMappings("vm-17", null, null, null, false, null, null);
         fail();
      } catch (RuntimeException e) {
         assertEquals("The VM vm-17 is protected and can't be protected again.", e.getMessage());
      }
      group.unprotectVm(group.getProtectedVm());
      group.removeProtectionGroup();
   }
}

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

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.model.ConfigurationSettings;
import com.vmware.srm.o11n.model.PluginConfig;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.srm.o11n.model.Site;

import standin.Lookup;
import standin.StandInServers;

/**
 * The plug-in's scripting jobs through the workflow host's part, against stand-in sites A
 * (localhost) and B (the loopback address, as the host keeps one configuration per host name).
 */
public class O11nJobsTest {

   private static final String USER = StandInServers.DEFAULT_USER;
   private static final String PASSWORD = StandInServers.DEFAULT_PASSWORD;
   private static StandInServers _servers;
   private static O11nHost _host;
   private static PluginConfig _config;
   private static String _hostB;
   private static boolean _loggedIn;

   @BeforeClass
   public static void start() throws Exception {
      _servers = StandInServers.start(0, 0, USER, PASSWORD);
      _hostB = InetAddress.getLoopbackAddress().getHostAddress();
      _host = new O11nHost(USER, "localhost:" + _servers.siteA().port(), _hostB + ":" + _servers.siteB().port());
      _config = _host.pluginConfig();
      _config.registerLocalSites("localhost", _servers.siteA().port(), Lookup.PATH, USER, PASSWORD);
      _config.registerLocalSites(_hostB, _servers.siteB().port(), Lookup.PATH, USER, PASSWORD);
      _config.refresh();
   }

   @AfterClass
   public static void stop() {
      _host.adaptor.uninstallPluginFactory(_host.factory);
      _servers.stop();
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

   @Test
   public void discoversTheReplicatedDevices() throws Exception {
      var task = site(true).discoverDevices();
      assertEquals("success", task.getState());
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
}

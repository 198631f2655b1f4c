/* Stand-in servers: tests of the vmomi stand-in client against the stand-in servers. */
package standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.UpdateSet;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.WaitOptions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.ThumbprintVerifier;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.impl.SslUtil;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

public class StandInServersTest {

   /** A login object that exists only for these tests. */
   public interface TestLogin extends ManagedObject {
      void login(String user, String password, Future<Void> future);
   }

   public static class TestLoginHandler {
      @SessionFree
      public void login(Call call, String user, String password) {
         if (!call.site().user().equals(user) || !call.site().password().equals(password)) {
            throw new InvalidArgument("password");
         }
         call.login(user);
      }
   }

   private static StandInServers _servers;
   private static String _thumbprint;

   @BeforeClass
   public static void start() throws Exception {
      _servers = StandInServers.start(0, 0, "user", "secret");
      _servers.siteA().addHandler(TestLogin.class, new TestLoginHandler());
      _servers.siteA().store().add("TestLogin", "login", null);
      KeyStore keys = KeyStore.getInstance("PKCS12");
      try (InputStream in = Site.class.getResourceAsStream("/standin/standin.p12")) {
         keys.load(in, "standin".toCharArray());
      }
      _thumbprint = SslUtil.computeCertificateThumbprint((X509Certificate) keys.getCertificate("standin"));
   }

   @AfterClass
   public static void stop() {
      _servers.stop();
   }

   private static Client client(String thumbprint) {
      HttpConfiguration http = HttpConfiguration.Factory.newInstance();
      http.setThumbprintVerifier(new ThumbprintVerifier() {
         @Override
         public Result verify(String seen) {
            return seen.equals(thumbprint) ? Result.MATCH : Result.MISMATCH;
         }

         @Override
         public void onSuccess(X509Certificate[] chain, String seen, Result result, boolean trusted, boolean asserted) {
         }
      });
      HttpClientConfiguration config = HttpClientConfiguration.Factory.newInstance();
      config.setHttpConfiguration(http);
      URI url = _servers.siteA().url("/sdk");
      return Client.Factory.createClient(url, null, null, config);
   }

   private static PropertyCollector loggedInCollector() throws Exception {
      Client client = client(_thumbprint);
      BlockingFuture<Void> login = new BlockingFuture<>();
      client.createStub(TestLogin.class, new ManagedObjectReference("TestLogin", "login", null))
            .login("user", "secret", login);
      login.get();
      ManagedObjectReference ref = new ManagedObjectReference("PropertyCollector", World.PROPERTY_COLLECTOR, null);
      return client.createStub(PropertyCollector.class, ref);
   }

   private static TypeNameImpl type(String wsdlName) {
      return new TypeNameImpl(VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlName));
   }

   @Test
   public void traversalSpecReachesTheVmsOfTheDatacenter() throws Exception {
      TraversalSpec folders = new TraversalSpec("folders", type("Folder"), "childEntity", false,
            new SelectionSpec[] {new SelectionSpec("folders")});
      TraversalSpec vmFolder = new TraversalSpec("vmFolder", type("Datacenter"), "vmFolder", true,
            new SelectionSpec[] {folders});
      ObjectSpec root = new ObjectSpec(new ManagedObjectReference("Folder", World.ROOT_FOLDER, null), true,
            new SelectionSpec[] {new TraversalSpec("dcs", type("Folder"), "childEntity", true,
                  new SelectionSpec[] {vmFolder})});
      FilterSpec spec = new FilterSpec(new PropertySpec[] {
         new PropertySpec(type("VirtualMachine"), false, new String[] {"name", "resourcePool"})},
            new ObjectSpec[] {root}, false);

      BlockingFuture<ObjectContent[]> result = new BlockingFuture<>();
      loggedInCollector().retrieveContents(new FilterSpec[] {spec}, result);

      Set<String> names = new TreeSet<>();
      for (ObjectContent content : result.get()) {
         assertEquals("VirtualMachine", content.obj.getType());
         assertEquals(2, content.propSet.length);
         names.add((String) content.propSet[0].val);
      }
      assertEquals(new TreeSet<>(Arrays.asList("vm-a1", "vm-a2", "vm-a3", "vm-a4")), names);
   }

   @Test
   public void waitForUpdatesReportsTheObjectsAndThenTheirChanges() throws Exception {
      PropertyCollector collector = loggedInCollector();
      ManagedObjectReference vm = new ManagedObjectReference("VirtualMachine", "vm-17", null);
      BlockingFuture<ManagedObjectReference> filter = new BlockingFuture<>();
      collector.createFilter(new FilterSpec(new PropertySpec[] {new PropertySpec(type("ManagedEntity"), false,
            new String[] {"name"})}, new ObjectSpec[] {new ObjectSpec(vm, false, null)}, false), true, filter);
      filter.get();
      WaitOptions options = new WaitOptions();
      options.maxWaitSeconds = 5;
      BlockingFuture<UpdateSet> first = new BlockingFuture<>();
      collector.waitForUpdatesEx("", options, first);
      assertEquals(ObjectUpdate.Kind.enter, first.get().filterSet[0].objectSet[0].kind);

      _servers.siteA().store().set(_servers.siteA().store().ref(vm), "name", "renamed");
      BlockingFuture<UpdateSet> second = new BlockingFuture<>();
      collector.waitForUpdatesEx(first.get().version, options, second);
      ObjectUpdate update = second.get().filterSet[0].objectSet[0];
      assertEquals(ObjectUpdate.Kind.modify, update.kind);
      assertEquals("renamed", update.changeSet[0].val);
   }

   @Test
   public void refusedCertificateAndMissingLoginFailAsTheCallersExpect() throws Exception {
      ManagedObjectReference ref = new ManagedObjectReference("PropertyCollector", World.PROPERTY_COLLECTOR, null);
      FilterSpec[] none = new FilterSpec[0];
      try {
         client("00:11").createStub(PropertyCollector.class, ref).retrievePropertiesEx(none, null);
         fail();
      } catch (SslException e) {
         assertEquals(_thumbprint, ((CertificateValidationException) e.getCause()).getThumbprint());
      }
      try {
         client(_thumbprint).createStub(PropertyCollector.class, ref).retrievePropertiesEx(none, null);
         fail();
      } catch (NotAuthenticated e) {
         // the fault the callers look for
      }
   }
}

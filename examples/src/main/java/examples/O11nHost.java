/*
 * Runs the SRM workflow plug-in outside its host. The constructor first fetches each site's
 * certificate and saves a VC endpoint entry for it. It then builds the module, creates its adaptor
 * reflectively, and starts the adaptor with a Spring context that supplies the configuration store
 * and the certificate cache. Last, it creates a plug-in factory for one user. main validates and
 * registers every site through the plug-in's config object, refreshes it, and prints the inventory
 * tree. The tree walk follows the finder relations declared on each child's class. Endpoints
 * stores keep their entries per plug-in and share one map of all the plug-in stores.
 */
package examples;

import java.io.IOException;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.context.support.GenericApplicationContext;

import ch.dunes.vso.sdk.api.IUserToken;
import ch.dunes.vso.sdk.endpoints.IEndpointConfiguration;
import ch.dunes.vso.sdk.endpoints.IEndpointConfigurationService;
import ch.dunes.vso.sdk.ssl.ISslService;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoRelation;
import com.vmware.o11n.plugin.sdk.module.model.SDKModule;
import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginAdaptor;
import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginFactory;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.srm.o11n.SrmModuleBuilder;
import com.vmware.srm.o11n.model.PluginConfig;
import com.vmware.srm.o11n.model.ScriptingObject;
import com.vmware.vim.vmomi.core.impl.SslUtil;

/**
 * The workflow host's part: loads the SRM plug-in as its module describes it, offers it the host's
 * services (its configuration store, with the VC plug-in's list of VCs, and its trusted
 * certificates) and opens one connection for a user. A script then runs the plug-in's jobs: here,
 * adding the local sites and browsing the inventory. One host per process (the plug-in's vmodl
 * context is set once). Options: --sites host:port,... (localhost:8443) --user U --password P
 * --lookupPath (/lookupservice/sdk).
 */
public final class O11nHost {

   public final SDKModule module;
   public final AbstractSpringPluginAdaptor adaptor;
   public final AbstractSpringPluginFactory factory;
   /** The host's configuration store of the SRM plug-in and, through it, of the VC plug-in. */
   public final Endpoints endpoints = new Endpoints();

   /** Trusts the certificates of the servers at the sites (host:port) and lists their VCs in the VC plug-in. */
   public O11nHost(String user, String... sites) throws Exception {
      // The certificate cache below reads this list on each call. Each certificate comes from a
      // live TLS handshake, so the constructor throws if any site cannot be reached.
      List<X509Certificate> trusted = new ArrayList<>();
      for (String site : sites) {
         trusted.add(certificate(site));
         IEndpointConfiguration vc = endpoints.plugin("VC").newEndpointConfiguration(site);
         vc.setString("url", "https://" + site + "/sdk");
         vc.setString("enabled", "true");
         endpoints.plugin("VC").saveEndpointConfiguration(vc);
      }
      SrmModuleBuilder builder = new SrmModuleBuilder();
      builder.configure();
      module = builder.getModule();
      // The adaptor class is found by going from the inventory root to its finder datasource and
      // then to that datasource's adaptor. It is instantiated through its no-argument constructor.
      Class<?> adaptorClass = module.getAdaptor(module.getFinderDatasource(module.getInventoryRoot()));
      adaptor = (AbstractSpringPluginAdaptor) adaptorClass.getDeclaredConstructor().newInstance();
      GenericApplicationContext host = new GenericApplicationContext();
      ISslService.CAKeystoreCache caKeystore = new ISslService.CAKeystoreCache() {
         public X509Certificate[] getCertificates() {
            return trusted.toArray(new X509Certificate[0]);
         }

         public String[] getThumbprints() {
            // thumbprint wraps the checked exception of the thumbprint computation, because a
            // method reference used in map cannot throw a checked exception.
            return trusted.stream().map(O11nHost::thumbprint).toArray(String[]::new);
         }
      };
      // The plug-in's own configuration service is the store named after the module. It is
      // separate from the VC store, but it reaches that store through the shared plug-in map.
      host.registerBean(IEndpointConfigurationService.class, () -> endpoints.plugin(module.getName()));
      // The inner lambda implements ISslService's single abstract method, and that method returns
      // the cache built above.
      host.registerBean(ISslService.class, () -> () -> caKeystore);
      // refresh makes the registered beans available before the adaptor receives the context.
      host.refresh();
      adaptor.start(host);
      // The token's credentials are just the user name, and its XML wraps the same name.
      factory = adaptor.createPluginFactory(new IUserToken() {
         public Object getCredentials() {
            return user;
         }

         public String toXml() {
            return "<user>" + user + "</user>";
         }
      });
   }

   /** The plug-in's configuration object, as the host makes it for scripts. */
   public PluginConfig pluginConfig() {
      return PluginConfig.createScriptingSingleton(factory);
   }

   /** The children of the inventory object in the relation, or of the root when ref is null. */
   public List<?> children(InventoryRef ref, String relation) {
      return ref == null ? factory.findChildrenInRootRelation(module.getInventoryRoot(), relation)
            : factory.findChildrenInRelation(ref, relation);
   }

   public static void main(String[] args) throws Exception {
      // Arguments are read as flag/value pairs over the defaults. An unpaired last argument is
      // ignored: with ["--user", "U", "--x"], only --user is set.
      Map<String, String> opts = new ConcurrentHashMap<>(Map.of("--sites", "localhost:8443",
            "--lookupPath", "/lookupservice/sdk"));
      for (int i = 0; i + 1 < args.length; i += 2) {
         opts.put(args[i], args[i + 1]);
      }
      // For example, "a:8443,b:8443" gives two sites, and each is parsed below as host and port.
      String[] sites = opts.get("--sites").split(",");
      O11nHost host = new O11nHost(opts.get("--user"), sites);
      PluginConfig config = host.pluginConfig();
      for (String site : sites) {
         URI lookup = URI.create("https://" + site);
         // Each site is validated and then registered, with the same host, port, lookup path and
         // credentials.
         config.validateConnection(lookup.getHost(), lookup.getPort(), opts.get("--lookupPath"), opts.get("--user"),
               opts.get("--password"));
         config.registerLocalSites(lookup.getHost(), lookup.getPort(), opts.get("--lookupPath"), opts.get("--user"),
               opts.get("--password"));
      }
      config.refresh();
      System.out.println("Sites: " + config.getAllRegisteredInstances());
      // The walk starts at the inventory root (ref null), using the relations the module declares
      // for the root.
      print(host, null, host.module.getRelations(host.module.getInventoryRoot()), "");
      System.exit(0);
   }

   /** Prints the inventory tree below the object, through its finder's relations. */
   private static void print(O11nHost host, InventoryRef ref, Map<String, String> relations, String indent) {
      // For each relation, every child is printed as its type, name and id. The walk then recurses
      // into that child, using a reference built from the relation's type and the child's id and
      // the relations of the child's own class. The indent grows by three spaces per level, and a
      // branch ends when a child declares no relations.
      relations.forEach((relation, type) -> {
         for (Object child : host.children(ref, relation)) {
            ScriptingObject object = (ScriptingObject) child;
            System.out.println(indent + type + " " + object.getName() + " (" + object.getId() + ")");
            print(host, InventoryRef.valueOf(type, object.getId()), relationsOf(child), indent + "   ");
         }
      });
   }

   /** The relations the object's finder annotation declares. */
   private static Map<String, String> relationsOf(Object object) {
      // A LinkedHashMap keeps the annotation's declaration order. If a name repeats, the later
      // type replaces the earlier one but keeps its first position.
      Map<String, String> relations = new LinkedHashMap<>();
      for (VsoRelation relation : object.getClass().getAnnotation(VsoFinder.class).relations()) {
         relations.put(relation.name(), relation.type());
      }
      return relations;
   }

   /** The certificate the server at host:port presents, as the host imports a certificate from a URL. */
   private static X509Certificate certificate(String site) throws Exception {
      SSLContext ssl = SSLContext.getInstance("TLS");
      // A one-element array lets the anonymous trust manager store the chain, because captured
      // locals must be effectively final.
      X509Certificate[][] chain = new X509Certificate[1][];
      // This trust manager accepts any server chain and records it. Null key managers and a null
      // random source select the defaults.
      ssl.init(null, new TrustManager[] {new X509TrustManager() {
         public void checkClientTrusted(X509Certificate[] certs, String authType) {
         }

         public void checkServerTrusted(X509Certificate[] certs, String authType) {
            chain[0] = certs;
         }

         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      }}, null);
      URI uri = URI.create("https://" + site);
      try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(uri.getHost(), uri.getPort())) {
         // The handshake calls checkServerTrusted, which fills chain[0]. Its first element is the
         // server's own certificate.
         socket.startHandshake();
      }
      return chain[0][0];
   }

   private static String thumbprint(X509Certificate certificate) {
      try {
         return SslUtil.computeCertificateThumbprint(certificate);
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /** The host's configuration store of one plug-in, with access to the stores of the others. */
   public static final class Endpoints implements IEndpointConfigurationService {
      /**
       * Only the store made by the no-argument constructor creates this map, and it is not itself
       * entered in the map. Every store created through plugin shares the map, so any of them can
       * reach the others by name.
       */
      private final Map<String, Endpoints> _plugins;
      /**
       * Counts successful saves and deletes. getVersion returns the count as decimal text,
       * starting at "0".
       */
      private final AtomicLong _version = new AtomicLong();
      private final Map<String, IEndpointConfiguration> _entries = new ConcurrentHashMap<>();

      Endpoints() {
         this(new ConcurrentHashMap<>());
      }

      private Endpoints(Map<String, Endpoints> plugins) {
         _plugins = plugins;
      }

      public Endpoints plugin(String name) {
         // computeIfAbsent creates at most one store per name, even when threads call it
         // concurrently.
         return _plugins.computeIfAbsent(name, n -> new Endpoints(_plugins));
      }

      public IEndpointConfiguration getEndpointConfiguration(String id) {
         return _entries.get(id);
      }

      public IEndpointConfiguration newEndpointConfiguration(String id) {
         // The new entry is not stored until it is saved. Saving again with the same id replaces
         // the earlier entry.
         return new Entry(id);
      }

      public void saveEndpointConfiguration(IEndpointConfiguration configuration) {
         _entries.put(configuration.getId(), configuration);
         _version.incrementAndGet();
      }

      public void deleteEndpointConfiguration(String id) throws IOException {
         // Deleting an unknown id throws and leaves the version unchanged.
         if (_entries.remove(id) == null) {
            throw new IOException("No configuration " + id);
         }
         _version.incrementAndGet();
      }

      public Collection<IEndpointConfiguration> getEndpointConfigurations() {
         // Returns a copy, so later saves or deletes do not change the returned collection.
         return new ArrayList<>(_entries.values());
      }

      public IEndpointConfigurationService getEndpointConfigurationServiceForPlugin(String name) {
         return plugin(name);
      }

      public String getVersion() {
         return String.valueOf(_version.get());
      }
   }

   /**
    * Every value is kept as text in one map. setInt stores the decimal form, and passwords share
    * the same keys, so getString and getPassword read the same value.
    */
   private static final class Entry implements IEndpointConfiguration {
      private final String _id;
      private final Map<String, String> _values = new ConcurrentHashMap<>();

      Entry(String id) {
         _id = id;
      }

      public String getId() {
         return _id;
      }

      public String getString(String key) {
         return _values.get(key);
      }

      public Integer getAsInteger(String key) {
         // A missing key gives null. A stored value that is not a decimal integer throws
         // NumberFormatException.
         return _values.containsKey(key) ? Integer.valueOf(_values.get(key)) : null;
      }

      public Boolean getAsBoolean(String key) {
         // Any stored text other than "true" in any case reads as false, so the "enabled" value
         // "true" reads as TRUE.
         return _values.containsKey(key) ? Boolean.valueOf(_values.get(key)) : null;
      }

      public void setString(String key, String value) {
         _values.put(key, value);
      }

      public void setInt(String key, int value) {
         _values.put(key, String.valueOf(value));
      }

      public void setPassword(String key, String value) {
         _values.put(key, value);
      }

      public String getPassword(String key) {
         return _values.get(key);
      }
   }
}

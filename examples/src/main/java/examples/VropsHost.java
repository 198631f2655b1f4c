package examples;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;

import com.integrien.alive.common.adapter3.CollectResult;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.ResourceStatus;
import com.integrien.alive.common.adapter3.TestParam;
import com.integrien.alive.common.adapter3.config.AdapterConfig;
import com.integrien.alive.common.adapter3.config.CertificateConfig;
import com.integrien.alive.common.adapter3.config.CredentialConfig;
import com.integrien.alive.common.adapter3.config.CredentialFieldConfig;
import com.integrien.alive.common.adapter3.config.ResourceConfig;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.integrien.alive.common.adapter3.describe.AdapterDescribe;
import com.vmware.srm.vrops.SrmAdapter;

/**
 * The monitoring host's part for the SRM adapter: installs the adapter's describe file under an
 * adapter home, creates the adapter, gives it an adapter instance (host and port of the SRM's public
 * API, credentials, the server certificate the user accepts) and calls onDescribe, onTest,
 * onConfigure and onCollect twice, accepting the new resources after each collection and printing
 * what each call reports. Options: --host localhost --port 8443 --user U --password P.
 */
public class VropsHost {

   static final String INSTANCE_KIND = "SrmAdapter Instance";

   public static void main(String[] args) throws Exception {
      Map<String, String> opts = options(args);
      String host = opts.get("--host");
      int port = Integer.parseInt(opts.get("--port"));
      SrmAdapter adapter = create(serverCertificate(host, port));
      System.out.println("describe: adapter kind " + adapter.getAdapterKind() + ", resource kinds "
            + adapter.onDescribe().getResourceKinds().keySet());
      ResourceConfig instance = instance(adapter, host, port, opts.get("--user"), opts.get("--password"));
      TestParam test = new TestParam(new AdapterConfig(instance));
      System.out.println("test: " + (adapter.onTest(test) ? "passed" : "failed: " + test.getErrorMsg()));
      adapter.onConfigure(new ResourceStatus(), instance);
      System.out.println("configure: " + status(instance));
      for (int cycle = 1; cycle <= 2; cycle++) {
         CollectResult result = collect(adapter, instance);
         System.out.println("collection " + cycle + ": " + status(instance));
         if (result.getDiscoveryResult() != null) {
            result.getDiscoveryResult().getResources().forEach(r -> System.out.println("  new resource "
                  + r.getResourceKey()));
            result.getDiscoveryResult().getRelationships().forEach((parent, children) -> System.out.println(
                  "  relationships " + parent + " -> " + children));
         }
         result.getMetricData().forEach((key, metrics) -> System.out.println("  metrics " + key + ": " + metrics));
         result.getStateChanges().forEach((key, state) -> System.out.println("  state " + key + ": " + state));
      }
   }

   /** The options given, over the defaults --host localhost --port 8443. */
   static Map<String, String> options(String[] args) {
      Map<String, String> opts = new HashMap<>(Map.of("--host", "localhost", "--port", "8443"));
      for (int i = 0; i + 1 < args.length; i += 2) {
         opts.put(args[i], args[i + 1]);
      }
      return opts;
   }

   /**
    * Installs the describe file (in an adapter home removed when the JVM exits, as the adapter reads
    * it on each onDescribe) and creates the adapter, trusting the certificate (PEM) for its instance.
    */
   public static SrmAdapter create(String certificate) throws Exception {
      Path conf = Files.createDirectories(Files.createTempDirectory("adapters").resolve("SrmAdapter/conf"));
      try (InputStream describe = SrmAdapter.class.getResourceAsStream("/describe.xml")) {
         Files.copy(describe, conf.resolve("describe.xml"));
      }
      FileUtils.forceDeleteOnExit(conf.getParent().getParent().toFile());
      System.setProperty("ADAPTER_HOME", conf.getParent().getParent().toString());
      SrmAdapter adapter = new SrmAdapter();
      AdapterDescribe describe = adapter.onDescribe();
      adapter.setAdapterKind(describe.getAdapterKind());
      adapter.getCertificateMap().put("srm", new CertificateConfig(certificate, false));
      return adapter;
   }

   /** The adapter instance of the SRM at the host and port, with the credentials. */
   public static ResourceConfig instance(SrmAdapter adapter, String host, int port, String user, String password) {
      ResourceKey key = new ResourceKey("SRM " + host + ":" + port, INSTANCE_KIND, adapter.getAdapterKind());
      key.addIdentifier(new ResourceIdentifierConfig("host", host, true));
      key.addIdentifier(new ResourceIdentifierConfig("port", String.valueOf(port), true));
      ResourceConfig instance = new ResourceConfig(key);
      instance.setResourceCredential(new CredentialConfig(List.of(new CredentialFieldConfig("username", user),
            new CredentialFieldConfig("password", password))));
      return instance;
   }

   /** One collection; then the host accepts the new resources the adapter found. */
   public static CollectResult collect(SrmAdapter adapter, ResourceConfig instance) {
      CollectResult result = adapter.newCollectResult();
      adapter.onCollect(instance, adapter.getAdapterCache().getMonitoringResources());
      if (result.getDiscoveryResult() != null) {
         result.getDiscoveryResult().getResources().forEach(adapter.getAdapterCache()::add);
      }
      return result;
   }

   static String status(ResourceConfig instance) {
      return instance.getState() == null ? "ok" : instance.getState() + (instance.getResourceStatusMessage() == null
            ? "" : " " + instance.getResourceStatusMessage());
   }

   /** The certificate (PEM) the server at the host and port presents, as the host shows it to the user to accept. */
   public static String serverCertificate(String host, int port) throws Exception {
      X509TrustManager any = new X509TrustManager() {
         @Override
         public void checkClientTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public void checkServerTrusted(X509Certificate[] chain, String authType) {
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
         }
      };
      SSLContext ssl = SSLContext.getInstance("TLS");
      ssl.init(null, new TrustManager[] {any}, null);
      try (SSLSocket socket = (SSLSocket) ssl.getSocketFactory().createSocket(host, port)) {
         socket.startHandshake();
         return pem(socket.getSession().getPeerCertificates()[0].getEncoded());
      }
   }

   static String pem(byte[] der) {
      return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
   }
}

package examples;

import java.net.URI;
import java.util.Map;

import com.vmware.srm.vcops.connections.utils.CertificateUtils;
import com.vmware.srm.vcops.connections.vmodl.connection.ClientUtils;
import com.vmware.srm.vcops.connections.vmodl.connection.SrmFactory;
import com.vmware.vim.binding.drextapi.ServiceInstance;
import com.vmware.vim.vmomi.core.impl.SslUtil;

/**
 * The 011_vmodl library's example: connects to the SRM's public API with SrmFactory, trusting the
 * server by the certificate thumbprint given with --thumbprint, logs in and prints the local site's name.
 * Without --thumbprint it prints the presented certificate's thumbprint for checking and stops.
 * Options: --host localhost --port 8443 --user U --password P --thumbprint T.
 */
public class VmodlExample {

   public static void main(String[] args) throws Exception {
      Map<String, String> opts = VropsHost.options(args);
      String host = opts.get("--host");
      int port = Integer.parseInt(opts.get("--port"));
      String thumbprint = opts.get("--thumbprint");
      if (thumbprint == null) {
         System.out.println("server thumbprint: " + SslUtil.computeCertificateThumbprint(
               CertificateUtils.getCertificate(VropsHost.serverCertificate(host, port))));
         System.out.println("check it with the server's administrator and pass it with --thumbprint");
         return;
      }
      System.out.println("local site: " + localSiteName(new URI("https", null, host, port, "/vcdr/extapi/sdk", null,
            null), thumbprint, opts.get("--user"), opts.get("--password")));
   }

   /** Logs in to the SRM at the URL whose certificate has the thumbprint and answers the local site's name. */
   public static String localSiteName(URI url, String thumbprint, String user, String password) throws Exception {
      try (SrmFactory factory = new SrmFactory(url, ClientUtils.createVerifier(thumbprint), null)) {
         ServiceInstance si = factory.getServiceInstance();
         si.login(user, password, null);
         try {
            return si.getLocalSiteInfo().getSiteName();
         } finally {
            si.logout();
         }
      }
   }
}

/*
 * Command-line entry point that parses options, builds one endpoint URL from host and port, and
 * runs four commands in a fixed order: probe the SSL connection, load a certificate from a key
 * store, look up the SSO registration, and create a solution user. Each command is a Callable
 * called synchronously, and the certificate and registration it gets feed the final create step. A
 * parse error prints the message and usage and exits with 1; an exception from any command prints
 * its stack trace and exits with 1; success exits with 0.
 */
package com.vmware.srm.client.solutionusertool;

import com.vmware.srm.client.solutionusertool.commands.CreateSolutionUser;
import com.vmware.srm.client.solutionusertool.commands.GetSsoRegistration;
import com.vmware.srm.client.solutionusertool.commands.LoadCertificate;
import com.vmware.srm.client.solutionusertool.commands.ProbeLspp;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;

import java.net.URI;
import java.security.cert.X509Certificate;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;

/**
 * Main command line driven class to register SRM H5 UI Appliance as a solution user.
 */
public final class Main {
   /**
    * Host, key store path, key store password, cert alias, and SSO username and password are
    * required, so parsing fails if any is missing. Port is read as an Integer and defaults to
    * Config.DEFAULT_LSPP_PORT; thumbprint and ssoPrincipal are optional and read back as null when
    * absent.
    */
   private static OptionParser buildCommandLineParser() {
      OptionParser parser = new OptionParser();
      parser.accepts("host", "Host name or IP address of a SSO server")
            .withRequiredArg()
            .required();
      parser.accepts("port")
            .withRequiredArg()
            .ofType(Integer.class)
            .defaultsTo(Config.DEFAULT_LSPP_PORT);
      parser.accepts("thumbprint", "SHA-1 Certificate Thumbprint")
            .withRequiredArg();
      parser.accepts("keyStorePath", "Path to a Java trust store with SU certitifcate")
            .withRequiredArg()
            .required();
      parser.accepts("keyStorePassword", "Password for the Java trust store")
            .withRequiredArg()
            .required();
      parser.accepts("certAlias", "The alias for the SU certificate")
            .withRequiredArg()
            .required();
      parser.accepts("ssoUsername", "Username to use for creating solution user")
            .withRequiredArg()
            .required();
      parser.accepts("ssoPassword", "Password to use for creating solution user")
            .withRequiredArg()
            .required();
      parser.accepts("ssoPrincipal", "Principal to use for creating solution user")
            .withRequiredArg();
      return parser;
   }

   public static void main(String[] args) throws Exception {
      OptionParser parser = buildCommandLineParser();
      OptionSet optSet = null;
      try {
         optSet = parser.parse(args);
      } catch (OptionException oe) {
         System.out.println(oe.getLocalizedMessage());
         parser.printHelpOn(System.out);
         System.exit(1);
         // Ends the method on the failure path so the code below never reads the null optSet.
         return;
      }
      try {
         String lsppHost = (String) optSet.valueOf("host");
         Integer lsppPort = (Integer) optSet.valueOf("port");
         String lsppThumbprint = (String) optSet.valueOf("thumbprint");
         URI lsppUrl = Config.createLsppUrl(lsppHost, lsppPort);

         // Probing first makes a certificate mismatch fail before the key store is read or any SSO
         // work starts, with a message that carries the server's thumbprint.
         ProbeLspp probe = new ProbeLspp(lsppUrl, lsppThumbprint);
         probe.call();

         String storePath = (String) optSet.valueOf("keyStorePath");
         String storePass = (String) optSet.valueOf("keyStorePassword");
         String certAlias = (String) optSet.valueOf("certAlias");
         LoadCertificate load = new LoadCertificate(storePath, storePass, certAlias);
         X509Certificate cert = load.call();

         // Uses the same URL and thumbprint as the probe; the registration it returns supplies the
         // admin endpoint for the create step.
         GetSsoRegistration getSsoReg = new GetSsoRegistration(lsppUrl, lsppThumbprint);
         LsppService ssoReg = getSsoReg.call();

         String ssoUser = (String) optSet.valueOf("ssoUsername");
         String ssoPass = (String) optSet.valueOf("ssoPassword");
         // Null when the option is omitted; CreateSolutionUser then uses its default principal.
         String ssoPrincipal = (String) optSet.valueOf("ssoPrincipal");
         CreateSolutionUser createSU =
               new CreateSolutionUser(ssoReg, ssoUser, ssoPass, cert, ssoPrincipal);
         createSU.call();

         System.exit(0);
      } catch (Exception e) {
         e.printStackTrace();
         System.exit(1);
      }
   }
}

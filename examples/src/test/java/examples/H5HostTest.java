/*
 * Checks the H5 host's getSrmSiteNames request for each site's SRM, using one fixture shared by
 * the class. The fixture starts sites A and B and the host, and is closed after the last test.
 * Each answer is read as raw JSON text, and each assertion looks for the expected site name in it.
 */
package examples;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The H5 host logged in to stand-in site A answers the plug-in's requests. */
public class H5HostTest {

   private static HostFixture _fixture;

   @BeforeClass
   public static void start() throws Exception {
      _fixture = new HostFixture();
   }

   @AfterClass
   public static void stop() throws Exception {
      _fixture.close();
   }

   @Test
   public void answersTheSiteNamesOfTheSrmPair() throws Exception {
      String srm = HostFixture.moRef("DrServiceInstance", "DrServiceInstance", _fixture.srmGuid(true));
      String answer = _fixture.postRaw("getSrmSiteNames", srm);
      assertTrue(answer, answer.contains("\"localSiteName\":\"Site-A\"") && answer.contains("\"remoteSiteName\":\"Site-B\""));
   }

   @Test
   public void answersForThePairedSrmOnceSignedInToItsSite() throws Exception {
      String srm = HostFixture.moRef("DrServiceInstance", "DrServiceInstance", _fixture.srmGuid(false));
      // With the serverGuid query naming site B's SRM, the answer must give Site-B as the local
      // site name.
      String answer = _fixture.postRaw("getSrmSiteNames?serverGuid=" + _fixture.srmGuid(false), srm);
      assertTrue(answer, answer.contains("\"localSiteName\":\"Site-B\""));
   }
}

/*
 * Tests how SrmAdapterUtil.createAdapterDescribe chooses the describe.xml path, with
 * AdapterDescribe.make statically mocked through PowerMock so that no file is read. One test
 * leaves make unstubbed. The others stub make for one exact path and use assertSame, so they pass
 * only if the code asks for that path and returns the stubbed instance itself.
 */
package com.vmware.srm.vrops.util;

import com.integrien.alive.common.adapter3.describe.AdapterDescribe;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.powermock.api.mockito.PowerMockito;
import org.powermock.core.classloader.annotations.PrepareForTest;
import org.powermock.modules.junit4.PowerMockRunner;

/**
 * SrmAdapterUtil testing.
 */
@RunWith(PowerMockRunner.class)
public class SrmAdapterUtilTest {

   @Test
   @PrepareForTest(AdapterDescribe.class)
   public void createAdapterDescribeTestNullNoAdapterDescribe() {
      SrmAdapterUtil srmAdapterUtil = new SrmAdapterUtil();
      // An unstubbed static mock returns null, so the expected null result comes straight from
      // make.
      PowerMockito.mockStatic(AdapterDescribe.class);

      AdapterDescribe adapterDescribe = srmAdapterUtil.createAdapterDescribe();

      Assert.assertNull(adapterDescribe);
   }

   @Test
   @PrepareForTest(AdapterDescribe.class)
   public void createAdapterDescribeTestAdapterDescribeCreatedWithAdapterHome() {
      System.clearProperty("user.dir");
      // With ADAPTER_HOME set, the expected path is that home followed by the SrmAdapter, conf and
      // describe.xml segments.
      String describeXmlPath = File.separator + "SrmAdapter" + File.separator + "conf" + File.separator
            + "describe.xml";
      System.setProperty("ADAPTER_HOME", "");
      PowerMockito.mockStatic(AdapterDescribe.class);
      PowerMockito.mockStatic(System.class);

      AdapterDescribe adapterDescribeExpected = new AdapterDescribe();
      PowerMockito.when(AdapterDescribe.make(describeXmlPath)).thenReturn(adapterDescribeExpected);

      SrmAdapterUtil srmAdapterUtil = new SrmAdapterUtil();
      Assert.assertSame(adapterDescribeExpected, srmAdapterUtil.createAdapterDescribe());
   }

   @Test
   @PrepareForTest(AdapterDescribe.class)
   public void createAdapterDescribeTestAdapterDescribeCreatedWithUserDirectory() {
      // Clearing ADAPTER_HOME selects the other branch, where the path is the user.dir value
      // followed by the separator and describe.xml.
      System.clearProperty("ADAPTER_HOME");
      String describeXmlPath = File.separator + "describe.xml";
      String emptyString = System.getProperty("user.dir", "");
      PowerMockito.mockStatic(AdapterDescribe.class);
      PowerMockito.mockStatic(System.class);


      AdapterDescribe adapterDescribeExpected = new AdapterDescribe();
      PowerMockito.when(AdapterDescribe.make(emptyString + describeXmlPath)).thenReturn(adapterDescribeExpected);

      SrmAdapterUtil srmAdapterUtil = new SrmAdapterUtil();
      Assert.assertSame(adapterDescribeExpected, srmAdapterUtil.createAdapterDescribe());
   }
}

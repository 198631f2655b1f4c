package com.vmware.srm.vrops.util;

import com.integrien.alive.common.adapter3.describe.AdapterDescribe;

import java.io.File;

/**
 * Helpers of the adapter.
 */
public class SrmAdapterUtil {

   /**
    * The describe of the adapter from ADAPTER_HOME/SrmAdapter/conf/describe.xml where the host sets
    * ADAPTER_HOME, else from describe.xml in the working directory; null when it cannot be read.
    */
   public AdapterDescribe createAdapterDescribe() {
      String adapterHome = System.getProperty("ADAPTER_HOME");
      String path = adapterHome != null
            ? adapterHome + File.separator + "SrmAdapter" + File.separator + "conf" + File.separator + "describe.xml"
            : System.getProperty("user.dir", "") + File.separator + "describe.xml";
      return AdapterDescribe.make(path);
   }
}

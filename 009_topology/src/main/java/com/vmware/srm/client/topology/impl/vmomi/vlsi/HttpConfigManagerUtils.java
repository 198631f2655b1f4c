/*
 * Holds one shared HttpConfigurationManager in COMMON_MANAGER, whose subclass exposes the
 * protected HTTP configuration to outside callers.
 */
package com.vmware.srm.client.topology.impl.vmomi.vlsi;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;

public class HttpConfigManagerUtils {

   public static final CommonHttpConfigurationManager COMMON_MANAGER = new CommonHttpConfigurationManager();

   public static final class CommonHttpConfigurationManager extends HttpConfigurationManager {
      public HttpConfiguration getConfiguration(){
         return _httpConfiguration;
      }
   }
}

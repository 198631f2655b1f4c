/* Stand-in for the monitoring host's adapter SDK: the host's request to test an adapter instance's settings. */
package com.integrien.alive.common.adapter3;

import com.integrien.alive.common.adapter3.config.AdapterConfig;

public class TestParam {

   private final AdapterConfig _adapterConfig;
   private String _errorMsg;

   public TestParam(AdapterConfig adapterConfig) {
      _adapterConfig = adapterConfig;
   }

   public AdapterConfig getAdapterConfig() {
      return _adapterConfig;
   }

   public String getErrorMsg() {
      return _errorMsg;
   }

   public void setErrorMsg(String errorMsg) {
      _errorMsg = errorMsg;
   }
}

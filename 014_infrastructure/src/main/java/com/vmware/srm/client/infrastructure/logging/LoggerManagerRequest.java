package com.vmware.srm.client.infrastructure.logging;

import java.io.Serializable;

/** A request to set the level of a logger, sent serialized to the plug-in. */
public class LoggerManagerRequest implements Serializable {

   private static final long serialVersionUID = 1L;

   private String _category;
   private String _logLevel;

   public String getCategory() {
      return _category;
   }

   public void setCategory(String category) {
      _category = category;
   }

   public String getLogLevel() {
      return _logLevel;
   }

   public void setLogLevel(String logLevel) {
      _logLevel = logLevel;
   }
}

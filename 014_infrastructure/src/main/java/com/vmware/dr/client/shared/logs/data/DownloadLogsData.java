package com.vmware.dr.client.shared.logs.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * A generated log bundle ready for download: its key, type and size in bytes.
 */
public class DownloadLogsData implements DrData {
   private String _key;
   private String _type;
   private long _size;

   public String getKey() {
      return _key;
   }

   public void setKey(String key) {
      _key = key;
   }

   public String getType() {
      return _type;
   }

   public void setType(String type) {
      _type = type;
   }

   public long getSize() {
      return _size;
   }

   public void setSize(long size) {
      _size = size;
   }
}

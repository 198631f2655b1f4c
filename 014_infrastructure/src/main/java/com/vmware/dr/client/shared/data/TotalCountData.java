package com.vmware.dr.client.shared.data;

import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Number of objects, sent to the client as text.
 */
public class TotalCountData implements DrData {
   private String _count;

   public TotalCountData() {
   }

   public TotalCountData(String count) {
      _count = count;
   }

   public String getCount() {
      return _count;
   }

   public void setCount(String count) {
      _count = count;
   }
}

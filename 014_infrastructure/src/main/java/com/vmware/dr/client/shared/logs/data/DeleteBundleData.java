package com.vmware.dr.client.shared.logs.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Input of the log bundle deletion: the site that holds the bundle and the bundle key.
 */
public class DeleteBundleData implements DrData {
   private MoRefData _siteReference;
   private String _key;

   public MoRefData getSiteReference() {
      return _siteReference;
   }

   public void setSiteReference(MoRefData siteReference) {
      _siteReference = siteReference;
   }

   public String getKey() {
      return _key;
   }

   public void setKey(String key) {
      _key = key;
   }
}

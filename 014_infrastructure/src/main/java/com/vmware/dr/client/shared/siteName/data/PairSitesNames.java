/*
 * Holds the answer of both site-names handlers: a local and a remote site name, each with a
 * matching reference. All members are plain accessors; VcSiteNamesDataHandler leaves the remote
 * fields null when there is no pair.
 */
package com.vmware.dr.client.shared.siteName.data;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;

/**
 * Names and references of the two sites of a pair, seen from the local one.
 */
public class PairSitesNames implements DrData {
   private String _localSiteName;
   private String _remoteSiteName;
   /**
    * The SRM handler copies these references from SitesNameProvider's result; the vCenter handler
    * builds ServiceInstance references from the vCenter guids.
    */
   private MoRefData _localSiteRef;
   private MoRefData _remoteSiteRef;

   public String getLocalSiteName() {
      return _localSiteName;
   }

   public void setLocalSiteName(String localSiteName) {
      _localSiteName = localSiteName;
   }

   public String getRemoteSiteName() {
      return _remoteSiteName;
   }

   public void setRemoteSiteName(String remoteSiteName) {
      _remoteSiteName = remoteSiteName;
   }

   public MoRefData getLocalSiteRef() {
      return _localSiteRef;
   }

   public void setLocalSiteRef(MoRefData localSiteRef) {
      _localSiteRef = localSiteRef;
   }

   public MoRefData getRemoteSiteRef() {
      return _remoteSiteRef;
   }

   public void setRemoteSiteRef(MoRefData remoteSiteRef) {
      _remoteSiteRef = remoteSiteRef;
   }
}

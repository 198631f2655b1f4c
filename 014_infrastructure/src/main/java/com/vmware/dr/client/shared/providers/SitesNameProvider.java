package com.vmware.dr.client.shared.providers;

import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.ObjectSpecBuilder;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds the names of a site and of its paired site to a property collector query. The query starts
 * at the DrServiceInstance of the site and reaches the remote site through the site manager.
 */
public final class SitesNameProvider {
   static final String SI_TYPE = "DrServiceInstance";
   private static final String SITE_NAME = "content.siteName";
   private static final String REMOTE_SITE_TYPE = "DrSiteRemoteSite";

   /**
    * Site names and references found in a query result. The references are DrServiceInstance
    * references of the two SRM servers.
    */
   public static class SitesNamesResult {
      public String localSiteName;
      public String remoteSiteName;
      public MoRefData localSiteRef;
      public MoRefData remoteSiteRef;
   }

   private SitesNameProvider() {
   }

   public static ObjectSpec getObjectSpecs(ManagedObjectReference siteRef) {
      ObjectSpecBuilder builder = new ObjectSpecBuilder(siteRef, false);
      builder.traverseTo("content.siteManager", true).traverseTo("remoteSiteList", false);
      return builder.build();
   }

   /**
    * Returns a new modifiable list on each call.
    */
   public static List<PropertySpec> getPropertySpecs() {
      List<PropertySpec> result = new ArrayList<>();
      result.add(PCUtil.createPropertySpec(SI_TYPE, SITE_NAME));
      result.add(PCUtil.createPropertySpec(REMOTE_SITE_TYPE, "name", "uuid"));
      return result;
   }

   /**
    * Reads the first service instance and the first remote site of the result; a part that is
    * missing leaves its fields null.
    */
   public static SitesNamesResult getResult(PcResult pcResult) {
      SitesNamesResult result = new SitesNamesResult();
      for (ManagedObjectReference ref : pcResult.getMoRefs()) {
         if (SI_TYPE.equals(ref.getType()) && result.localSiteRef == null) {
            result.localSiteRef = new MoRefData(ref);
            result.localSiteName = pcResult.tryGetProperty(ref, SITE_NAME);
         } else if (REMOTE_SITE_TYPE.equals(ref.getType()) && result.remoteSiteRef == null) {
            String uuid = pcResult.tryGetProperty(ref, "uuid");
            result.remoteSiteName = pcResult.tryGetProperty(ref, "name");
            result.remoteSiteRef = uuid == null ? null : new MoRefData(SI_TYPE, SI_TYPE, uuid);
         }
      }
      return result;
   }
}

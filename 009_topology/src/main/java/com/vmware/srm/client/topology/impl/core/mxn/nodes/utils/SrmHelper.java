/*
 * Reads the pairing state of an SRM server's remote site and packs it into a PairInfo.
 * getPairInfoFor first fetches the service content. It then asks that server's property collector
 * for a fixed set of remote-site properties, reached by a traversal from the site manager to its
 * remote site list, and converts the first returned object. A remote site flagged for reconnection
 * yields only its reference, UUID and the repair flag; otherwise the lookup service, VC and SRM
 * URLs are built from the returned connection spec, host and port.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.utils.Exceptions;
import com.vmware.vim.binding.dr.site.ConnectionSpec;
import com.vmware.vim.binding.dr.site.EndpointSslInfo;
import com.vmware.vim.binding.dr.site.ServiceSslInfo;
import com.vmware.vim.binding.dr.site.SiteInfo;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;

public class SrmHelper {

   /**
    * Plain result holder whose fields stay null when the remote site did not report them or when
    * the repair case returns early.
    */
   public static class PairInfo {
      public boolean repairNeeded;

      public URI lsppUrl;
      public String lsppThumbprint;

      public URI vcUrl;
      public String vcUuid;
      public String vcName;

      public URI srmUrl;
      public String srmUuid;
      public String serviceTypeId;
      public String srmName;

      /**
       * Reference to the remote site object itself, set whenever a remote site was returned,
       * including the repair case.
       */
      public ManagedObjectReference remoteSiteRef;

      @Override
      public String toString() {
         return "PairInfo {" +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("repairNeeded = ", repairNeeded), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("lsppUrl = ", lsppUrl), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("lsppThumbprint = ", lsppThumbprint), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("vcUrl = ", vcUrl), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("vcUuid = ", vcUuid), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("vcName = ", vcName), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("srmUrl = ", srmUrl), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("srmUuid = ", srmUuid), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("serviceTypeId = ", serviceTypeId), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("srmName = ", srmName), false) + "," +
                  StringUtil.indent( "\n" + StringUtils.toStringMemberObject("remoteSiteRef = ", remoteSiteRef), false) +
               "\n}";
      }
   }


   /**
    * Get pair-related info from the SrmService object.
    * Handles incomplete/broken pair setup.
    */
   public static Promise<PairInfo> getPairInfoFor(SrmService service) {
      // The content call has to finish first, since it supplies both the site manager that roots
      // the query and the property collector reference turned into a stub on the same service.
      return service.getContent()
            .thenCompose(content -> {
               FilterSpec fs = getRemoteSiteSpec(content.getSiteManager());
               PropertyCollector pc = (PropertyCollector) service.createStub(content.getPropertyCollector());

               // retrieveContents reports through this future-backed promise, which becomes the
               // next stage so that createInfoFromPcResult runs on the collector's answer.
               FuturePromise<ObjectContent[]> rcResult = new FuturePromise<>();
               pc.retrieveContents(
                     new FilterSpec[] { fs },
                     rcResult);

               return rcResult;
            })
            .thenApply(SrmHelper::createInfoFromPcResult);
   }

   private static FilterSpec getRemoteSiteSpec(ManagedObjectReference siteManager) {
      TraversalSpec toRemoteSiteList = new TraversalSpec(
            "toRemoteSite",
            getTypeName("DrSiteSiteManager"),
            "remoteSiteList",
            false,
            null);
      // The true skip flag leaves the site manager itself out of the results, so only objects
      // reached through the remoteSiteList traversal are reported.
      ObjectSpec os = new ObjectSpec(siteManager, true, new SelectionSpec[] { toRemoteSiteList });

      String[] pathset = new String[] {
            "connectionSpec",
            "reconfigureConnectionNeeded",
            "host",
            "port",
            "uuid",
            "serviceTypeId",
            "name",
            "info"
      };

      // With all set to false, only the listed paths are collected from each DrSiteRemoteSite, and
      // createInfoFromPcResult reads exactly these names.
      PropertySpec ps = new PropertySpec(getTypeName("DrSiteRemoteSite"), false, pathset);

      return new FilterSpec(
            new PropertySpec[] { ps },
            new ObjectSpec[] { os },
            false);
   }

   private static PairInfo createInfoFromPcResult(ObjectContent[] objContent) {
      // No remote site yields an empty PairInfo with repairNeeded false and every other field
      // null.
      if (ArrayUtils.isEmpty(objContent)) {
         return new PairInfo();
      }

      // Only the first remote site is examined; any further ObjectContent entries are ignored.
      ObjectContent content = objContent[0];
      if (ArrayUtils.isNotEmpty(content.getMissingSet())) {
         // A property that could not be read is rethrown as a runtime exception from this stage
         // instead of producing partial info.
         Exception err = content.getMissingSet()[0].getFault();
         throw Exceptions.getRuntimeException(err);
      }

      ConnectionSpec spec = null;
      Boolean repairNeeded = null;
      String srmHost = null;
      Integer srmPort = null;
      String srmUuid = null;
      String srmName = null;
      String serviceTypeId = null;
      String vcName = null;
      // Properties arrive as name/value pairs in no fixed order, so each one is matched by name
      // and cast to its known type.
      for (DynamicProperty dp : content.getPropSet()) {
         String propName = dp.getName();
         Object propValue = dp.getVal();

         if ("connectionSpec".equals(propName)) {
            spec = (ConnectionSpec) propValue;
         } else if ("host".equals(propName)) {
            srmHost = (String) propValue;
         } else if ("port".equals(propName)) {
            srmPort = (Integer) propValue;
         } else if ("uuid".equals(propName)) {
            srmUuid = (String) propValue;
         } else if ("serviceTypeId".equals(propName)) {
            serviceTypeId = (String) propValue;
         } else if ("name".equals(propName)) {
            srmName = (String) propValue;
         } else if ("reconfigureConnectionNeeded".equals(propName)) {
            repairNeeded = (Boolean) propValue;
         } else if ("info".equals(propName)) {
            vcName = ((SiteInfo)propValue).getVcName();
         }
      }

      PairInfo info = new PairInfo();
      info.remoteSiteRef = content.getObj();
      info.srmUuid = srmUuid;

      // A pair that needs reconnection returns before connectionSpec is required, so a broken
      // pairing without a spec still yields info.
      if (Boolean.TRUE.equals(repairNeeded)) {
         info.repairNeeded = true;
         return info;
      }

      // Past the repair check a connection spec is mandatory, and Validate throws
      // IllegalArgumentException when it is absent.
      Validate.notNull(spec, "connectionSpec");
      try {
         info.lsppUrl = new URI(
               "https",
               null,
               spec.getAddress(),
               spec.getPort() == null ? Config.DEFAULT_LSPP_PORT : spec.getPort(),
               "/lookupservice/sdk",
               null,
               null);
      } catch (URISyntaxException e) {
         throw Exceptions.getRuntimeException(e);
      }
      info.lsppThumbprint = spec.getThumbprint();
      info.vcUuid = spec.getVcInstanceId();
      info.vcUrl = getVcURI(spec);

      try {
         info.srmUrl = new URI(
               "https",
               null,
               srmHost,
               srmPort,
               null,
               null,
               null);
      } catch (URISyntaxException e) {
         throw Exceptions.getRuntimeException(e);
      }
      info.serviceTypeId = serviceTypeId;
      info.srmName = srmName;
      info.vcName = vcName;

      return info;
   }

   private static TypeName getTypeName(String wsdlType) {
      // Resolves the type by its WSDL name through the global VMODL type map, because the property
      // collector specs take TypeName objects.
      VmodlType type = VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlType);
      return new TypeNameImpl(type);
   }

   private static URI getVcURI(ConnectionSpec spec) {
      // Fallback used when no matching endpoint is listed, so a conversion that returns always
      // sets vcUrl.
      URI result = URI.create("unknown:443");

      if (ArrayUtils.isNotEmpty(spec.sslInfo)) {
         for (ServiceSslInfo sslInfo : spec.sslInfo) {
            if (! ArrayUtils.isEmpty(sslInfo.endpointSslInfo)) {
               for (EndpointSslInfo ep : sslInfo.endpointSslInfo) {
                  // The first endpoint with protocol vmomi and type com.vmware.vim, across all SSL
                  // infos, wins; services with an empty endpoint array are skipped.
                  if ("vmomi".equals(ep.protocol) && "com.vmware.vim".equals(ep.type)) {
                     result = URI.create(ep.url);
                     return result;
                  }
               }
            }
         }
      }

      return result;
   }
}

/*
 * Reads pairing records from an HMS service and returns them as a promise. It fetches the service
 * content, builds a SiteManager stub from it, calls getHmsInfo, and converts each HmsServer.Info
 * entry into an immutable PairInfo. Any other entry type is skipped. A null or empty answer gives
 * an empty list.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.HmsNode;
import com.vmware.vim.binding.hms.remote.ForeignSiteParams;
import com.vmware.vim.binding.hms.remote.HmsServer;
import com.vmware.vim.binding.hms.remote.ServerInfo;
import com.vmware.vim.binding.hms.remote.SiteManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmsHelper {
   /**
    * Messages go to the logger named after HmsNode, not HmsHelper.
    */
   private static final Logger LOGGER =
         LoggerFactory.getLogger(HmsNode.class);

   /**
    * Immutable snapshot of one paired server, keyed by the reference that SiteManager returned for
    * it.
    */
   public static final class PairInfo {
      public final URI lsppUrl;
      public final String lsppThumbprint;
      public final String hmsUuid;
      public final String name;
      public final String vcGuid;
      public final String vcName;
      public final ManagedObjectReference remoteServerVmomiRef;

      /**
       * Only lsppUrl is parsed; a malformed string throws URISyntaxException, and the other values
       * are stored as given.
       */
      PairInfo(String lsppUrl, String lsppThumbprint,
            String hmsUuid, String name, String vcGuid, String vcName,
            ManagedObjectReference remoteServerVmomiRef)
            throws URISyntaxException {
         this.lsppUrl = new URI(lsppUrl);
         this.lsppThumbprint = lsppThumbprint;
         this.hmsUuid = hmsUuid;
         this.name = name;
         this.vcGuid = vcGuid;
         this.vcName = vcName;
         this.remoteServerVmomiRef = remoteServerVmomiRef;
      }

      @Override
      public String toString() {
         // Gives a multi-line form with one indented line per field, for log messages.
         return "PairInfo {" +
               StringUtil.indent("\n" + StringUtils.toStringMemberObject("lsppUrl = ", this.lsppUrl), false) + "," +
               StringUtil.indent("\n" + StringUtils.toStringMemberObject("lsppThumbprint = ", this.lsppThumbprint), false) + "," +
               StringUtil.indent("\n" + StringUtils.toStringMemberObject("hmsUuid = ", this.hmsUuid), false)  + "," +
               StringUtil.indent("\n" + StringUtils.toStringMemberObject("name = ", this.name), false) + "," +
               StringUtil.indent("\n" + StringUtils.toStringMemberObject("vcGuid = ", this.vcGuid), false)  + "," +
               StringUtil.indent("\n" + StringUtils.toStringMemberObject("vcName = ", this.vcName), false)  + "," +
               StringUtil.indent("\n" + StringUtils.toStringMemberObject("remoteServerVmomiRef = ", this.remoteServerVmomiRef), false) +
               "\n}";
      }
   }

   public static Promise<List<PairInfo>> getPairInfos(HmsService service) {

      return service.getContent().thenCompose(sc -> {
         SiteManager siteManager = (SiteManager) service.createStub(sc.getSiteManager());

         FuturePromise<SiteManager.ServerInfoKeyedValue[]> result = new FuturePromise<>();
         siteManager.getHmsInfo(null, result);
         return result;
      }).thenApply(keyInfos -> {
         // ArrayUtils.isEmpty is true both for a null array and for a zero-length one, so neither
         // reaches the loop.
         if (ArrayUtils.isEmpty(keyInfos)) {
            return Collections.emptyList();
         }

         List<PairInfo> result = new ArrayList<>(keyInfos.length);

         for (int i = 0; i < keyInfos.length; i++) {
            SiteManager.ServerInfoKeyedValue keyInfo = keyInfos[i];
            ServerInfo si = keyInfo.getValue();
            // Entries whose value is not an HmsServer.Info are dropped, so the list can be shorter
            // than the array. For example, three entries with one non-HMS value give two
            // PairInfos.
            if (HmsServer.Info.class.isInstance(si)) {
               HmsServer.Info hmsInfo = (HmsServer.Info) si;

               // This fixed placeholder stays when the connection params are not
               // ForeignSiteParams, so only that subtype gives a real VC uuid.
               String vcGuid = "unknownPairVcGuid";
               if (hmsInfo.getConnectionParams() instanceof ForeignSiteParams) {
                  vcGuid = ((ForeignSiteParams) hmsInfo.getConnectionParams()).getVcUuid();
               }

               String vcName = hmsInfo.getPairedVcSiteName();
               // Only null is replaced, with an empty string after a warning; an empty name from
               // the server is kept as it is.
               if (vcName == null) {
                  LOGGER.warn("Hms server at '{}' returned empty "
                        + "remote Vc name: '{}", service.getServerUrl(), hmsInfo);
                  vcName = "";
               }

               PairInfo info;

               // One malformed URI turns into a runtime exception that fails the whole promise, so
               // callers never get a partial list.
               try {
                  info =
                        new PairInfo(
                              hmsInfo.getConnectionParams().getUri(),
                              hmsInfo.getConnectionParams().getThumbprint(),
                              hmsInfo.getUuid(), hmsInfo.getName(), vcGuid, vcName,
                              keyInfo.getKey());
               } catch (URISyntaxException e) {
                  throw Exceptions.getRuntimeException(e);
               }

               result.add(info);
            }
         }

         return result;
      });
   }

}

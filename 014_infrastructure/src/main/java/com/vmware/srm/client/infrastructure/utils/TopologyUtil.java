package com.vmware.srm.client.infrastructure.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.exceptions.ExceptionUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * SRM servers, their services and VCs in the topology. The flag "remote" picks the paired site of
 * the given server instead of the server itself; it fails for a server that is not paired.
 */
public class TopologyUtil {

   /** The SRM service owning objRef, or its pair. */
   public static Promise<SrmService> getSrmService(SrmServersView view,
         ManagedObjectReference objRef, boolean remote) {
      return getSrmServer(view, objRef.getServerGuid(), remote).thenApply(SrmServer::service);
   }

   /** The SRM service of the request, or its pair. */
   public static Promise<SrmService> getSrmService(SrmRequestContext ctx, boolean remote) {
      return getSrmServer(ctx, remote).thenApply(SrmServer::service);
   }

   public static Promise<SrmServer> getSrmServer(SrmRequestContext ctx, boolean remote) {
      return select(ctx.extServer(), remote);
   }

   public static Promise<SrmServer> getSrmServer(SrmServersView view, String srmGuid,
         boolean remote) {
      return view.getSrmBy(srmGuid).thenCompose(srm -> select(srm, remote));
   }

   /** The VC of the request's SRM server, or the VC of its pair. */
   public static Promise<VcServer> getVc(SrmRequestContext ctx, boolean remote) {
      SrmServersView view = ctx.view();
      SrmServer srm = ctx.extServer();
      return getVc(view, srm, remote);
   }

   public static Promise<VcServer> getVc(SrmServersView view, String srmGuid, boolean remote) {
      return view.getSrmBy(srmGuid).thenCompose(srm -> getVc(view, srm, remote));
   }

   private static Promise<VcServer> getVc(SrmServersView view, SrmServer srm, boolean remote) {
      if (!remote) {
         return Promises.resolve(srm.vc());
      }
      return srm.getPair().thenCompose(pair -> {
         if (pair == null) {
            throw ExceptionUtil.getSrmNotPairedException(srm.guid());
         }
         return view.getVcBy(pair.pairVcGuid());
      });
   }

   private static Promise<SrmServer> select(SrmServer srm, boolean remote) {
      if (!remote) {
         return Promises.resolve(srm);
      }
      return srm.getPair().thenCompose(pair -> {
         if (pair == null) {
            throw ExceptionUtil.getSrmNotPairedException(srm.guid());
         }
         return pair.getPairServer();
      });
   }

   /** Logs the session in to the paired site of the SRM server owning objRef. */
   public static Promise<Void> loginRemoteSite(SrmServersView view, ManagedObjectReference objRef) {
      return view.getSrmBy(objRef.getServerGuid()).thenCompose(TopologyUtil::loginRemoteSite);
   }

   /** Logs the session in to the paired site of srm; nothing to do when it is not paired. */
   public static Promise<Void> loginRemoteSite(SrmServer srm) {
      return srm.getPair().thenCompose(pair -> pair == null
            ? Promises.<Void>resolve(null) : pair.remoteLogin());
   }

   /**
    * Operations on either site of a pair need the session on both, so the paired site of srm is
    * logged in to whichever site the operation addresses.
    */
   public static Promise<Void> loginRemoteSite(SrmServer srm, boolean remote) {
      return loginRemoteSite(srm);
   }
}

/*
 * Represents the remote SRM of a pairing found in SRM pair info. The constructor passes the LSPP
 * URL, thumbprint, local guid and remote SRM uuid to the base pair node. createPairSetup copies
 * the pair info into an SrmPairSetupImpl and records it. getRemoteLoginSupplier returns a task
 * that logs the local SRM session into the remote site. The task first checks the current
 * session's remote sites and skips the login when the pair's site is already present. Otherwise it
 * logs in by token and treats AlreadyLoggedInFault as success.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.PairSetupPublisher;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.SrmHelper;
import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.srm.client.topology.impl.view.availability.srm.SrmPairSetupImpl;
import com.vmware.srm.client.topology.impl.view.availability.srm.SrmServerImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.srm.SrmServiceImpl;
import com.vmware.vim.binding.dr.SessionManager;
import com.vmware.vim.binding.dr.UserSession;
import com.vmware.vim.binding.dr.fault.AlreadyLoggedInFault;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SrmPairNode extends BasePairNode<SrmServerImpl, SrmPairSetupImpl, SrmHelper.PairInfo> {
   private static final Logger LOGGER = LoggerFactory.getLogger(SrmPairNode.class);

   SrmPairNode(SrmServerImpl srm, SrmHelper.PairInfo pairInfo) {
      // The local id comes from the SRM server and the remote id comes from the pair info.
      super(pairInfo.lsppUrl, pairInfo.lsppThumbprint, srm.guid(), pairInfo.srmUuid, srm,
            pairInfo, new PairSetupPublisher<>(srm, 1));
   }

   @Override
   protected SrmPairSetupImpl createPairSetup(
         NodeContext context, ServersViewImpl view, SrmServerImpl server, SrmHelper.PairInfo pairInfo) {

      SrmPairSetupImpl ps =  new SrmPairSetupImpl(view, server,
            pairInfo.lsppUrl, pairInfo.lsppThumbprint,
            pairInfo.srmUrl, pairInfo.srmName, pairInfo.srmUuid,
            pairInfo.vcUuid, pairInfo.vcName,
            pairInfo.remoteSiteRef, pairInfo.vcUrl);

      context.getRecorder().recordSrmPair(ps);

      return ps;
   }

   /**
    * Each get() call runs a fresh session check and, if needed, a login; no result is cached
    * between calls.
    */
   private static class LoginRemoteSiteTask implements PairSetupImpl.RemoteLoginSupplier {
      private final SrmPairSetupImpl _pairSetup;
      private final TokenProvider _provider;

      LoginRemoteSiteTask(SrmPairSetupImpl pairSetup, TokenProvider provider) {
         _pairSetup = pairSetup;
         _provider = provider;
      }

      @Override
      public Promise<Void> get() {
         // Assumes the pair's local server exposes an SrmServiceImpl, which is needed for
         // getContent and createStub.
         SrmServiceImpl service = (SrmServiceImpl)_pairSetup.server().service();

         return service.getContent()
               .thenCompose(content -> {

                  final SessionManager smStub = (SessionManager) service.createStub(content.getSessionManager());

                  // check if current session is already logged into remote site
                  FuturePromise<UserSession> promise = new FuturePromise<>();
                  // The call reports its result through the callback; the FuturePromise turns that
                  // into a promise chain.
                  smStub.getCurrentSession(promise);

                  return promise.thenCompose(currentSession -> {

                     // Without a current session the local side is not authenticated. The task
                     // rejects with NotAuthenticated before attempting any remote login.
                     if (currentSession == null) {
                        return Promises.reject(new NotAuthenticated());
                     }

                     // Sites are matched by MoRef value only. If the pair's reference value also
                     // appears in the session's remote sites, the task resolves without a login. A
                     // null array goes straight to login.
                     ManagedObjectReference[] remoteSites = currentSession.getRemoteSites();
                     if (remoteSites != null) {
                        ManagedObjectReference remoteSiteRef = _pairSetup.pairServerVmomiRef();
                        for (ManagedObjectReference rs : remoteSites) {
                           if (remoteSiteRef.getValue().equals(rs.getValue())) {

                              LOGGER.info("Already logged in site '{}'", remoteSiteRef);

                              return Promises.resolve(null);
                           }
                        }
                     }

                     // The session manager stub gets token authentication before the remote login
                     // call, so the login runs as the token's user.
                     return _provider.createLoginStub(smStub)
                          .thenCompose(sm -> {

                              FuturePromise<Void> result = new FuturePromise<>();
                              sm.loginRemoteSiteByToken(_pairSetup.pairServerVmomiRef(), L10N.getLocaleId(), result);

                              return result;
                          })
                     .materialize()
                     .thenCompose(pr -> {

                            // Let's try to recover it in case of AlreadyLoggedInFault
                            if (pr.isSuccessful()) {
                               return Promises.resolve(null);
                            }

                            // materialize turns success and failure into one result. A concurrent
                            // login that finished first, reported as AlreadyLoggedInFault,
                            // therefore counts as success, while any other error is rethrown
                            // unchanged.
                            Exception cause = pr.getError();
                            if (cause instanceof AlreadyLoggedInFault) {
                               return Promises.resolve(null);
                            } else {
                               return Promises.reject(cause);
                            }
                     });
                  });
               });
      }
   }

   @Override
   protected PairSetupImpl.RemoteLoginSupplier getRemoteLoginSupplier(SrmPairSetupImpl ps, TokenProvider tp) {
      // A new task for each call, bound to this pair setup and token provider.
      return new LoginRemoteSiteTask(ps, tp);
   }
}

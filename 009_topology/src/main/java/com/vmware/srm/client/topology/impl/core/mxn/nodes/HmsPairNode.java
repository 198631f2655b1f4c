/*
 * Represents one HMS pairing. The constructor maps the pair info into the base pair node: the
 * remote LSPP url and thumbprint, the local HMS guid and the remote HMS uuid. createPairSetup
 * builds an HmsPairSetupImpl and records it. getRemoteLoginSupplier returns a task that logs the
 * local HMS session into the paired HMS. The task reads the service content, checks session health
 * and reads the current session. If the remote HMS is already in the session, it stops there.
 * Otherwise it gets a token for the remote side and logs in with it, treating AlreadyLoggedIn as
 * success.
 */
package com.vmware.srm.client.topology.impl.core.mxn.nodes;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.vmomi.availability.hms.HmsService;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.HmsHelper;
import com.vmware.srm.client.topology.impl.core.mxn.nodes.utils.PairSetupPublisher;
import com.vmware.srm.client.topology.impl.utils.L10N;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.view.availability.PairSetupImpl;
import com.vmware.srm.client.topology.impl.view.availability.hms.HmsPairSetupImpl;
import com.vmware.srm.client.topology.impl.view.availability.hms.HmsServerImpl;
import com.vmware.srm.client.topology.impl.vmomi.TokenProvider;
import com.vmware.srm.client.topology.impl.vmomi.version.VersionUtils;
import com.vmware.vim.binding.hms.ServiceInstanceContent;
import com.vmware.vim.binding.hms.SessionManager;
import com.vmware.vim.binding.hms.UserSession;
import com.vmware.vim.binding.hms.fault.AlreadyLoggedIn;
import com.vmware.vim.binding.hms.version.version18;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pair node which represents HMS pair.
 */
class HmsPairNode extends BasePairNode<HmsServerImpl, HmsPairSetupImpl, HmsHelper.PairInfo> {

   HmsPairNode(HmsServerImpl hms, HmsHelper.PairInfo info, PairSetupPublisher<HmsPairSetupImpl> publisher) {
      // The local HMS guid and the remote HMS uuid identify the two ends of the pair.
      super(
            info.lsppUrl,
            info.lsppThumbprint,
            hms.guid(),
            info.hmsUuid,
            hms,
            info,
            publisher);
   }

   @Override
   protected HmsPairSetupImpl createPairSetup(NodeContext context, ServersViewImpl view, HmsServerImpl server, HmsHelper.PairInfo info) {
      HmsPairSetupImpl ps = new HmsPairSetupImpl(
            view, server,
            info.lsppUrl, info.lsppThumbprint,
            info.name,
            info.hmsUuid, info.vcGuid, info.vcName,
            info.remoteServerVmomiRef);
      // Each created pair setup is handed to the context's recorder.
      context.getRecorder().recordHmsPair(ps);
      return ps;
   }

   @Override
   protected PairSetupImpl.RemoteLoginSupplier getRemoteLoginSupplier(HmsPairSetupImpl ps, TokenProvider tp) {
      // A new task on each call. It holds the pair setup and the token provider passed in.
      return new LoginRemoteSiteTask(ps, tp);
   }

   private static class LoginRemoteSiteTask implements PairSetupImpl.RemoteLoginSupplier {
      /**
       * Logs under the outer class's logger name.
       */
      private static final Logger LOGGER = LoggerFactory.getLogger(HmsPairNode.class);

      private final HmsPairSetupImpl _pairSetup;
      private final TokenProvider _provider;

      LoginRemoteSiteTask(HmsPairSetupImpl pairSetup, TokenProvider provider) {
         _pairSetup = pairSetup;
         _provider = provider;
      }

      @Override
      public Promise<Void> get() {
         // The local HMS service. The session manager and the login call below both act on it.
         HmsService service = _pairSetup.server().service();
         return
               // first get the service content
               service
               .getContent()
               .thenCompose(content -> {
                  // then check the current session health
                  final SessionManager sm = (SessionManager)service.createStub(content.getSessionManager());
                  FuturePromise<Void> checkSessionPromise = new FuturePromise<>();
                  // The health check must succeed before the session is read. A failing check
                  // rejects the whole chain.
                  sm.checkCurrentSessionHealth(checkSessionPromise);
                  return checkSessionPromise.thenCompose(unused -> {
                     // after successful health check, get the current session
                     FuturePromise<UserSession> getSessionPromise = new FuturePromise<>();
                     sm.getCurrentSession(getSessionPromise);
                     return getSessionPromise.thenCompose(currentSession -> {
                        // A missing session is turned into a NotAuthenticated rejection.
                        if (currentSession == null) {
                           return Promises.reject(new NotAuthenticated());
                        }
                        // check whether we are already logged into the remote HMS
                        final ManagedObjectReference hmsServer = _pairSetup.pairServerVmomiRef();
                        // Servers are matched by their reference value only. A null array counts
                        // as no logged-in servers.
                        final ManagedObjectReference[] hmsServers = currentSession.getHmsServers();
                        if (hmsServers != null) {
                           for (ManagedObjectReference hms : hmsServers) {
                              if (hmsServer.getValue().equals(hms.getValue())) {
                                 // already there, nothing to do
                                 LOGGER.info("Already logged in site '{}'", hmsServer);
                                 // Already logged in to the paired HMS, so no token is requested.
                                 return Promises.resolve(null);
                              }
                           }
                        }
                        // get a login token for the remote HMS
                        Promise<SamlToken> remoteTokenPromise =
                              _pairSetup.getPairServer()
                              .thenApply(Server::service)
                              .thenCompose(this::getLoginToken);
                        return remoteTokenPromise.thenCompose(remoteToken -> {
                           // login into the remote HMS with this token
                           FuturePromise<UserSession> result = new FuturePromise<>();
                           // Logs in to the paired server's reference with the token as XML and
                           // the current locale id.
                           sm.loginHmsServerByToken(
                                 _pairSetup.pairServerVmomiRef(),
                                 remoteToken.toXml(),
                                 L10N.getLocaleId(),
                                 result);
                           // an AlreadyLoggedIn fault is treated as success
                           return result.materialize().thenCompose(pr -> {
                              // A successful login resolves to null. A failure resolves to null
                              // only when it is an AlreadyLoggedIn fault; any other cause is
                              // rejected as is.
                              if (pr.isSuccessful()) {
                                 return Promises.resolve(null);
                              }
                              Exception cause = pr.getError();
                              return
                                    cause instanceof AlreadyLoggedIn
                                    ? Promises.resolve(null)
                                    : Promises.reject(cause);
                           });
                        });
                     });
                  });
               });
      }

      /**
       * Picks the token kind from the remote HMS version. A version compatible with vmodl18 gets a
       * plain bearer token; an older one gets a token delegated to the remote solution user.
       */
      private Promise<SamlToken> getLoginToken(HmsService remoteService) {
         // The login token depends on whether the remote HMS
         // is compatible with vmodl18
         Promise<Boolean> isVmodl18CompatPromise =
               remoteService
               .getVersion()
               .thenApply(remoteHmsVersion ->  {
                  // The vmodl18 reference version comes from the version18 binding class.
                  VmodlVersion vmodl18Version = VersionUtils.getHmsVmodlVersion(version18.class);
                  return VersionUtils.isCompatible(remoteHmsVersion, vmodl18Version);
               });
         return
               isVmodl18CompatPromise
               .thenCompose(is18Compat -> {
                  if (!is18Compat) {
                     LOGGER.info("HMS '{}' is not vmodl18 compatible.", remoteService);
                     return getDelegatedToken(remoteService);
                  } else {
                     return _provider.acquireBearerToken();
                  }
               });
      }

      /**
       * Acquires a token delegated to the remote HMS solution user to log in the paired site.
       * @param remoteService remote HMS service
       * @return Promise to be resolved with the delegated user token
       */
      private Promise<SamlToken> getDelegatedToken(HmsService remoteService) {
         // Reads the remote solution user name from the remote service content, then asks the
         // provider for a token delegated to that user.
         return remoteService
               .getContent()
               .thenApply(ServiceInstanceContent::getSolutionUsername)
               .thenCompose(_provider::acquireDelegatedToken);
      }
   }
}

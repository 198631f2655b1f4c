/*
 * Looks up service registrations in a Lookup Service, first agreeing on which of two VMODL
 * protocol versions the server speaks. Every query() call asks a back-off retry wrapper for a
 * Query, and the wrapper produces one by running negotiate(). negotiate() opens a v4_0 and a v2
 * connection. createQuery keeps v4_0 if it answers, falls back to v2 only on InvalidRequest, and
 * disposes the connection it does not use. Each Query builds a version-specific Filter and hands
 * it to queryLspp, which turns the listed registrations into LsppService objects.
 */
package com.vmware.srm.client.topology.impl.lspp;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.utilities.Disposable;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.common.AsyncOpRetryWrapper;
import com.vmware.srm.client.topology.impl.init.Config;
import com.vmware.srm.client.topology.impl.lspp.LsppServiceImpl.VmodlVersion;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppNode;
import com.vmware.srm.client.topology.impl.lspp.monitor.model.LsppService;
import com.vmware.srm.client.topology.impl.sso.SsoUtils;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.BackOffRetryWrapper;
import com.vmware.srm.client.topology.impl.vmomi.vlsi.VmomiServiceImpl;
import com.vmware.vim.binding.lookup.ServiceContent;
import com.vmware.vim.binding.lookup.ServiceInstance;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vim.binding.lookup.ServiceRegistration.Filter;
import com.vmware.vim.binding.lookup.ServiceRegistration.Info;
import com.vmware.vim.binding.lookup.ServiceRegistration.ServiceType;
import com.vmware.vim.binding.vmodl.fault.InvalidRequest;

import java.net.URI;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class connects to LSPP of a (Cloud) PSC instance and provides several LSPP query APIs.
 * It auto-detects the supported VMODL version and makes requests accordingly.
 */
public class LsppNegotiator {

   private static final Logger LOGGER = LoggerFactory.getLogger(LsppNegotiator.class);

   private final URI _server;

   private final String _thumbprint;

   private final KeyStore _store;

   /**
    * Runs three asynchronous steps on one connection: fetch the service content, make a
    * ServiceRegistration stub from it, then list the entries matching the filter through a
    * callback promise. Any failing step rejects the returned promise.
    */
   private static Promise<Set<LsppService>> queryLspp(Service<ServiceInstance, ServiceContent> service,
                                                      Filter filter) {
      return service.getContent()
            .thenApply(content -> (ServiceRegistration) service.createStub(content.getServiceRegistration()))
            .thenCompose((ServiceRegistration sr) -> {
               FuturePromise<Info[]> result = new FuturePromise<>();
               sr.list(filter, result);
               return result;
            })
            .thenApply((Info[] infos) -> {
               // A null or zero-length result array both yield an empty set rather than an error.
               if (ArrayUtils.isEmpty(infos)) {
                  return Collections.emptySet();
               }
               // The LinkedHashMap-backed set keeps the server's order, which getSiteIdIfCloud
               // relies on when it takes the first SSO entry. Entries equal to an earlier one
               // collapse, and entries for which createService returns null are dropped.
               Set<LsppService> result = Collections.newSetFromMap(new LinkedHashMap<>());
               for (Info i : infos) {
                  LsppService s = LsppNode.createService(i);
                  if (s != null) {
                     result.add(s);
                  }
               }
               return result;
            });
   }

   /**
    * Supplies the negotiated Query, producing it through negotiate() with back-off and retry.
    */
   private final BackOffRetryWrapper<Query> _queryWrapper;

   public LsppNegotiator(URI server, String thumbprint, KeyStore store) {
      Validate.notNull(server, "server");
      _server = server;
      _thumbprint = thumbprint;
      _store = store;

      // Whether a failure warrants back-off is decided by the shared VMOMI rule, not by this
      // class.
      _queryWrapper = new BackOffRetryWrapper<Query>(this::negotiate, "LSPP negotiator for " + _server) {
         @Override
         protected boolean shouldDoBackOff(Exception exc) {
            return VmomiServiceImpl.shouldDoBackOff(exc);
         }
      };
   }

   /**
    * Without a key store, only the given thumbprint is added for certificate checks.
    */
   public LsppNegotiator(URI server, String thumbprint) {
      this(server, thumbprint, null);
   }

   /**
    * Every query waits for the wrapper's Query, so a failed negotiation surfaces as a rejected
    * query.
    */
   public Promise<Set<LsppService>> query(ServiceType st) {
      return _queryWrapper.get()
            .thenCompose(query -> query.query(st));
   }

   public URI getUrl() {
      return _server;
   }

   public void close() {
      // Disposal only happens if the wrapper yields a Query; after a failed negotiation there is
      // nothing to dispose.
      _queryWrapper.get().onSuccess(Query::dispose);
   }

   // Try to negotiate the VMODL version and return a 'Query' object implementing
   // query logic. If negotiation fails, return the underlying error.
   private Promise<Query> negotiate() {
      // Both content requests start here, before either result is examined, so the v2 fallback is
      // already in progress when the v4_0 outcome arrives. A connection whose content request
      // fails disposes itself through onError.
      LsppServiceImpl service_v4 = new LsppServiceImpl(_server, _thumbprint, _store, VmodlVersion.v4_0);
      LsppServiceImpl service_v2 = new LsppServiceImpl(_server, _thumbprint, _store, VmodlVersion.v2);
      return createQuery(
            service_v4
                  .getContent()
                  .thenApply(unused -> service_v4)
                  .onError(unused -> service_v4.dispose()),
            service_v2
                  .getContent()
                  .thenApply(unused -> service_v2)
                  .onError(unsed -> service_v2.dispose())
      );
   }

   // Check LSPP services content, find and return appropriate LSPP query impl object.
   private Promise<Query> createQuery(
         Promise<LsppServiceImpl> ver4,
         Promise<LsppServiceImpl> ver2
   ) {
      // materialize turns a v4_0 failure into an inspectable result instead of skipping the
      // lambda, so the error type can pick the branch.
      return ver4.materialize()
            .thenCompose(prVer4 -> {
               if (prVer4.isSuccessful()) {
                  LOGGER.info("Using vmodl service {}", prVer4.getResult());
                  // The v2 connection is not used on this path, so it is disposed once it
                  // succeeds. If it failed, its own onError already disposed it.
                  ver2.onSuccess(Disposable::dispose);
                  return Promises.resolve(new QueryV4(prVer4.getResult()));
               }
               Exception cause = prVer4.getError();
               // Only InvalidRequest, which the server raises for an unsupported version, leads to
               // v2. Any other error rejects negotiation so the retry wrapper can decide on
               // back-off.
               if (!(cause instanceof InvalidRequest)) {
                  LOGGER.warn("Version negotiation for '{}' failed.", getUrl(), cause);
                  ver2.onSuccess(Disposable::dispose);
                  return Promises.reject(cause);
               }
               ver2.onSuccess(s2 -> LOGGER.info("Using vmodl service {}", s2));
               // If v2 also failed, the returned promise rejects with the v2 error.
               return ver2.thenApply(QueryV2::new);
            });
   }

   // Abstract over version-specific query logic.
   abstract static class Query {

      /**
       * The connection this Query queries through and disposes.
       */
      private final LsppServiceImpl _service;

      Query(LsppServiceImpl service) {
         _service = service;
      }

      // Implement query logic taking service stub.
      protected abstract Promise<Set<LsppService>> query(
            Service<ServiceInstance, ServiceContent> service,
            ServiceType st
      );

      // Binds instance stub to the query logic.
      final Promise<Set<LsppService>> query(ServiceType st) {
         // Passes the bound connection to the version-specific implementation.
         return query(_service, st);
      }

      final URI getUrl() {
         return _service.getServerUrl();
      }

      final void dispose() {
         _service.dispose();
      }
   }

   private final static class QueryV2 extends Query {

      /**
       * The cloud domain suffixes are copied from Config once, when the Query is built.
       */
      private final Set<String> _cloudDomains;

      /**
       * Wraps the SSO site-ID lookup for retry, so every v2 query goes through it first.
       */
      private final AsyncOpRetryWrapper<String> _getSiteId;

      QueryV2(LsppServiceImpl service) {
         super(service);
         // Rejects any connection not built for v2.
         Validate.isTrue(service.getVmodlVersionClass().equals(VmodlVersion.v2.version));
         _cloudDomains = new HashSet<>(Config.get().getCloudDomains());
         _getSiteId = new AsyncOpRetryWrapper<>(() -> getSiteIdIfCloud(service));
      }

      @Override
      protected Promise<Set<LsppService>> query(
            Service<ServiceInstance, ServiceContent> service,
            ServiceType st
      ) {
         // Determine current site ID using SSO
         return _getSiteId.get()
               .thenApply(siteIdOrNull -> {
                  // When the SSO host matched no cloud domain, the site ID set here is null.
                  Filter filter = new Filter();
                  filter.setSiteId(siteIdOrNull);
                  filter.setServiceType(st);
                  return filter;
               })
               .thenCompose(filter -> queryLspp(service, filter));
      }

      /**
       * Queries local LS for SSO, analyzes STS hostname of SSO for cloud-dns matches,
       * if any match, return local SSO site ID, null otherwise.
       */
      private Promise<String> getSiteIdIfCloud(Service<ServiceInstance, ServiceContent> service) {
         // Lists SSO registrations and takes the first one. A cloud domain matches if it is a
         // suffix of the lowercased STS host; the first match returns that registration's site ID.
         // No SSO entry, or an empty STS host, rejects the promise with a RuntimeException.
         Filter filter = new Filter();
         filter.setServiceType(Types.LsppType.Sso.getVmodlType());
         return queryLspp(service, filter)
               .thenApply(ssos -> {
                  if (ssos.isEmpty()) {
                     throw new RuntimeException("No SSO service registrations for " + getUrl());
                  }
                  LsppService local = ssos.iterator().next();
                  String stsHost = SsoUtils.getStsEndpoint(local).url.getHost();
                  if (StringUtils.isEmpty(stsHost)) {
                     throw new RuntimeException("No hostname for Sts endpoint for " + local);
                  }
                  stsHost = stsHost.toLowerCase();
                  for (String cl: _cloudDomains) {
                     if (stsHost.endsWith(cl)) {
                        LOGGER.info("Cloud domain '{}' match found: '{}'", cl, stsHost);
                        return local.getSiteId();
                     }
                  }
                  LOGGER.info("No cloud domain match found.");
                  return null;
               });
      }
   }

   private final static class QueryV4 extends Query {

      QueryV4(LsppServiceImpl service) {
         super(service);
         Validate.isTrue(service.getVmodlVersionClass().equals(VmodlVersion.v4_0.version));
      }

      @Override
      protected Promise<Set<LsppService>> query(
            Service<ServiceInstance, ServiceContent> service,
            ServiceType st
      ) {
         Filter filter = new Filter();
         // Unlike v2, which sets a site ID, v4_0 sets searchAllSsoDomains to false and leaves the
         // site unset.
         filter.setSearchAllSsoDomains(false);
         filter.setServiceType(st);
         return queryLspp(service, filter);
      }

   }
}

package com.vmware.srm.client.infrastructure.dispatch;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.requestHandlers.FreeRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.L10N;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

import java.util.Arrays;

/**
 * Runs a registered handler by name. An SRM handler runs against the SRM server with the given
 * guid, or the first local SRM server when no guid is given; a free handler runs without one.
 */
public class Dispatcher {

   /** The request name is not registered. */
   public static class UnknownRequestException extends IllegalArgumentException {
      private static final long serialVersionUID = 1L;

      UnknownRequestException(String requestName) {
         super(L10N.localize("error.unknownRequest", requestName));
      }
   }

   private final HandlerRegistry _registry;

   public Dispatcher(HandlerRegistry registry) {
      _registry = registry;
   }

   public HandlerRegistry getRegistry() {
      return _registry;
   }

   /**
    * @param srmGuid the SRM server of an SRM handler, null for the local one
    * @param input an instance of a type the handler declares, or null
    */
   public Promise<DrData> dispatch(SrmServersView view, String srmGuid, String requestName,
         DrData input) {
      try {
         Object handler = _registry.getHandler(requestName);
         if (handler == null) {
            throw new UnknownRequestException(requestName);
         }
         Class<?>[] types = HandlerRegistry.getInputTypes(handler);
         if (input != null && Arrays.stream(types).noneMatch(type -> type.isInstance(input))) {
            throw new IllegalArgumentException(L10N.localize("error.wrongInput", requestName,
                  input.getClass().getName()));
         }
         if (handler instanceof FreeRequestHandler) {
            return cast(((FreeRequestHandler) handler).handle(input,
                  new RequestContextImpl(this, view, srmGuid, null, null)));
         }
         if (!(handler instanceof SrmRequestHandler)) {
            throw new IllegalStateException(handler.getClass() + " is no request handler");
         }
         Promise<SrmServer> srm = srmGuid != null ? view.getSrmBy(srmGuid)
               : view.getLocalSrmServers().next();
         return srm.thenCompose(server -> server.getPair().materialize().thenCompose(pair ->
               ((SrmRequestHandler) handler).handle(input, new RequestContextImpl(this, view,
                     srmGuid, server, pair.isSuccessful() ? pair.getResult() : null))));
      } catch (RuntimeException e) {
         return Promises.reject(e);
      }
   }

   @SuppressWarnings("unchecked")
   private static Promise<DrData> cast(Promise<? extends DrData> promise) {
      return (Promise<DrData>) promise;
   }
}

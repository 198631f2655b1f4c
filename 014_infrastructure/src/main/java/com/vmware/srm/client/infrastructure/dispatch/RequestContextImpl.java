/*
 * Holds one request's view, SRM server guid, server and pair setup, and hands them to handlers
 * through both context interfaces. Nested requests go back to the same Dispatcher with that view
 * and guid.
 */
package com.vmware.srm.client.infrastructure.dispatch;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.requestHandlers.context.FreeRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmPairSetup;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;

/**
 * The context of one request; a free handler's context has no SRM server. Handlers dispatched from
 * it see the same view and SRM server choice.
 */
class RequestContextImpl implements SrmRequestContext, FreeRequestContext {

   private final Dispatcher _dispatcher;
   private final SrmServersView _view;
   /**
    * Passed unchanged, together with _view, to every nested dispatch.
    */
   private final String _srmGuid;
   private final SrmServer _srm;
   private final SrmPairSetup _pair;

   RequestContextImpl(Dispatcher dispatcher, SrmServersView view, String srmGuid, SrmServer srm,
         SrmPairSetup pair) {
      _dispatcher = dispatcher;
      _view = view;
      _srmGuid = srmGuid;
      _srm = srm;
      _pair = pair;
   }

   /**
    * The unchecked casts let each caller choose the subtype it expects. Because of erasure, a
    * wrong choice fails only where the caller uses the value, as a ClassCastException.
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T extends SrmServersView> T view() {
      return (T) _view;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <S extends SrmServer> S extServer() {
      return (S) _srm;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <P extends SrmPairSetup> P pairSetup() {
      return (P) _pair;
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T extends DrData> Promise<T> dispatch(String requestName, DrData input) {
      // The dispatcher's promise is cast to the caller's result type without any check of its
      // content.
      return (Promise<T>) _dispatcher.dispatch(_view, _srmGuid, requestName, input);
   }
}

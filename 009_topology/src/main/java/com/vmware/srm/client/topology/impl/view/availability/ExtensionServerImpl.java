/*
 * Holds one extension server's connection details and streams the pair setups found for it. Each
 * pair arrives through add, which publishes it into a caching stream and then registers it with
 * the shared servers view. One of the complete methods ends that stream, either normally or with
 * an error that wraps the server URL. getPairs exposes the same stream, with each item cast to the
 * public pair-setup type.
 */
package com.vmware.srm.client.topology.impl.view.availability;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.dr.ui.tools.reactive.impl.CachingStream;
import com.vmware.dr.ui.tools.reactive.impl.StreamImpl;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.view.certificate.CertificateValidityInfo;
import com.vmware.srm.client.topology.client.view.vc.VcServer;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.view.ServerImpl;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.vim.binding.vmodl.ManagedObject;

import java.net.URI;
import java.util.List;

public abstract class ExtensionServerImpl<
   S extends ManagedObject,
   T extends Service<S, ?>,
   U extends PairSetup<? extends ExtensionServer<T>>,
   V extends PairSetupImpl<? extends ExtensionServer<T>>>
extends ServerImpl<S,T> implements ExtensionServer<T>
{
   private final ServersViewImpl _view;
   private final VcServer _vc;

   /**
    * Typed with the implementation class V so that add accepts implementations, while getPairs
    * casts each item to the public type U.
    */
   private final StreamImpl<V> _pairStream = new CachingStream<>();

   public ExtensionServerImpl(ServersViewImpl view, URI url, T service, String guid, boolean isLocal,
         List<CertificateValidityInfo> certificateIssues, VcServer vc)
   {
      super(url, service, guid, isLocal, certificateIssues);
      _view = view;
      _vc = vc;
   }

   @Override
   public VcServer vc()
   {
      return _vc;
   }

   public void add(V pair)
   {
      _pairStream.publishNext(pair);
      // after the item is published into the stream we add it as a setup to the view
      // this way we guarantee that if the setup is already in the view it has fired stream event
      _view.addPairSetup(pair);
   }

   public void complete(Exception err)
   {
      // Wraps the cause together with this server's URL, so the stream's error tells subscribers
      // which server failed to return its pairs.
      _pairStream.publishError(new GetPairFailedException(_url, err));
   }

   public void complete()
   {
      _pairStream.publishComplete();
   }

   @Override
   @SuppressWarnings("unchecked")
   public Stream<U> getPairs()
   {
      // The cast is unchecked and holds only when a subclass's V is also a U, as with
      // HmsPairSetupImpl, which implements HmsPairSetup.
      return _pairStream.map(pairImpl -> (U) pairImpl);
   }
}

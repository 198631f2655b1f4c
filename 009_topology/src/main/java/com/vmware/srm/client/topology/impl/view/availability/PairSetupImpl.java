/*
 * Describes one pairing between an extension server and its remote counterpart, and holds back
 * pair-dependent work until one completion promise resolves. The object is built with the pair's
 * identifiers and remote lookup-service address, and then complete supplies a promise of a
 * remote-login supplier. Once that promise resolves, getPairServer looks the pair server up by
 * GUID, remoteLogin runs the supplier and getComplete resolves. If it fails, each of these fails
 * with a PairSetupException. getCommonVmodlVersion reconciles both servers' versions.
 */
package com.vmware.srm.client.topology.impl.view.availability;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.PromiseImpl;
import com.vmware.dr.ui.tools.utilities.ExecuteOnceOpWrapper;
import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.ExtensionServer;
import com.vmware.srm.client.topology.client.view.availability.PairSetup;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.view.ServersViewImpl;
import com.vmware.srm.client.topology.impl.vmomi.version.VersionUtils;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.VmodlVersion;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public abstract class PairSetupImpl<T extends ExtensionServer<?>> implements PairSetup<T>
{
   /**
    * Yields the promise of a remote login; it is reached only after the completion promise has
    * resolved with it.
    */
   public interface RemoteLoginSupplier extends Supplier<Promise<Void>> { }

   private final ServersViewImpl _view;

   private final T _server;

   private final String _pairServerName;

   private final URI _pairLsppUrl;

   private final String _pairLsppThumbprint;

   private final String _pairServerGuid;

   private final String _pairVcGuid;

   private final String _pairVcName;

   private final ManagedObjectReference _pairServerVmomiRef;

   /**
    * After this promise resolves the remote login functionality should be available for the pairSetup
    * */
   private final PromiseImpl<RemoteLoginSupplier> _completePromise = new PromiseImpl<>();

   /**
    * The wrapped operation waits for the completion promise, then calls the supplier it resolved
    * with to start the login; remoteLogin obtains the resulting promise through invoke().get().
    */
   private final ExecuteOnceOpWrapper<Promise<Void>> _remoteLoginWrapper =
      new ExecuteOnceOpWrapper<>(() -> _completePromise.thenCompose(supplier -> supplier.get()));

   public PairSetupImpl(
         ServersViewImpl view,
         T server,
         URI pairLsppUrl,
         String pairLsppThumbprint,
         String pairServerName,
         String pairServerGuid,
         String pairVcGuid,
         String pairVcName,
         ManagedObjectReference pairServerVmomiRef
         )
   {
      _view = view;
      _server = server;
      _pairLsppUrl = pairLsppUrl;
      _pairLsppThumbprint = pairLsppThumbprint;
      _pairServerName = pairServerName;
      _pairServerGuid = pairServerGuid;
      _pairVcGuid = pairVcGuid;
      _pairVcName = pairVcName;
      _pairServerVmomiRef = pairServerVmomiRef;
   }

   @Override
   public T server()
   {
      return _server;
   }

   @Override
   public ManagedObjectReference pairServerVmomiRef()
   {
      return _pairServerVmomiRef;
   }

   @Override
   public String pairServerName()
   {
      return _pairServerName;
   }

   @Override
   public String pairServerGuid()
   {
      return _pairServerGuid;
   }

   @Override
   public String pairVcGuid()
   {
      return _pairVcGuid;
   }

   @Override
   public String pairVcName()
   {
      return _pairVcName;
   }

   public URI pairLsppUrl()
   {
      return _pairLsppUrl;
   }

   public String pairLsppThumbprint()
   {
      return _pairLsppThumbprint;
   }

   @Override
   public Promise<T> getPairServer()
   {
      // Chained on completion, so the view is queried only after the pair is set up, and a failed
      // completion makes this promise fail too.
      return _completePromise.thenCompose(ignored -> _view.getServerByInternal(_pairServerGuid));
   }

   @Override
   public Promise<Void> remoteLogin()
   {
      return _remoteLoginWrapper.invoke().get();
   }

   @Override
   public Promise<VmodlVersion> getCommonVmodlVersion()
   {
      // Both version requests are issued before combining; thenCombine runs the lambda only when
      // both have resolved, and a failure of either fails the result.
      Promise<VmodlVersion> serverVersion = server().service().getVersion();
      Promise<VmodlVersion> pairServerVersion = getPairServer().thenApply(Server::service).thenCompose(Service::getVersion);
      return serverVersion.thenCombine(pairServerVersion, (v1, v2) -> {
         // Tries both argument orders: the first order that VersionUtils accepts decides which of
         // the two versions is returned. If neither order is accepted, the combined promise fails
         // with a message naming both versions.
         if (VersionUtils.isCompatible(v1, v2)) {
            return v2;
         } else if (VersionUtils.isCompatible(v2, v1)) {
            return v1;
         }
         String msg = "No common vmodl version found for pair setup '" + this + "'. " +
               "Version: " + v1 + ". Pair version: " + v2 + ".";
         throw new RuntimeException(msg);
      });
   }

   public void complete(Promise<RemoteLoginSupplier> doRemoteLogin)
   {
      // Copies the login-supplier promise into the completion promise and wraps any failure in
      // PairSetupException, so every promise chained on completion fails with that type.
      doRemoteLogin
         .onError(exc -> _completePromise.setError(new PairSetupException(exc)))
         .onSuccess(_completePromise::setResult);

   }

   /**
    * Resolves once the pair setup has been completed
    * */
   public Promise<Void> getComplete()
   {
      // Maps the resolved supplier to null, so callers learn only that completion happened and do
      // not get the login supplier.
      return _completePromise.thenApply(ignored -> null);
   }

   @Override
   public String toString()
   {
      // Includes only the server, the remote lookup-service URL and thumbprint, and the pair GUID;
      // the names, VC fields and reference are left out.
      Map<String, Object> members = new HashMap<>();
      members.put("_server", _server);
      members.put("_pairLsppUrl", _pairLsppUrl);
      members.put("_pairLsppsThumbprint", _pairLsppThumbprint);
      members.put("_pairServerGuid", _pairServerGuid);
      return StringUtils.getToStringValue("PairSetupImpl", members);
   }
}

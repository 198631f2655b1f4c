/*
 * Helpers for the adapter screens. They derive an adapter status from its own version and its
 * peer's, turn statuses and stretched-storage support into localized labels, fetch a
 * StorageManager stub for a site through the server topology, and map an array discovery result to
 * a ping status. The label methods depend on keys in the abr-service bundle, looked up through
 * AbrL10N.
 */
package com.vmware.srm.client.abr.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.am.data.ArrayPingStatus;
import com.vmware.srm.client.abr.storage.data.SraStatus;
import com.vmware.srm.client.infrastructure.utils.TopologyUtil;
import com.vmware.srm.client.topology.client.view.Server;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServer;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.dr.storage.ArrayManager;
import com.vmware.vim.binding.dr.storage.StorageManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

public class AbrUtils {

   private static final String SRA_STATUS_OK = "sraStatus.ok";
   private static final String SRA_STATUS_NOT_INSTALLED = "sraStatus.notInstalled";
   private static final String SRA_STATUS_REMOTE_BROKEN = "sraStatus.remoteBroken";
   private static final String SRA_STATUS_VERSION_MISMATCH = "sraStatus.versionMismatch";
   private static final String STRETCHED_STORAGE_SUPPORTED = "sra.stretchedStorage.supported";
   private static final String STRETCHED_STORAGE_NOT_SUPPORTED = "sra.stretchedStorage.notSupported";

   public static SraStatus calculateSraStatus(
               String adapterVersion,
               String peerAdapterVersionOrNull,
               Exception remotePeerFault) {

      // Checks run in a fixed order: a missing peer version wins even when a fault is also given,
      // then a fault, then the version text. For example, with no fault, versions "2.0" and "2.0"
      // give Ok, while "2.0" and "2.1" give VersionMismatch.
      if (peerAdapterVersionOrNull == null) {
         return SraStatus.NotInstalled;
      }
      if (remotePeerFault != null) {
         return SraStatus.RemoteBroken;
      }
      // Exact, case-sensitive string comparison; a null adapterVersion reaching this point throws
      // NullPointerException.
      if (!adapterVersion.equals(peerAdapterVersionOrNull)) {
         return SraStatus.VersionMismatch;
      }
      return SraStatus.Ok;
   }

   public static String getSraStatusLabel(SraStatus sraStatus) {
      // A null status yields an empty label instead of failing.
      if (sraStatus == null) {
         return "";
      }
      switch (sraStatus) {
         case Ok:
            return AbrL10N.localize(SRA_STATUS_OK);
         case NotInstalled:
            return AbrL10N.localize(SRA_STATUS_NOT_INSTALLED);
         case RemoteBroken:
            return AbrL10N.localize(SRA_STATUS_REMOTE_BROKEN);
         case VersionMismatch:
            return AbrL10N.localize(SRA_STATUS_VERSION_MISMATCH);
      }
      // Reached only for a constant with no case above.
      throw new IllegalArgumentException("Unknown SRA status: " + sraStatus.toString());
   }

   public static String getStretchedStorageLabel(boolean isStretchedStorageSupported) {
      if (isStretchedStorageSupported) {
         return AbrL10N.localize(STRETCHED_STORAGE_SUPPORTED);
      } else {
         return AbrL10N.localize(STRETCHED_STORAGE_NOT_SUPPORTED);
      }
   }

   public static Promise<StorageManager> getStorageManager(SrmServersView serversView,
               String siteId) {
      return getStorageManager(serversView, siteId, false);
   }

   /**
    * Resolves the site's server once, then builds two chains from it: one fetches the service
    * content and reads the storage manager reference, the other takes the service itself.
    * thenCombine joins them into a stub via Service::createStub. The overload above delegates here
    * with paired set to false.
    */
   public static Promise<StorageManager> getStorageManager(SrmServersView serversView,
               String siteId, boolean paired) {
      Promise<SrmServer> siteServerPromise;
      siteServerPromise = TopologyUtil.getSrmServer(serversView, siteId, paired);

      Promise<ManagedObjectReference> storageManagerRefPromise = siteServerPromise
                  .thenApply(Server::service)
                  .thenCompose(Service::getContent)
                  .thenApply(ServiceInstanceContent::getStorageManager);

      return siteServerPromise
                  .thenApply(Server::service)
                  .thenCombine(storageManagerRefPromise, Service::createStub);
   }

   public static ArrayPingStatus getArrayManagerPingStatus(ArrayManager.ArrayDiscoveryStatus status) {
      // Without a completion timestamp the discovery counts as unfinished, so any fault is ignored
      // and the result is Unknown.
      if (status.completeTimestamp == null) {
         return ArrayPingStatus.Unknown;
      }
      return status.fault == null
                  ? ArrayPingStatus.Success
                  : ArrayPingStatus.Failure;
   }
}

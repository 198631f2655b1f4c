package com.vmware.srm.client.groups.util;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.client.vmomi.availability.srm.SrmService;
import com.vmware.vim.binding.dr.ServiceInstanceContent;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides handling replication information for vVol, ABR, storage profile
 * and HBR protection groups.
 *
 */
public class ReplicationUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(ReplicationUtil.class);

   /**
    * These strings are matched exactly, case included, against ManagedObjectReference.getType(). A
    * provider whose type differs in any character is treated as absent or Unknown.
    */
   private static final String ABR_PROVIDER_TYPE = "DrReplicationStorageProvider";
   private static final String HBR_PROVIDER_TYPE = "DrReplicationHbrProvider";
   private static final String VVOL_PROVIDER_TYPE = "DrReplicationVvolProvider";

   /**
    * Key of the advanced setting read by getAutoDetachAdvancedSetting. It must equal the option
    * key exactly, since the lookup uses String.equals.
    */
   public static final String AUTO_EXCLUDE_DEVICES = "replication.autoExcludeMediaDevices";

   /**
    * Returns replication type by replication provider MoRef.
    *
    * @param provider
    *           replication provider MoRef
    * @return replication type
    */
   public static ReplicationType getReplicationType(ManagedObjectReference provider) {
      // A null provider, or any type not listed below, yields Unknown. This includes the storage
      // profile ABR provider type, which has no case here.
      ReplicationType groupType = ReplicationType.Unknown;

      if (provider != null) {
         switch (provider.getType()) {
            case ABR_PROVIDER_TYPE:
               groupType = ReplicationType.Abr;
               break;
            case HBR_PROVIDER_TYPE:
               groupType = ReplicationType.Hbr;
               break;
            case VVOL_PROVIDER_TYPE:
               groupType = ReplicationType.Vvol;
               break;
            default:
               break;
         }
      }

      LOGGER.trace("Returning [{}] replication type for provider [{}].", groupType, provider);
      return groupType;
   }

   /**
    * Returns bool value indicating if HBR provider is available.
    *
    * @return true if HBR provider is available, false otherwise.
    */
   public static boolean hbrProviderAvailable(ManagedObjectReference[] replicationProviders) {
      boolean result = false;

      // replicationProviders must not be null, because this loop has no null guard, unlike
      // getStorageProvider. Only the presence of an HBR provider matters, so the scan stops at the
      // first match.
      for (ManagedObjectReference provider : replicationProviders) {
         if (HBR_PROVIDER_TYPE.equals(provider.getType())) {
            result = true;
            break;
         }
      }

      return result;
   }

   /**
    * Returns replication provider objectRef of type
    * DrReplicationStorageProvider. If not found returns null.
    *
    * @param replicationProviders
    *           list of existing replication providers.
    * @return MoRef of DrReplicationStorageProvider provider. null for not
    *         found.
    */
   public static ManagedObjectReference getStorageProvider(ManagedObjectReference[] replicationProviders) {
      ManagedObjectReference storageProvider = null;

      // A null array is treated like an empty one and gives null. When several providers share the
      // type, the first one in array order is returned.
      if (replicationProviders != null) {
         for (ManagedObjectReference provider : replicationProviders) {
            if (ABR_PROVIDER_TYPE.equals(provider.getType())) {
               storageProvider = provider;
               break;
            }
         }
      }

      return storageProvider;
   }

   /**
    * Returns DrReplicationHbrProvider type of provider from collection passed
    * as parameter.
    *
    * @param replicationProviders
    *           collection of replication providers.
    * @return DrReplicationHbrProvider type of provider or null if not found.
    */
   public static ManagedObjectReference getHbrProvider(ManagedObjectReference[] replicationProviders) {
      ManagedObjectReference hbrProvider = null;

      // replicationProviders must not be null here. getProvider checks that before calling, and
      // direct callers must do the same.
      for (ManagedObjectReference provider : replicationProviders) {
         if (HBR_PROVIDER_TYPE.equals(provider.getType())) {
            hbrProvider = provider;
            break;
         }
      }

      return hbrProvider;
   }

   /**
    * Returns replication provider for Storage Profile Sppg
    *
    * @param replicationProviders
    *           collection of replication providers
    * @return DrReplicationStorageProfileAbrProvider type of provider or null
    *         if not found
    */
   public static ManagedObjectReference getStorageProfileAbrProvider(ManagedObjectReference[] replicationProviders) {
      ManagedObjectReference spAbrProvider = null;

      if (replicationProviders != null) {
         for (ManagedObjectReference provider : replicationProviders) {
            // Matched by exact type string. This type has no constant and is not recognised by
            // getReplicationType.
            if ("DrReplicationStorageProfileAbrProvider".equals(provider.getType())) {
               spAbrProvider = provider;
               break;
            }
         }
      }

      return spAbrProvider;
   }

   /**
    * Gets the vVol provider from the replication providers collection.
    *
    * @param replicationProviders
    *           collection of replication providers
    * @return the replication provider for type DrReplicationVvolProvider
    */
   public static ManagedObjectReference getVvolProvider(ManagedObjectReference[] replicationProviders) {
      // Null or empty input returns null before any streaming.
      if (ArrayUtils.isEmpty(replicationProviders)) {
         return null;
      }

      return Arrays.stream(replicationProviders)
            .filter(provider -> VVOL_PROVIDER_TYPE.equals(provider.getType()))
            .findFirst()
            .orElse(null);
   }

   /**
    * Returns replication providers from {@code replicationProviders}
    * collection that supports given {@code groupType}
    *
    * @param type
    *           ReplicationType type to extract
    * @param replicationProviders
    *           collection of replication providers
    * @return replication manager that supports given groupType, otherwise null
    * @throws IllegalArgumentException
    *            when type is not supported
    */
   public static ManagedObjectReference getProvider(ReplicationType type,
                                                    ManagedObjectReference[] replicationProviders) {
      // These checks run before the switch. So a null type, or an unsupported type with no
      // providers, returns null instead of throwing.
      if (type == null || replicationProviders == null || replicationProviders.length == 0) {
         return null;
      }

      ManagedObjectReference provider = null;
      switch (type) {
         case Sp:
            provider = getStorageProfileAbrProvider(replicationProviders);
            break;
         case Abr:
            provider = getStorageProvider(replicationProviders);
            break;
         case Hbr:
            provider = getHbrProvider(replicationProviders);
            break;
         case Vvol:
            provider = getVvolProvider(replicationProviders);
            break;
         // Reached for types such as Unknown, but only when providers are present.
         default:
            throw new IllegalArgumentException("Not supported replication type: " + type);
      }

      return provider;
   }

   /**
    * Gets the replication provider of the SRM service that supports the given
    * replication type.
    *
    * @return replication provider MoRef, or null if none is found
    */
   public static Promise<ManagedObjectReference> getReplicationProvider(SrmServersView view, SrmService srmService,
                                                                        ReplicationType groupType) {
      // Each step needs the result of the previous one: service content, then its replication
      // manager, then that manager's replicationProvider property. So they are chained rather than
      // issued together.
      Promise<ManagedObjectReference> replicationManagerPromise = srmService.getContent()
         .thenApply(content -> content.replicationManager);

      Promise<ManagedObjectReference[]> providersPromise = replicationManagerPromise
         .thenCompose((manager) -> PCUtil.retrieveProperty(view, manager, "replicationProvider"));

      // A null or empty provider array resolves to null. So does a group type with no matching
      // provider.
      return providersPromise.thenApply((providers) -> ReplicationUtil.getProvider(groupType, providers));
   }

   /**
    * Get value of autoExcludeMediaDevices option from Advanced settings.
    *
    * @return if auto detach is ON then true, otherwise false
    */
   public static Promise<Boolean> getAutoDetachAdvancedSetting(SrmServersView view, String srmGuid) {
      // Arguments are checked synchronously, so a null view or empty guid throws here rather than
      // through the returned promise.
      Validate.notNull(view, "view");
      Validate.notEmpty(srmGuid, "srmGuid");

      return view.getSrmBy(srmGuid)
         .thenCompose((srmServer) -> srmServer.service().getContent())
         .thenCompose((ServiceInstanceContent serviceInstanceContent) ->
            PCUtil.<OptionValue[]>retrieveProperty(view, serviceInstanceContent.optionManager, "setting"))
         .thenApply((OptionValue[] advancedSettings) -> {
            // A missing or empty settings array, or no option with this key, gives false. The
            // first matching option decides, and its value is cast to Boolean.
            if (ArrayUtils.isNotEmpty(advancedSettings)) {
               for (OptionValue optionValue : advancedSettings) {
                  if (optionValue.getKey().equals(AUTO_EXCLUDE_DEVICES)) {
                     return (Boolean) optionValue.getValue();
                  }
               }
            }

            return false;
         });
   }
}

/*
 * Converts connection parameters between the UI's ConnectionParamGroup form and the
 * AdapterConnectionSpec form in both directions. It also checks the storage configure privilege on
 * the local and remote array managers. All methods are static and share only the logger and the
 * privilege constant.
 */
package com.vmware.srm.client.abr.am.utils;

import static com.vmware.srm.client.abr.am.utils.Constants.PASSWORD;
import static com.vmware.srm.client.abr.am.utils.Constants.USERNAME;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.abr.storage.data.ConnectionParam;
import com.vmware.srm.client.abr.storage.data.ConnectionParamGroup;
import com.vmware.srm.client.abr.storage.data.ConnectionParamType;
import com.vmware.srm.client.infrastructure.authorization.PrivilegeCheckHelper;
import com.vmware.srm.client.infrastructure.authorization.data.EntityPrivilege;
import com.vmware.srm.client.infrastructure.authorization.data.PrivilegeAvailability;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storage.AdapterConnectionSpec;
import com.vmware.vim.binding.vim.KeyValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArrayManagerUtils {

   private static final Logger LOGGER = LoggerFactory.getLogger(ArrayManagerUtils.class);

   /**
    * The single privilege checked on each entity; an entity counts as granted only when every
    * availability returned for it is granted.
    */
   private static final String[] STORAGE_CONFIGURE_PRIVILEGE = new String[] {
         "VcDr.Storage.com.vmware.vcDr.Configure" };

   /**
    * Produces one spec per group, in list order; an empty list gives an empty array.
    */
   public static AdapterConnectionSpec[] prepareAdapterSpec(List<ConnectionParamGroup> connectionParamGroups) {
      return connectionParamGroups.stream()
            .map(ArrayManagerUtils::createAdapterConnectionSpec)
            .toArray(AdapterConnectionSpec[]::new);
   }

   /**
    * Sorts each parameter into the spec by its type; if a type repeats, a later user name or
    * password overwrites the earlier one, while address and opaque entries accumulate in order.
    */
   public static AdapterConnectionSpec createAdapterConnectionSpec(ConnectionParamGroup paramGroup) {
      AdapterConnectionSpec spec = new AdapterConnectionSpec();
      spec.key = paramGroup.getKey();
      List<KeyValue> addressList = new ArrayList<>();
      List<KeyValue> opaqueList = new ArrayList<>();

      paramGroup.getConnectionParam().stream().forEach(param -> {
         switch (param.getType()) {
            case UserName:
               // User name and address values are trimmed, but the password is copied as is, so
               // its leading and trailing spaces are kept.
               spec.username = param.getValue().trim();
               break;
            case Password:
               spec.password = param.getValue();
               break;
            case Address:
               addressList.add(new KeyValue(param.getKey(), param.getValue().trim()));
               break;
            case Opaque:
               // Skip empty opaque fields but keys should not be null
               if (param.getKey() != null && (!param.isOptional()
                     || StringUtils.isNotEmpty(param.getValue()))) {
                  // For example, an optional opaque param with value "" is dropped, while a
                  // required one with "" is kept as an empty value.
                  opaqueList.add(new KeyValue(param.getKey(), param.getValue().trim()));
               }
               break;
            default:
               // Any other type aborts the whole conversion, so no partial spec is returned.
               throw new IllegalArgumentException("Unknown connectionParameter type.");
         }
      });

      // Empty lists become zero-length arrays rather than null.
      spec.address = addressList.toArray(new KeyValue[addressList.size()]);
      spec.opaque = opaqueList.toArray(new KeyValue[opaqueList.size()]);

      return spec;
   }

   /**
    * Reverse of createAdapterConnectionSpec: parameters are listed as addresses, then opaque
    * fields, then user name, then password, and any null field is skipped.
    */
   public static ConnectionParamGroup getConnectionParamGroup(AdapterConnectionSpec promptGroup) {
      List<ConnectionParam> connectionParamList = new ArrayList<>();

      if (promptGroup.address != null) {
         LOGGER.trace("Adapter connection prompt [{}] has {} address parameters.",
               promptGroup.key, promptGroup.address.length);
         connectionParamList.addAll(Arrays.stream(promptGroup.address)
               .map(keyValue -> new ConnectionParam(keyValue, ConnectionParamType.Address))
               .collect(Collectors.toList()));
      }

      if (promptGroup.opaque != null) {
         LOGGER.trace("Adapter connection prompt [{}] has {} opaque parameters.",
               promptGroup.key, promptGroup.opaque.length);
         connectionParamList.addAll(Arrays.stream(promptGroup.opaque)
               .map(opaquePrompt -> new ConnectionParam(opaquePrompt, ConnectionParamType.Opaque))
               .collect(Collectors.toList()));
      }

      if (promptGroup.username != null) {
         ConnectionParam connectionParam = new ConnectionParam(promptGroup.username,
               ConnectionParamType.UserName);
         // The spec holds no key for the user name or password, so fixed keys are assigned here.
         connectionParam.setKey(USERNAME);
         connectionParamList.add(connectionParam);
      }

      if (promptGroup.password != null) {
         ConnectionParam connectionParam = new ConnectionParam(promptGroup.password,
               ConnectionParamType.Password);
         connectionParam.setKey(PASSWORD);
         connectionParam.setPasswordParam(true);
         connectionParamList.add(connectionParam);
      }

      ConnectionParamGroup connectionParamGroup = new ConnectionParamGroup(promptGroup.key);
      connectionParamGroup.setConnectionParam(connectionParamList);
      return connectionParamGroup;
   }

   /**
    * Resolves to a map from manager reference to whether the configure privilege is fully granted.
    */
   public static Promise<Map<ManagedObjectReference, Boolean>> getStoragePrivileges(
         SrmServersView view, ManagedObjectReference localMoRef, ManagedObjectReference remoteMoRef) {
      List<ManagedObjectReference> moRefs = new ArrayList<>();
      if (localMoRef != null) {
         moRefs.add(localMoRef);
      }
      if (remoteMoRef != null) {
         moRefs.add(remoteMoRef);
      }
      // With neither reference given, the result is an empty map and no privilege check is made.
      if (moRefs.isEmpty()) {
         return Promises.resolve(Collections.emptyMap());
      }
      return PrivilegeCheckHelper.hasSrmPrivilegeOnEntities(view,
            STORAGE_CONFIGURE_PRIVILEGE, moRefs.toArray(new ManagedObjectReference[moRefs.size()]))
            .thenApply(entityPrivileges -> {
               if (entityPrivileges.isEmpty()) {
                  return Collections.emptyMap();
               }
               // allMatch on an empty availability array is true, so an entity returned with no
               // availabilities maps to true.
               return entityPrivileges.stream()
                     .collect(Collectors.toMap(EntityPrivilege::getMoRef,
                           entityPrivilege -> Arrays.stream(entityPrivilege.getPrivilegeAvailabilities())
                                 .allMatch(PrivilegeAvailability::isGranted)));
            });
   }
}

/*
 * Builds ArrayManagerInfoData for one array manager: its name, its storage adapter and the
 * adapter's connection parameter groups filled with the manager's current values. handle reads
 * name, connectionSpec and adapter in one property retrieval, then dispatches
 * getStorageAdapterConnectionParams for the adapter. It passes the returned groups, with the
 * retrieved connection spec, to populateConnectionGroupValues, which copies values in by group key
 * and parameter key.
 */
package com.vmware.srm.client.abr.am;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.abr.am.data.ArrayManagerInfoData;
import com.vmware.srm.client.abr.am.utils.ArrayManagerUtils;
import com.vmware.srm.client.abr.storage.data.ConnectionParam;
import com.vmware.srm.client.abr.storage.data.ConnectionParamGroup;
import com.vmware.srm.client.abr.utils.AbrL10N;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storage.AdapterConnectionSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;

@DrInputType(MoRefData.class)
public class ArrayManagerInfoDataHandler implements SrmRequestHandler {

   /**
    * Only these properties are fetched; any property read from pcResult later must be listed here.
    */
   private static final String[] ARRAY_MANAGER_PROPERTIES =
         new String[] { "name", "connectionSpec", "adapter" };

   @Override
   public Promise<ArrayManagerInfoData> handle(DrData input,
         SrmRequestContext context) {

      MoRefData moRef = (MoRefData) input;
      SrmServersView view = (SrmServersView) context.view();

      return PCUtil.retrieveProperties(view, moRef, ARRAY_MANAGER_PROPERTIES)
            .thenCompose(pcResult -> {

               ArrayManagerInfoData amInfo = new ArrayManagerInfoData();
               amInfo.setArrayManagerRef(moRef);

               // Name is read with tryGetProperty while adapter uses getProperty; a null adapter
               // rejects the promise with a localized not-found message, because the parameter
               // lookup below needs the adapter.
               amInfo.setName((String) pcResult.tryGetProperty(moRef, "name"));

               ManagedObjectReference adapter =
                     (ManagedObjectReference) pcResult.getProperty(moRef, "adapter");
               if (adapter == null) {
                  return Promises.reject(new RuntimeException(
                        AbrL10N.localize("arrayManager.sra.notFound")));
               }
               amInfo.setStorageAdapter(new MoRefData(adapter));

               AdapterConnectionSpec[] connectionSpec =
                     (AdapterConnectionSpec[]) pcResult.tryGetProperty(moRef, "connectionSpec");

               // The parameter definitions come from another request handler for the adapter, and
               // its result is cast to a list of groups.
               return context
                     .dispatch("getStorageAdapterConnectionParams", amInfo.getStorageAdapter())
                     .thenApply(paramGroupsResult -> {

                        amInfo.setConnectionParamGroups(
                              populateConnectionGroupValues(
                                    (DrDataList<ConnectionParamGroup>) paramGroupsResult,
                                    connectionSpec));
                        return amInfo;
                     });
            });
   }

   /**
    * Mutates and returns the given groups. A null or empty spec leaves them as they are. Otherwise
    * each spec entry becomes a group keyed by its key, and in each matching group every parameter
    * with a matching key takes that value; unmatched groups and parameters keep their existing
    * values. Example: group g with parameters a and b, and a spec for g holding only a=x, gives
    * a=x with b untouched.
    */
   private List<ConnectionParamGroup> populateConnectionGroupValues(
         List<ConnectionParamGroup> connectionParamGroups,
         AdapterConnectionSpec[] connectionSpec) {

      if (ArrayUtils.isEmpty(connectionSpec)) {
         return connectionParamGroups;
      }

      // Collectors.toMap throws IllegalStateException on a repeated key, so the spec must hold
      // each group key once and each group must hold each parameter key once.
      Map<String, ConnectionParamGroup> connectionGroupsMap = Arrays
            .stream(connectionSpec)
            .map(ArrayManagerUtils::getConnectionParamGroup)
            .collect(Collectors.toMap(
                  ConnectionParamGroup::getKey,
                  Function.identity()));

      for (ConnectionParamGroup group : connectionParamGroups) {

         ConnectionParamGroup groupValues = connectionGroupsMap.get(group.getKey());
         if (groupValues != null) {

            Map<String, ConnectionParam> paramValuesMap = groupValues
                  .getConnectionParam()
                  .stream()
                  .collect(Collectors.toMap(
                        ConnectionParam::getKey,
                        Function.identity()));

            group
                  .getConnectionParam()
                  .forEach(connectionParam -> {

                     ConnectionParam paramValue =
                           paramValuesMap.get(connectionParam.getKey());

                     if (paramValue != null) {
                        connectionParam.setValue(paramValue.getValue());
                     }
                  });
         }
      }
      return connectionParamGroups;
   }
}

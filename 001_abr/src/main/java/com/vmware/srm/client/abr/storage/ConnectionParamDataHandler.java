/*
 * Turns the connection prompts of one storage adapter into connection parameter groups. handle
 * resolves the SRM server from the input reference's server guid and creates a storage adapter
 * stub for that reference on it. It then asks the stub asynchronously for its prompts and maps
 * each prompt to one group through getConnectionParamGroup.
 */
package com.vmware.srm.client.abr.storage;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.abr.storage.data.ConnectionParam;
import com.vmware.srm.client.abr.storage.data.ConnectionParamGroup;
import com.vmware.srm.client.abr.storage.data.ConnectionParamType;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrDataList;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.storage.AdapterConnectionPrompt;
import com.vmware.vim.binding.dr.storage.StorageAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds connection parameter groups from the connection prompts of a storage adapter.
 */
@DrInputType(MoRefData.class)
public class ConnectionParamDataHandler implements SrmRequestHandler {
   private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionParamDataHandler.class);

   @Override
   public Promise<DrDataList<ConnectionParamGroup>> handle(DrData input,
                                                           final SrmRequestContext context) {
      MoRefData sraMoRef = (MoRefData) input;
      return ((SrmServersView) context.view())
         .getSrmBy(sraMoRef.getServerGuid())
         .thenCompose(srmServer -> {
               // The stub is built from the incoming reference on the server resolved by that
               // reference's own guid, so adapter and server always match.
               StorageAdapter storageAdapter = (StorageAdapter) srmServer.service().createStub(sraMoRef);
               // The FuturePromise is passed to getConnectionPrompt as its completion callback and
               // then chained, so the mapping runs once the prompts arrive.
               final FuturePromise<AdapterConnectionPrompt[]> adapterResult = new FuturePromise<>();
               storageAdapter.getConnectionPrompt(adapterResult);

               // One group is produced per prompt, in prompt order. The collector uses ArrayList's
               // add and addAll to fill a DrDataList.
               return adapterResult.thenApply(adapterConnectionPrompts -> Arrays.stream(adapterConnectionPrompts)
                  .map(ConnectionParamDataHandler::getConnectionParamGroup)
                  .collect(DrDataList::new, ArrayList::add, ArrayList::addAll));
            }
         );
   }

   /**
    * Parameters are added in a fixed order: address, opaque, username, password. Each section is
    * skipped when null, so a prompt with none of them yields a group with an empty parameter list.
    * Username and password get fixed keys, and only the password is flagged as a password
    * parameter.
    */
   private static ConnectionParamGroup getConnectionParamGroup(AdapterConnectionPrompt promptGroup) {
      List<ConnectionParam> connectionParamList = new ArrayList<>();

      if (promptGroup.address != null) {
         // The trace line logs the prompt group's name key and the number of parameters in the
         // section being added.
         LOGGER.trace("Adapter connection prompt [{}] has {} address parameters.", promptGroup.name.key, promptGroup.address.length);
         connectionParamList.addAll(Arrays.stream(promptGroup.address)
            .map(keyedDataPrompt -> new ConnectionParam(keyedDataPrompt, ConnectionParamType.Address))
            .collect(Collectors.toList()));
      }
      if (promptGroup.opaque != null) {
         LOGGER.trace("Adapter connection prompt [{}] has {} opaque parameters.", promptGroup.name.key, promptGroup.opaque.length);
         connectionParamList.addAll(Arrays.stream(promptGroup.opaque)
            .map(opaquePrompt -> new ConnectionParam(opaquePrompt, ConnectionParamType.Opaque))
            .collect(Collectors.toList()));
      }
      if (promptGroup.username != null) {
         ConnectionParam connectionParam = new ConnectionParam(promptGroup.username, ConnectionParamType.UserName);
         connectionParam.setKey("username");
         connectionParamList.add(connectionParam);
      }
      if (promptGroup.password != null) {
         ConnectionParam connectionParam = new ConnectionParam(promptGroup.password, ConnectionParamType.Password);
         connectionParam.setKey("password");
         connectionParam.setPasswordParam(true);
         connectionParamList.add(connectionParam);
      }

      // The group takes its name from the prompt's name, and the collected list is attached
      // afterwards.
      ConnectionParamGroup connectionParamGroup = new ConnectionParamGroup(promptGroup.name);
      connectionParamGroup.setConnectionParam(connectionParamList);

      return connectionParamGroup;
   }
}

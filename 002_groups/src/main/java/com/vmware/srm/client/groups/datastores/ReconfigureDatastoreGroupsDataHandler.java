/*
 * Adds datastores to, or removes datastores from, an ABR protection group by building an
 * AbrGroupReconfigureSpec and dispatching it as "reconfigureAbrGroup". Two lookups run
 * concurrently: the group's currently assigned datastore groups, and the group's name, description
 * and state from the property collector. thenCombine joins the two results into one spec. The
 * reconfigure type then picks a consumer that computes the group's new datastore list from the
 * current list and the selected one. For Add the consumer also asks for VMs to be protected; for
 * Remove it lists the VMs to unprotect.
 */
package com.vmware.srm.client.groups.datastores;

import com.vmware.dr.client.shared.data.groups.ReplicationType;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.groups.datastores.data.ReconfigureDatastoresSpec;
import com.vmware.srm.client.groups.datastores.data.ReconfigureType;
import com.vmware.srm.client.groups.providers.DatastoreGroupsProvider;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.DatastoreGroupData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.VmToDatastoreNameData;
import com.vmware.srm.client.groups.wizard.addEditGroup.data.specs.AbrGroupReconfigureSpec;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.commonData.OperationResult;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.requestHandlers.DrInputType;
import com.vmware.srm.client.infrastructure.requestHandlers.SrmRequestHandler;
import com.vmware.srm.client.infrastructure.requestHandlers.context.SrmRequestContext;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.srm.client.infrastructure.utils.ProtectionGroupUtil;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.vim.binding.dr.replication.ProtectionGroup;
import com.vmware.vim.constants.dr.replication.VM_PROTECTION_GROUP;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

/**
 * This handler should fetch {@link DatastoreGroupData} which contain specific information about ABR protection group
 * (name, ABR group specific properties (which are part of datastoreInfo), description and replication type),
 * datastores which needs to be protected (list for current replication group and list from current PG datastores
 * array and the ones that needs to be added or removed depending on operation
 * type {@link ReconfigureDatastoresSpec#getReconfigureType}). After having the needed information
 * handler should call the most appropriate dispatch and provide him the correct {@link AbrGroupReconfigureSpec}
 * parameters.
 */
@DrInputType(ReconfigureDatastoresSpec.class)
public class ReconfigureDatastoreGroupsDataHandler implements SrmRequestHandler {

   /**
    * Properties read once per request; "state" is not a basic-settings constant, so it is named
    * literally and read back under the same string at the siteLocal step.
    */
   private static final String[] GROUP_PROPERTIES = {
         VM_PROTECTION_GROUP.BASIC_SETTINGS_.NAME,
         VM_PROTECTION_GROUP.BASIC_SETTINGS_.DESCRIPTION,
         "state"
      };

   @Override
   public Promise<OperationResult> handle(DrData input, SrmRequestContext context) {
      // The DrInputType annotation routes only ReconfigureDatastoresSpec input here, which makes
      // the cast hold.
      ReconfigureDatastoresSpec datastoresSpec = (ReconfigureDatastoresSpec) input;
      MoRefData group = datastoresSpec.getGroupRef();
      SrmServersView view = (SrmServersView) context.view();

      DatastoreGroupsProvider provider = new DatastoreGroupsProvider();
      // For Add the assigned groups pass through unchanged; only Remove needs VM data, because its
      // consumer reads getVmIdsToDatastoreName.
      Promise<List<DatastoreGroupData>> currentDatastoreGroupsPromise = provider
            .getAssignedDatastoreGroupsData(group, view).thenCompose(items -> {
                  // when removing datastore we need datastore name to fill VmToDatastoreNameData
                  if (ReconfigureType.Remove.equals(datastoresSpec.getReconfigureType())) {
                     return DatastoreGroupSpecHelper.fillVmInfo(items, view);
                  }

                  return Promises.resolve(items);
               });

      // thenCombine runs its function only once both the property read and the datastore-group
      // lookup have resolved, so the spec never sees half the data.
      Promise<AbrGroupReconfigureSpec> reconfigureSpecPromise = PCUtil
            .retrieveProperties(view, group, GROUP_PROPERTIES)
            .thenCombine(currentDatastoreGroupsPromise, (groupProperties, currentDatastoreGroups) -> {
               AbrGroupReconfigureSpec reconfigureSpec = new AbrGroupReconfigureSpec();
               reconfigureSpec.setGroupRef(group);

               reconfigureSpec
                     .setName((String) groupProperties.getProperty(group, VM_PROTECTION_GROUP.BASIC_SETTINGS_.NAME));
               reconfigureSpec.setDescription(
                     (String) groupProperties.getProperty(group, VM_PROTECTION_GROUP.BASIC_SETTINGS_.DESCRIPTION));
               reconfigureSpec.setReplicationType(ReplicationType.Abr);

               // The state decides whether the group is treated as site-local, that is, whether it
               // is currently in the protected-site state.
               ProtectionGroup.State state = (ProtectionGroup.State) groupProperties.getProperty(group, "state");
               reconfigureSpec.setSiteLocal(ProtectionGroupUtil.isProtectionGroupInProtectedSiteState(state));

               // A null reconfigure type makes the enum switch throw NullPointerException inside
               // the combine step, so the returned promise fails.
               switch (datastoresSpec.getReconfigureType()) {
                  case Add:
                     getAddDatastoresConsumer(currentDatastoreGroups, datastoresSpec.getDatastoreGroups())
                           .accept(reconfigureSpec);

                     break;
                  case Remove:
                     getRemoveDatastoresConsumer(currentDatastoreGroups, datastoresSpec.getDatastoreGroups())
                           .accept(reconfigureSpec);
                     break;
                  // Both current enum values are handled; this guards any value added to
                  // ReconfigureType later.
                  default:
                     throw new UnsupportedOperationException("Unsupported reconfigure datastores operation.");
               }

               return reconfigureSpec;
            });

      // The outcome of the dispatched "reconfigureAbrGroup" request is returned as this handler's
      // result.
      return reconfigureSpecPromise
            .thenCompose(reconfigureSpec -> context.dispatch("reconfigureAbrGroup",
                  reconfigureSpec));
   }

   /**
    * Plain concatenation with no de-duplication: current [A, B] plus selected [C] gives datastores
    * [A, B, C], and protectVms is set to true.
    */
   private Consumer<AbrGroupReconfigureSpec> getAddDatastoresConsumer(List<DatastoreGroupData> currentDatastores,
      List<DatastoreGroupData> selectedDatastores) {
      return (spec) -> {
         List<MoRefData> datastores = new ArrayList<>(getDatastores(currentDatastores));
         datastores.addAll(getDatastores(selectedDatastores));

         spec.setDatastores(datastores.toArray(new MoRefData[0]));
         spec.setProtectVms(true);
      };
   }

   /**
    * removeAll drops every element equal to a selected datastore: current [A, B, C] minus selected
    * [B] gives [A, C]. The VMs to unprotect are the VM refs gathered from every selected group;
    * groups whose VM list is null or empty add nothing.
    */
   private Consumer<AbrGroupReconfigureSpec> getRemoveDatastoresConsumer(List<DatastoreGroupData> currentDatastores,
      List<DatastoreGroupData> selectedDatastores) {
      return (spec) -> {
         List<MoRefData> datastores = new ArrayList<>(getDatastores(currentDatastores));
         datastores.removeAll(getDatastores(selectedDatastores));

         spec.setDatastores(datastores.toArray(new MoRefData[0]));
         spec.setVmsToUnprotect(selectedDatastores.stream()
                  .filter(datastoreGroup -> CollectionUtils.isNotEmpty(datastoreGroup.getVmIdsToDatastoreName()))
                  .flatMap(datastoreGroup -> datastoreGroup.getVmIdsToDatastoreName().stream())
                  .map(VmToDatastoreNameData::getVmRef)
                  .collect(Collectors.toList()));
      };
   }

   /**
    * Flattens the datastores of all given groups in list order. A null or empty list gives an
    * empty collection, and groups without datastores are skipped, so neither consumer has to deal
    * with nulls.
    */
   private Collection<MoRefData> getDatastores(List<DatastoreGroupData> datastoreGroupData) {
      if (CollectionUtils.isEmpty(datastoreGroupData)) {
         return Collections.emptyList();
      }

      return datastoreGroupData.stream()
               .filter(datastoreGroup -> CollectionUtils.isNotEmpty(datastoreGroup.getDatastores()))
               .flatMap(datastoreGroup -> datastoreGroup.getDatastores().stream())
               .collect(Collectors.toList());
   }
}

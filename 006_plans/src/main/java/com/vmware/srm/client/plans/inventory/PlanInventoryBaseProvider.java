/*
 * Shared base for the plan tree delegates. It declares which property-collector properties are
 * fetched for plan folders and recovery plans, and turns the query result into tree items.
 * getPropertySpecs must request every property that fillInventoryDataFromPcResult later reads:
 * folder names, plan names and the plan state properties. Folder items are re-typed
 * DrRecoveryFolder or DrRecoveryRootFolder. Plan items get a name and a status computed from their
 * state and from whether the remote site is reachable.
 */
package com.vmware.srm.client.plans.inventory;

import com.vmware.dr.client.shared.data.FolderInventoryData;
import com.vmware.dr.client.shared.providers.inventory.InventoryDelegateProvider;
import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.dr.ui.tools.reactive.impl.Streams;
import com.vmware.srm.client.infrastructure.commonData.InventoryData;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.connectivity.utils.ConnectivityUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PCUtil;
import com.vmware.srm.client.infrastructure.pc.utils.PcResult;
import com.vmware.srm.client.infrastructure.tuple.Tuple2;
import com.vmware.srm.client.infrastructure.utils.ManagedObjectUtil;
import com.vmware.srm.client.plans.data.BasePlanStatusInfo;
import com.vmware.srm.client.plans.data.RecoverySitePlanStateInfo;
import com.vmware.srm.client.plans.inventory.data.PlanData;
import com.vmware.srm.client.plans.providers.RecoverySitePlanStateInfoProvider;
import com.vmware.srm.client.plans.util.PlanL10N;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.view.availability.srm.SrmServersView;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.dr.Folder;
import com.vmware.vim.binding.dr.recovery.RecoveryPlan;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.constants.dr.recovery.RECOVERY_PLAN;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract because subclasses still have to supply the traversal spec and the filter types
 * required by the tree-path delegate interface.
 */
public abstract class PlanInventoryBaseProvider implements InventoryDelegateProvider {
   private static final Logger LOGGER = LoggerFactory
         .getLogger(PlanInventoryBaseProvider.class);

   /**
   * Fill related objects with additional properties needed to show correct information.
   *
   * @param items related objects
   * @param pcResult results of PC query for related objects list
   * @param view view of the system where related objects was retrieved
   * @return list of updated related object data
   */
  @Override
  public Promise<Map<ManagedObjectReference, InventoryData>> fillInventoryDataFromPcResult(
        Map<ManagedObjectReference, InventoryData> items,
        PcResult pcResult, ServersView view) {

     // fill Folders with name property
     items.entrySet().stream()
        .filter(item -> ManagedObjectUtil.isOfType(item.getKey(), Folder.class))
        .forEach(item -> item.getValue().setName(
              (String) pcResult.getProperty(item.getKey(), "name")));

     // get references to plans
     Map<ManagedObjectReference, InventoryData> planItems =
           items.entrySet().stream()
              .filter(item -> ManagedObjectUtil.isOfType(item.getKey(), RecoveryPlan.class))
              .collect(Collectors.toMap(
                    Map.Entry::getKey, Map.Entry::getValue));

     // Without any plans, nothing needs the remote connectivity check, so the map is returned at
     // once with only the folder names filled.
     if (planItems.isEmpty()) {
        return Promises.resolve(items);
     }

     // check connectivity to the remote site
     Promise<Boolean> connectivityPromise = ConnectivityUtil.getRemoteSiteConnected(
           planItems.keySet().iterator().next(), (SrmServersView) view);

     return connectivityPromise.thenCompose(
           serversConnected -> {
           // The resulting map holds every item, the plans with their state filled in; folder
           // entries were updated in place in items.
           return Streams.from(planItems.entrySet())
              .flatMap(item -> {
                 // collect plan state info
                 return RecoverySitePlanStateInfoProvider.<RecoverySitePlanStateInfo>createResult(
                          item.getKey(), pcResult, false, view)
                    .thenApply(info -> {
                       ManagedObjectReference planRef = item.getKey();

                       // The connectivity flag goes into the status together with the plan's own
                       // state info.
                       BasePlanStatusInfo statusInfo =
                             RecoverySitePlanStateInfoProvider.createPlanStatusInfo(
                                   info.stateInfo, serversConnected);
                       InventoryData data = item.getValue();
                       // fill plan RP with name property
                       data.setName((String) pcResult.getProperty(planRef, RECOVERY_PLAN.INFO_.NAME));
                       data.setData(statusInfo);
                       return new Tuple2<>(planRef, data);
                    });
              })
              .reduce(new HashMap<>(items), (map, tuple) -> {
                 // Each plan key already exists in the copy. Its value is replaced by the same
                 // InventoryData object, which now carries the name and status.
                 map.put(tuple.getFirst(), tuple.getSecond());
                 return map;
          });
       });
  }

   /*
    * Get property specs for all related objects form PC.
    */
   @Override
   public PropertyCollector.PropertySpec[] getPropertySpecs() {

      // Must match the folder property read above: "name" is filled into folder items;
      // "parentEntity" is requested alongside it.
      PropertyCollector.PropertySpec folderPropSpec =
            PCUtil.createPropertySpec("DrFolder", new String[] {
                  "parentEntity", "name" });

      // The plan spec joins the properties needed for plan state with parentEntity and the plan
      // name. If the state provider later reads more properties, they reach the query through
      // getProperties.
      String[] rpProperties = (String[]) ArrayUtils.addAll(
            RecoverySitePlanStateInfoProvider.getProperties(),
                  new String[] {"parentEntity", RECOVERY_PLAN.INFO_.NAME });

      PropertyCollector.PropertySpec rpPropSpec =
            PCUtil.createPropertySpec("DrRecoveryRecoveryPlan", rpProperties);

      // The two specs cover exactly the DrFolder and DrRecoveryRecoveryPlan types; other types get
      // no properties.
      return new PropertyCollector.PropertySpec[] { folderPropSpec, rpPropSpec };
   }

   @Override
   public boolean isRootFolder(ManagedObjectReference nodeRef) {
      // Compares the reference value, not its type, so a root folder is recognised even after it
      // has been re-typed to DrFolder.
      return nodeRef.getValue().equals("DrRecoveryRootFolder");
   }

   @Override
   public String getRootFolderHandlerPath() {
      return "listPlanRoots";
   }

   @Override
   public String getLocalizedGenericErrorMessage(Object... params) {
      return PlanL10N.localize("plans.inventory.tree.path.load.error", params);
   }

   @Override
   public String getFolderMorefType() {
      return "DrRecoveryFolder";
   }

   /**
    * Builds the empty item for a reference found by the query. Folders are re-typed for the tree:
    * a folder whose value is "DrRecoveryRootFolder" becomes type DrRecoveryRootFolder, and any
    * other folder becomes DrRecoveryFolder. The value and server GUID are kept.
    */
   @Override
   public InventoryData getDefaultInventoryData(ManagedObjectReference moref) {
      final InventoryData result;
       if (ManagedObjectUtil.isOfType(moref, Folder.class)) {
          result = new FolderInventoryData();
          if (isRootFolder(moref)) {
             result.setMoRef(new MoRefData(
                   ClientUtils.createMoRef("DrRecoveryRootFolder",
                         moref.getValue(), moref.getServerGuid())));
          }
          else {
             result.setMoRef(new MoRefData(
                   ClientUtils.createMoRef("DrRecoveryFolder",
                         moref.getValue(), moref.getServerGuid())));
          }
       }
       else if(ManagedObjectUtil.isOfType(moref, RecoveryPlan.class)) {
          // Plans keep their original reference type.
          result = new PlanData();
          result.setMoRef(new MoRefData(moref));
       }
       else {
          // Any other type is logged and rethrown, with the reference passed as the message
          // parameter to the localized error.
          RuntimeException e = new RuntimeException(getLocalizedGenericErrorMessage(moref));
          LOGGER.error("Unexpected object type: {}", moref.getType(), e);
          throw e;
       }
       return result;
   }
}

/*
 * Wraps one protected VM from a protection group as a leaf resource of kind "Recovery Virtual
 * Machines". The constructor takes the VM's name, reference and state once. getResourceKey names
 * the resource after the VM and identifies it by reference plus site UUID. getMetricData reports
 * the name and recovery state under "Details".
 */
package com.vmware.srm.vrops;

import com.integrien.alive.common.adapter3.Logger;
import com.integrien.alive.common.adapter3.MetricData;
import com.integrien.alive.common.adapter3.ResourceKey;
import com.integrien.alive.common.adapter3.config.ResourceIdentifierConfig;
import com.vmware.srm.vrops.util.MetricsUtil;
import com.vmware.vim.binding.drextapi.ProtectionGroup;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class RecoveryVmResource implements ResourceInterface {

   private static final String RK_RECOVERY_VIRTUAL_MACHINES =
         "Recovery Virtual Machines";
   private static final String RG_DETAILS = "Details";
   private static final String RA_RECOVERY_VIRTUAL_MACHINE_NAME =
         "VMName";
   private static final String RA_RECOVERY_STATUS = "RecoveryStatus";

   private final Logger _logger = Logger
         .getDefaultLogger(RecoveryVmResource.class);

   private final String _adapterKind;
   private final SrmContextData _srmContextData;
   private String _name;
   private String _moRefId;
   private String _recoveryStatus;

   public RecoveryVmResource(String adapterKind, SrmContextData srmContextData,
         ProtectionGroup.ProtectedVm protectedVm) {

      _adapterKind = adapterKind;
      _srmContextData = srmContextData;

      ManagedObjectReference vm = protectedVm.getVm();
      // The id is the reference value followed directly by its server GUID, with no separator
      // between them.
      _moRefId = vm.getValue() + vm.getServerGuid();
      // String.valueOf gives the state's text form, and a null state becomes the text "null".
      _recoveryStatus = String.valueOf(protectedVm.getState());
      _name = protectedVm.getVmName();

   }

   @Override
   public ResourceKey getResourceKey() {

      ResourceKey resource = new ResourceKey(_name,
            RK_RECOVERY_VIRTUAL_MACHINES, _adapterKind);

      // The InstanceUuid identifier appends the site UUID to the VM id, so the same VM reference
      // seen from another site yields a different value.
      ResourceIdentifierConfig ric = new ResourceIdentifierConfig(
            "InstanceUuid", _moRefId + _srmContextData
                  .getSiteUuid(), true);

      resource.addIdentifier(ric);

      return resource;
   }

   @Override
   public List<MetricData> getMetricData() {
      // Fixed-size list of exactly two metrics, both in the same group.
      return Arrays.asList(
            MetricsUtil.createData(_name, RG_DETAILS, RA_RECOVERY_VIRTUAL_MACHINE_NAME),
            MetricsUtil.createData(_recoveryStatus, RG_DETAILS, RA_RECOVERY_STATUS));
   }

   @Override
   public List<ResourceInterface> getChildResources() {
      return Collections.emptyList();
   }

}

/*
 * Accumulates the results of checking datastore groups. It keeps at most one protection issue per
 * datastore reference, a fault list per VM, a list of VMs that are not replicated, and two maps
 * keyed by RDM key: one for assigned status and one for the owning datastore group. Callers fill
 * it through the add methods and read it back through the getters, which return the internal
 * collections themselves rather than copies. The single-key adds keep the first value seen for a
 * key, while the map overload of addAssignedRdms overwrites existing values.
 */
package com.vmware.srm.client.groups.wizard.addEditGroup.data.server;

import com.vmware.srm.client.groups.wizard.addEditGroup.data.datastoreGroups.VmToDatastoreNameData;
import com.vmware.vim.binding.dr.storageProvider.DatastoreGroup;
import com.vmware.vim.binding.dr.storageProvider.fault.ProtectionIssue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects issues, not replicated VMs and RDM data for assigned datastore groups.
 */
public class AssignedDsGroupData {

   private static final Logger LOGGER = LoggerFactory.getLogger(AssignedDsGroupData.class);
   private Map<ManagedObjectReference, ProtectionIssue> _groupToIssuesMap = new HashMap<>();
   private List<VmToDatastoreNameData> _notReplicatedVms = new ArrayList<>();
   private Map<ManagedObjectReference, List<MethodFault>> _vmsToIssuesMap = new HashMap<>();
   private Map<String, Boolean> _rdmKeysToAreAssignedMap = new HashMap<>();
   private Map<String, DatastoreGroup> _rdmToDatastoreGroup = new HashMap<>();

    /**
     * The first issue recorded for a datastore wins, and any later one is only logged at trace
     * level. The fault must be a ProtectionIssue because it is cast; any other type throws
     * ClassCastException before anything is stored.
     */
    public void addDatastoreIssue(ManagedObjectReference datastore, Exception fault) {
      if (!_groupToIssuesMap.containsKey(datastore)) {
          _groupToIssuesMap.put(datastore, (ProtectionIssue) fault);
          LOGGER.trace("Added Configuration Issue for {}: {}", datastore, fault.getMessage());
      } else {
          LOGGER.trace("Duplicate Configuration Issue for {}: {}", datastore, fault.getMessage());
      }
    }

    public ProtectionIssue getGroupProtectionIssue(ManagedObjectReference datastore) {
      return _groupToIssuesMap.get(datastore);
    }

    /**
     * The list is created on the first fault for a VM, so repeat calls append to it; two faults
     * for one VM give a list of size two. Each fault must be a MethodFault because of the cast.
     */
    public void addVmIssue(ManagedObjectReference vm, Exception fault) {
      if (!_vmsToIssuesMap.containsKey(vm)) {
          _vmsToIssuesMap.put(vm, new ArrayList<MethodFault>());
      }
      _vmsToIssuesMap.get(vm).add((MethodFault) fault);
    }

    /**
     * Returns null for a VM with no recorded issues.
     */
    public List<MethodFault> getVmIssues(ManagedObjectReference vm) {
      return _vmsToIssuesMap.get(vm);
    }

    /**
     * The key set is a view backed by the map, so it grows as addVmIssue records new VMs.
     */
    public Set<ManagedObjectReference> getVmsWithIssues() {
        return _vmsToIssuesMap.keySet();
    }

    /**
     * putAll replaces the values of keys that are already present, unlike the single-key overload,
     * which keeps the first value.
     */
    public void addAssignedRdms(Map<String, Boolean> rdmsMap) {
      _rdmKeysToAreAssignedMap.putAll(rdmsMap);
    }

    /**
     * Add the rdm key with its assigned status if it is not yet present
     * @param rdmKey
     */
    public void addAssignedRdms(String rdmKey, Boolean value) {
      if (!_rdmKeysToAreAssignedMap.containsKey(rdmKey)) {
          _rdmKeysToAreAssignedMap.put(rdmKey, value);
      }
    }

    /**
     * Get the protected status of an RDM
     * @param rdmKey
     */
    public Boolean getAssignedRdmsValue(String rdmKey) {
      return _rdmKeysToAreAssignedMap.get(rdmKey);
    }

    public Map<ManagedObjectReference, ProtectionIssue> getGroupIssues() {
      return _groupToIssuesMap;
    }

    public void addVmsNotReplicated(VmToDatastoreNameData spec) {
      _notReplicatedVms.add(spec);
    }

    public List<VmToDatastoreNameData> getNotReplicatedVms() {
        return _notReplicatedVms;
    }

    /**
     * Returns null when no group was recorded for the key.
     */
    public DatastoreGroup getDatastoreGroupFromRdm(String rdmKey) {
      return _rdmToDatastoreGroup.get(rdmKey);
    }

    public void addRdmToDatastoreGroup(String rdmKey, DatastoreGroup group) {
      if (!_rdmToDatastoreGroup.containsKey(rdmKey)) {
          _rdmToDatastoreGroup.put(rdmKey, group);
      }
    }
}

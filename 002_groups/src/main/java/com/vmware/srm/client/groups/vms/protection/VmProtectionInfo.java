/*
 * Defines the getter-only view of a VM row: identity, name, template flag, protection status,
 * placement references and their names, network type, replication groups and vmotion-eligible
 * value. The single default method turns getReplicationGroupsInfo into a comma-separated text of
 * group names.
 */
package com.vmware.srm.client.groups.vms.protection;

import com.vmware.dr.client.shared.data.FolderTreeData;
import com.vmware.srm.client.groups.vms.protectionstatus.ProtectionStatusProvider;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.vvolProvider.ReplicationGroupInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public interface VmProtectionInfo extends DrData{

   MoRefData getVm();
   MoRefData getVmRef();
   String getName();
   boolean isTemplate();
   ProtectionStatusProvider getStatusProvider();
   String getLocalizedStatus();

   ManagedObjectReference getFolder();
   FolderTreeData[] getFolderTree();
   ManagedObjectReference getResourcePool();
   ManagedObjectReference getHost();
   ManagedObjectReference[] getNetworks();
   String getFolderName();
   String getResourcePoolName();
   String getHostName();
   String getNetworkNames();
   NetworkType getNetworkType();
   ReplicationGroupInfo[] getReplicationGroupsInfo();
   String getVmotionEligible();

   default String getReplicationGroups() {
      // Returns null, not an empty string, when the array is null or has no elements.
      if (ArrayUtils.isEmpty(getReplicationGroupsInfo())) {
         return null;
      }
      // Names are joined in array order with ", ", so groups named A and B give "A, B". A null
      // name becomes an empty entry, because StringUtils.join treats null elements as empty.
      return StringUtils.join(
         Arrays.stream(getReplicationGroupsInfo())
               .map(replicationGroup -> replicationGroup.name)
               .collect(Collectors.toList()), ", ");
   }
}

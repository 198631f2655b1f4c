/*
 * Exposes one SRM protection group folder to workflow scripts: it lists child folders and the
 * groups run from the protected site, creates, moves and destroys folders, and creates protection
 * groups of three replication kinds. Each operation first builds a stub for this folder from the
 * object's SRM id on the local SRM server, then calls the remote API. Group creation follows one
 * path: inputs become managed object references or replication group ids, the Protection service
 * starts a task, processCreateGroupTask waits for it and checks its result, and the new group is
 * saved into the session inventory and returned.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoRelation;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.impl.cis.CisSrmServer;
import com.vmware.srm.o11n.connection.impl.cis.CisVcServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.model.builder.SrmScriptingObjectBuilder;
import com.vmware.srm.o11n.util.Util;
import com.vmware.vim.binding.drextapi.CreateProtectionGroupTask;
import com.vmware.vim.binding.drextapi.Protection;
import com.vmware.vim.binding.drextapi.ProtectionGroupFolder;
import com.vmware.vim.binding.drextapi.fault.ConnectionDownFault;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.InvalidState;
import com.vmware.vim.binding.drextapi.fault.ReplicationProviderFault;
import com.vmware.vim.binding.drextapi.fault.StringArgumentTooLong;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.ManagedEntity;
import com.vmware.vim.binding.vim.TaskInfo;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.fault.ConcurrentAccess;
import com.vmware.vim.binding.vim.vm.replication.DeviceGroupId;
import com.vmware.vim.binding.vim.vm.replication.FaultDomainId;
import com.vmware.vim.binding.vim.vm.replication.ReplicationGroupId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@VsoFinder(name = "ProtectionFolder",
           image = "images/Folder-16x16.png",
           idAccessor = ("getId()"),
           relations = { @VsoRelation(name = "ProtectionFolder",
                                      type = ProtectionFolder.TYPE),
                         @VsoRelation(name = "ProtectionGroup",
                                      type = "ProtectionGroup") })
@VsoObject(description = "Represents SRM ProtectionFolder object")
public class ProtectionFolder extends SrmScriptingObject {
   // Type name this folder uses in its own finder relation, so child folders resolve to the same
   // scripting type.
   public static final String TYPE = "ProtectionFolder";

   // Used only to warn before an over-long folder name is rethrown.
   private static final Logger _logger = LoggerFactory.getLogger(ProtectionFolder.class);

   @VsoMethod(description = "Create ABR protection group")
   public ProtectionGroup createAbrGroup(String name,
                                         String description,
                                         UnassignedReplicatedDatastore[] datastores)
               throws InvalidType,
                  ConnectionDownFault,
                  ReplicationProviderFault,
                  InvalidArgument,
                  InvalidState {
      // Each datastore's vcId becomes a Datastore reference on the local VC server; an empty input
      // array gives an empty list, so the array sent to the server is empty too.
      List<ManagedObjectReference> datastoreList = createProtectionList(datastores, Datastore.class);
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Protection protection = srmServer.getProtection();
      // The new group is placed under this folder; the call returns only a task reference, not the
      // group itself.
      ManagedObjectReference taskMor =
                  protection.createAbrProtectionGroup(getProtectionGroupFolder()._getRef(),
                                                      name,
                                                      description,
                                                      datastoreList.toArray(new ManagedObjectReference[0]));
      // Blocks until the task completes; if ExceptionsDecorator throws on the task result, nothing
      // is saved to the inventory.
      CreateProtectionGroupTask task = processCreateGroupTask(srmServer, taskMor);
      // The group reference read from the finished task is registered in the session inventory
      // under this object's deployment id, and that inventory object is returned.
      return getSession().getInventory().saveProtectionGroup(srmServer, task.getProtectionGroup(), getDeploymentId());
   }

   @VsoMethod(description = "Create HBR protection group")
   public ProtectionGroup createHbrGroup(String name,
                                         String description,
                                         UnassignedReplicatedVm[] vms)
               throws InvalidType,
                  InvalidArgument,
                  ConnectionDownFault,
                  ReplicationProviderFault,
                  InvalidState,
                  ConcurrentAccess,
                  com.vmware.vim.binding.drextapi.fault.InternalError {
      // Same flow as createAbrGroup, except that each input's vcId becomes a VirtualMachine
      // reference and the group is created through createHbrProtectionGroup2.
      List<ManagedObjectReference> vmList = createProtectionList(vms, VirtualMachine.class);
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Protection protection = srmServer.getProtection();
      ManagedObjectReference taskMor =
                  protection.createHbrProtectionGroup2(getProtectionGroupFolder()._getRef(),
                                                       name,
                                                       description,
                                                       vmList.toArray(new ManagedObjectReference[0]));
      CreateProtectionGroupTask task = processCreateGroupTask(srmServer, taskMor);
      return getSession().getInventory().saveProtectionGroup(srmServer, task.getProtectionGroup(), getDeploymentId());
   }


   @VsoMethod(description = "Create VVol protection group")
   public ProtectionGroup createVvolGroup(String name,
                                          String description,
                                          ReplicationGroup[] replicationGroups)
               throws ReplicationProviderFault,
                  com.vmware.vim.binding.drextapi.fault.InternalError,
                  InvalidArgument,
                  InvalidState {
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Protection protection = srmServer.getProtection();

      // Unlike the other two creators, no VC server lookup is made here: groups are identified
      // only by fault domain and device group ids.
      ReplicationGroupId[] replicationGroupIds = constructReplicationGroups(replicationGroups);        
      ManagedObjectReference taskMor = protection.createVvolProtectionGroup(getProtectionGroupFolder()._getRef(),
                                                      name,
                                                      description,
                                                      replicationGroupIds);
      CreateProtectionGroupTask task = processCreateGroupTask(srmServer, taskMor);
      return getSession().getInventory().saveProtectionGroup(srmServer, task.getProtectionGroup(), getDeploymentId());
   }
   
   // Pairs each group's fault domain id with its SRM id, which is used as the device group id.
   // Null or empty input returns an empty array rather than failing. Example: two groups with
   // fault domains A and B and SRM ids x and y yield two ids, (A, x) then (B, y), in input order.
   private ReplicationGroupId[] constructReplicationGroups(ReplicationGroup[] replicationGroups) {
      List<ReplicationGroupId> replicationGroupIds = new ArrayList<>();
      
      if (ArrayUtils.isEmpty(replicationGroups)) {
         return new ReplicationGroupId[0];
      }
      
      for (ReplicationGroup replicationGroup : replicationGroups) {
         ReplicationGroupId replicationGroupId = new ReplicationGroupId(new FaultDomainId(replicationGroup.getFaultDomainId()), 
                                                                        new DeviceGroupId(replicationGroup.getSrmId()));
         replicationGroupIds.add(replicationGroupId);
      }
      
      return replicationGroupIds.toArray(new ReplicationGroupId[0]);
   }

   // Turns replicated scripting objects into references to VC managed entities of the given class,
   // one per element and in input order, by building a stub from each object's vcId on the local
   // VC server and taking its reference.
   @SuppressWarnings("unchecked")
   public <T extends ReplicatedScriptingObject, K extends ManagedEntity> List<ManagedObjectReference>
               createProtectionList(T[] replicatedSos,
                                    Class<K> clazz) {
      CisVcServer vcServer = (CisVcServer) getLocalVcServer();
      List<ManagedObjectReference> protectionList = new ArrayList<ManagedObjectReference>();
      for (T replicatedSO : replicatedSos) {
         K vcObject = (K) vcServer.createStub(clazz, replicatedSO.getVcId());
         protectionList.add(vcObject._getRef());
      }
      return protectionList;
   }

   // Wraps each child folder reference in a new ProtectionFolder built with the reference value as
   // id, the remote folder name, and this object's deployment id and session. A null reply from
   // the server gives an empty list. Each child costs one extra remote getName call.
   public List<ProtectionFolder> listChildProtectionGroupFolders() {
      List<ProtectionFolder> folderList = new ArrayList<>();
      IServer srmServer = getLocalSrmServer();
      ManagedObjectReference[] childFolderMors = getProtectionGroupFolder().listChildProtectionGroupFolders();
      if (childFolderMors == null) {
         return folderList;
      }

      for (ManagedObjectReference childFolderMor: childFolderMors) {
         ProtectionGroupFolder childFolder =
                     srmServer.createStub(ProtectionGroupFolder.class, childFolderMor);
         ProtectionFolder protectionFolder = new ProtectionFolder();
         SrmScriptingObjectBuilder.buildSrmScriptingObject(protectionFolder,
                                                          childFolderMor.getValue(),
                                                          childFolder.getName(),
                                                          getDeploymentId(),
                                                          getSession());
         folderList.add(protectionFolder);
      }

      return folderList;
   }

   @VsoMethod(description = "Create a new folder with @this as root")
   public void createProtectionFolder(String newFolderName) {
      try {
         // StringArgumentTooLong is logged as a warning and then rethrown as a runtime exception
         // through ExceptionsDecorator, so callers see an unchecked error.
         processTask(getProtectionGroupFolder().createFolder(newFolderName));
      } catch (StringArgumentTooLong e) {
         _logger.warn("New folder name is too long.");
         throw ExceptionsDecorator.getRuntimeException(e);
      }
   }

   @VsoMethod(description = "Moves this folder to the destination folder")
   public void moveProtectionFolder(ProtectionFolder destinationFolder) {
      // The destination reference is built from its SRM id and the local server's GUID, so the
      // destination is resolved on this same SRM server.
      ManagedObjectReference destinationFolderMoRef =
                  Util.createMoref(ProtectionGroupFolder.class,
                                   destinationFolder.getSrmId(),
                                   getLocalSrmServer().getServerGuid());
      processTask(getProtectionGroupFolder().moveFolder(destinationFolderMoRef));
   }

   @VsoMethod(description = "Destroys this folder")
   public void destroyProtectionFolder() {
      processTask(getProtectionGroupFolder().destroyFolder());
   }

   // Builds a fresh stub on each call; nothing is cached, so each public method uses this object's
   // current SRM id.
   private ProtectionGroupFolder getProtectionGroupFolder() {
      IServer srmServer = getLocalSrmServer();
      return srmServer.createStub(ProtectionGroupFolder.class, getSrmId());
   }

   // Reads each direct child group's operational location remotely, one call per group, and keeps
   // only the matching references; the inventory then builds the ProtectionGroup objects from that
   // filtered array. A null reply gives an empty list, and groups inside child folders are not
   // read.
   public List<ProtectionGroup> listProtectionGroups() {
      IServer srmServer = getLocalSrmServer();
      ProtectionGroupFolder protectionGroupFolder =
                  srmServer.createStub(ProtectionGroupFolder.class, getSrmId());
      ManagedObjectReference[] protectionGroupArray = protectionGroupFolder.listChildProtectionGroups();
      List<ManagedObjectReference> localProtectionGroupList = new ArrayList<>();
      if (protectionGroupArray == null) {
         return new ArrayList<>();
      }
      // Only groups operated from the protected site are listed
      for (ManagedObjectReference protectionGroupMor : protectionGroupArray) {
         com.vmware.vim.binding.drextapi.ProtectionGroup protectionGroup =
                     srmServer.createStub(com.vmware.vim.binding.drextapi.ProtectionGroup.class,
                                          protectionGroupMor);
         if (protectionGroup.getOperationalLocation()
                     .equals(com.vmware.vim.binding.drextapi.ProtectionGroup.OperationalLocation.inProtectedSite
                                 .toString())) {
            localProtectionGroupList.add(protectionGroupMor);
         }
      }
      return getSession().getInventory()
                  .createProtectionGroupArray(srmServer,
                                              localProtectionGroupList.toArray(new ManagedObjectReference[localProtectionGroupList
                                                          .size()]),
                                              getDeploymentId());
   }

   // Shared by all three group creators: wraps the task reference in a stub, waits until
   // isComplete is true, and passes the TaskInfo result to ExceptionsDecorator, which may throw,
   // before returning the task so the caller can read the new group from it.
   private CreateProtectionGroupTask processCreateGroupTask(IServer srmServer, ManagedObjectReference taskMor) {
      CreateProtectionGroupTask groupTask = srmServer.createStub(CreateProtectionGroupTask.class, taskMor);
      Util.waitOnTask(groupTask, task -> task.isComplete());
      TaskInfo taskInfo = groupTask.getResult();
      ExceptionsDecorator.throwRuntimeExceptionIfNeeded(taskInfo);
      return groupTask;
   }
}

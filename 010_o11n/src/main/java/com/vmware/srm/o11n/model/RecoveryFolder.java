/*
 * Exposes one SRM recovery plan folder to workflow scripts: listing child folders and plans,
 * creating recovery plans from protection groups, and creating, moving and destroying folders.
 * Every operation goes through getRecoveryPlanFolder, a stub built from this object's SRM id on
 * the local SRM server. Plan creation starts a remote task, processCreateTask waits for it and
 * throws on failure, and the resulting plan is saved into the session inventory and returned.
 */
package com.vmware.srm.o11n.model;

import com.vmware.o11n.plugin.sdk.annotation.VsoFinder;
import com.vmware.o11n.plugin.sdk.annotation.VsoMethod;
import com.vmware.o11n.plugin.sdk.annotation.VsoObject;
import com.vmware.o11n.plugin.sdk.annotation.VsoRelation;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.impl.cis.CisSrmServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.model.builder.SrmScriptingObjectBuilder;
import com.vmware.srm.o11n.util.Util;
import com.vmware.vim.binding.drextapi.CreateRecoveryPlanTask;
import com.vmware.vim.binding.drextapi.Recovery;
import com.vmware.vim.binding.drextapi.RecoveryPlanFolder;
import com.vmware.vim.binding.drextapi.fault.DirectionError;
import com.vmware.vim.binding.drextapi.fault.InvalidArgument;
import com.vmware.vim.binding.drextapi.fault.ProtectionGroupNotFound;
import com.vmware.vim.binding.drextapi.fault.RemoteSiteNotEnabled;
import com.vmware.vim.binding.drextapi.fault.StringArgumentTooLong;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@VsoFinder(name = "RecoveryFolder",
           image = "images/Folder-16x16.png",
           idAccessor = ("getId()"),
           relations = { @VsoRelation(name = "RecoveryFolder",
                                      type = RecoveryFolder.TYPE),
                         @VsoRelation(name = "RecoveryPlan",
                                      type = "RecoveryPlan") })
@VsoObject(description = "Represents SRM RecoveryFolder object")
public class RecoveryFolder extends SrmScriptingObject {
   // Type name used by the finder relation so child folders resolve to this same scripting type.
   public static final String TYPE = "RecoveryFolder";

   // Used only to warn before an over-long folder name is rethrown.
   private static final Logger _logger = LoggerFactory.getLogger(RecoveryFolder.class);

   // Wraps each child folder reference in a new RecoveryFolder whose id is the reference value and
   // whose name comes from one remote getName call; a null reply gives an empty list.
   public List<RecoveryFolder> listChildRecoveryPlanFolders() {
      List<RecoveryFolder> folderList = new ArrayList<>();
      IServer server = getLocalSrmServer();
      ManagedObjectReference[] recoveryFolderArray = getRecoveryPlanFolder().listChildRecoveryPlanFolders();
      if (recoveryFolderArray == null) {
         return folderList;
      }
      for (ManagedObjectReference recoveryFolderMor : recoveryFolderArray) {
         RecoveryPlanFolder recoveryFolder =
                     server.createStub(RecoveryPlanFolder.class, recoveryFolderMor);
         RecoveryFolder recoveryFolderObject = new RecoveryFolder();
         SrmScriptingObjectBuilder.buildSrmScriptingObject(recoveryFolderObject,
                                                          recoveryFolderMor.getValue(),
                                                          recoveryFolder.getName(),
                                                          getDeploymentId(),
                                                          getSession());
         folderList.add(recoveryFolderObject);
      }

      return folderList;
   }

   // Builds plan objects directly rather than through the inventory, taking each name from the
   // plan's Info; this costs one remote getInfo call per plan, and a null reply gives an empty
   // list.
   public List<RecoveryPlan> lisRecoveryPlans() {
      List<RecoveryPlan> recoveryPlanList = new ArrayList<>();
      IServer server = getLocalSrmServer();
      ManagedObjectReference[] recoveryPlanArray = getRecoveryPlanFolder().listChildRecoveryPlans();
      if (recoveryPlanArray == null) {
         return recoveryPlanList;
      }
      for (ManagedObjectReference recoveryPlanMor : recoveryPlanArray) {
         com.vmware.vim.binding.drextapi.RecoveryPlan recoveryPlan =
                     server.createStub(com.vmware.vim.binding.drextapi.RecoveryPlan.class, recoveryPlanMor);
         com.vmware.vim.binding.drextapi.RecoveryPlan.Info info = recoveryPlan.getInfo();
         RecoveryPlan recoveryPlanScriptingObject = new RecoveryPlan();
         SrmScriptingObjectBuilder.buildSrmScriptingObject(recoveryPlanScriptingObject,
                                                          recoveryPlanMor.getValue(),
                                                          info.name,
                                                          getDeploymentId(),
                                                          getSession());
         recoveryPlanList.add(recoveryPlanScriptingObject);
      }

      return recoveryPlanList;
   }

   @VsoMethod(description = "Create recovery plan")
   public RecoveryPlan createRecoveryPlan(String name,
                                          String description,
                                          ProtectionGroup[] groups) {
      CisSrmServer srmServer = (CisSrmServer) getLocalSrmServer();
      Recovery recovery = srmServer.getRecovery();
      String srmServerGuid = srmServer.getServerGuid();
      // References are built from each group's SRM id and this server's GUID, so all groups are
      // resolved on the local SRM server; the array matches the input length, e.g. two groups fill
      // positions 0 and 1, and an empty input sends an empty array.
      ManagedObjectReference[] protectionGroupArray = new ManagedObjectReference[groups.length];
      int position = 0;
      for (ProtectionGroup group : groups) {
         ManagedObjectReference protectionGroupMoRef =
                     Util.createMoref(com.vmware.vim.binding.drextapi.ProtectionGroup.class,
                                      group.getSrmId(),
                                      srmServerGuid);
         protectionGroupArray[position++] = protectionGroupMoRef;
      }
      try {
         // The plan is created inside this folder; only a task reference comes back, and it is
         // waited on before anything is saved.
         ManagedObjectReference taskMor =
                     recovery.createRecoveryPlan(name,
                                                 getRecoveryPlanFolder()._getRef(),
                                                 protectionGroupArray, description,
                                                 null);
         CreateRecoveryPlanTask task = processCreateTask(srmServer, taskMor);
         return getSession().getInventory().saveRecoveryPlan(srmServer, task.getRecoveryPlan(), getDeploymentId());
      } catch (DirectionError | InvalidArgument
                  | ProtectionGroupNotFound | RemoteSiteNotEnabled
                  | StringArgumentTooLong  e) {
         // Faults raised while starting the plan are rethrown as runtime exceptions through
         // ExceptionsDecorator, so the method needs no throws clause.
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(e);
      }
   }

   @VsoMethod(description = "Create a new folder with @this as root")
   public void createRecoveryFolder(String newFolderName) {
      try {
         // An over-long name is logged as a warning and rethrown as a runtime exception.
         processTask(getRecoveryPlanFolder().createFolder(newFolderName));
      } catch (StringArgumentTooLong e) {
         _logger.warn("New folder name is too long.");
         throw ExceptionsDecorator.getRuntimeException(e);
      }
   }

   @VsoMethod(description = "Moves this folder to the destination folder")
   public void moveRecoveryFolder(RecoveryFolder destinationFolder) {
      // The destination is resolved on the local SRM server from its SRM id and that server's
      // GUID.
      ManagedObjectReference destinationFolderMoRef =
                  Util.createMoref(RecoveryPlanFolder.class,
                                   destinationFolder.getSrmId(),
                                   getLocalSrmServer().getServerGuid());
      processTask(getRecoveryPlanFolder().moveFolder(destinationFolderMoRef));
   }

   @VsoMethod(description = "Destroys this folder")
   public void destroyRecoveryFolder() {
      processTask(getRecoveryPlanFolder().destroyFolder());
   }

   // Builds a new stub on each call; nothing is cached.
   private RecoveryPlanFolder getRecoveryPlanFolder() {
      IServer srmServer = getLocalSrmServer();
      return srmServer.createStub(RecoveryPlanFolder.class, getSrmId());
   }

   // Unlike the protection group variant, failure is read from the task's getFailure rather than
   // from a TaskInfo; any fault found there after the wait is thrown as a runtime exception,
   // otherwise the task is returned so the caller can read the new plan.
   private CreateRecoveryPlanTask processCreateTask(IServer server, ManagedObjectReference taskMor) {
      CreateRecoveryPlanTask planTask = server.createStub(CreateRecoveryPlanTask.class, taskMor);
      Util.waitOnTask(planTask, task -> task.isComplete());

      if (planTask.getFailure() != null) {
         throw ExceptionsDecorator.getRuntimeExceptionFromMethodFault(planTask.getFailure());
      }
      return planTask;
   }

}

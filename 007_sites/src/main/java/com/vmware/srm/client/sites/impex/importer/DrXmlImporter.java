/*
 * Runs an import from a stored XML file and reports progress through a chain of task handles. The
 * file is unmarshalled into a ConfigurablesWrapper, and the import stages then run inside
 * ImpexImportSrmContext. A new managed task is created up front and for each completed stage, and
 * every task is completed with a reference to the next one plus the errors collected so far.
 * Callers can therefore follow the chain stage by stage until a task arrives with no next
 * reference. Any failure fails whichever task in the chain is current at that point.
 */
package com.vmware.srm.client.sites.impex.importer;

import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.tool.ConfigurablesWrapper;
import com.vmware.srm.client.impex.tool.ImpexImportSrmContext;
import com.vmware.srm.client.impex.tool.ImpexStageExecutor;
import com.vmware.srm.client.impex.tool.JaxbContextLoader;
import com.vmware.srm.client.impex.tool.SrmImpexStages;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.infrastructure.commonData.MoRefData;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.srm.client.infrastructure.tasks.TasksFacade;
import com.vmware.srm.client.infrastructure.tasks.create.TaskHandle;
import com.vmware.srm.client.sites.impex.ImpexFileManager;
import com.vmware.srm.client.sites.impex.importer.data.ImpexTaskResult;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.InputStream;
import java.util.List;
import java.util.Objects;

class DrXmlImporter {

    void startImport(SrmServersDataWrapper serversWrapper, String fileName, TaskHandle<ImpexTaskResult> task) {
        readConfigurables(serversWrapper, fileName, task);
    }

    /**
     * All work runs inside Promises.from, so a thrown exception fails the promise and onError
     * fails the caller's task with it.
     */
    private void readConfigurables(SrmServersDataWrapper serversWrapper, String fileName, TaskHandle<ImpexTaskResult> task) {
        Promises.from(() -> {
            ConfigurablesWrapper configurablesWrapper;
            // try-with-resources closes the file stream once unmarshalling ends, before any stage
            // runs, whether or not unmarshalling succeeds.
            try (InputStream is = ImpexFileManager.get().getInputStream(fileName)) {
                configurablesWrapper = JaxbContextLoader.unmarshal(is, ConfigurablesWrapper.class);
            }
            // Pass the next task to the current....
            TaskHandle<ImpexTaskResult> nextTask = TasksFacade.createManagedTaskHandle();
            // If starting the stages throws, nextTask is failed so no follower waits on it
            // forever. The exception is then rethrown so that the original task fails too.
            try {
                doImportWithContext(serversWrapper, configurablesWrapper, nextTask);
            } catch (Exception e) {
                completeTask(nextTask, e);
                throw e;
            }
            // The caller's task is completed only after the stages have been started, and it
            // points to nextTask with a null error list.
            setTaskResult(task, nextTask, null);
            return null;
        }).onError(error -> completeTask(task, error));
    }

    private void doImportWithContext(SrmServersDataWrapper serversWrapper, ConfigurablesWrapper configurablesWrapper,
            TaskHandle<ImpexTaskResult> task) throws Exception {

        // Retry delay, retry count and the override flag are read from Config on each import, so a
        // config change applies to the next import.
        Config config = Config.get();
        ImpexImportSrmContext.ImpexImportConfig impexConfig = new ImpexImportSrmContext.ImpexImportConfig(config.getImpexImportRetriesDelay(),
                config.getImpexImportRetriesCount(), config.getAllowOverrideProtectionSettings());
        // The executor is started inside executeWith so that the stages can reach the config,
        // servers and configurables through ImpexImportSrmContext.get().
        ImpexImportSrmContext.executeWith(() -> new DrStageExecutor(task).start(), impexConfig, serversWrapper, configurablesWrapper);
    }

    private void completeTask(TaskHandle<ImpexTaskResult> currentTask, Exception error) {
        currentTask.fail(error);
    }

    /**
     * Completes the current task with the errors taken from the import context and a fresh task as
     * its successor. The fresh handle is returned so it becomes the context of the following
     * stage.
     */
    private TaskHandle<ImpexTaskResult> completeTask(TaskHandle<ImpexTaskResult> currentTask) {
        TaskHandle<ImpexTaskResult> nextTask = TasksFacade.createManagedTaskHandle();
        setTaskResult(currentTask, nextTask, ImpexImportSrmContext.get().getAndResetErrors());
        return nextTask;
    }

    private void setTaskResult(TaskHandle<ImpexTaskResult> currentTask, TaskHandle<ImpexTaskResult> nextTask, List<DrFault> result) {
        // A null nextTask gives a null reference in the result, which marks the end of the chain.
        MoRefData nextTaskData = Objects.isNull(nextTask) ? null : new MoRefData(nextTask.getRef());
        ImpexTaskResult taskResult = new ImpexTaskResult(nextTaskData, result);
        currentTask.complete(taskResult);
    }

    /**
     * Drives the import stages, starting with CollectServersData, and carries the current task
     * handle as the stage context.
     */
    private final class DrStageExecutor extends ImpexStageExecutor<TaskHandle<ImpexTaskResult>> {

        private final TaskHandle<ImpexTaskResult> _initialTask;

        DrStageExecutor(TaskHandle<ImpexTaskResult> initialTask) {
            _initialTask = initialTask;
        }

        @Override
        protected TaskHandle<ImpexTaskResult> initialContext() {
            return _initialTask;
        }

        protected ImpexStage initialStage() {
            return new SrmImpexStages.CollectServersData(new StageParams());
        }

        @Override
        protected TaskHandle<ImpexTaskResult> stageComplete(ImpexStage stage, ImpexStage nextStage, TaskHandle<ImpexTaskResult> context) {
            if (nextStage == null) {
                setTaskResult(context, null, ImpexImportSrmContext.get().getAndResetErrors());
                return null;
            }
            return completeTask(context);
        }

        @Override
        protected void stageFailed(ImpexStage stage, Exception cause, TaskHandle<ImpexTaskResult> context) {
            completeTask(context, cause);
        }
    }

}

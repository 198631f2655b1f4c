/*
 * Runs the whole import inside an import context that holds the retry settings, the override flag,
 * the servers and the configurables. Array managers are created one at a time by a recursive chain
 * over an iterator, which collects the reference of each one created. Array pairs are then added
 * for the local ones. Only after that does a stage executor run the stages, printing the errors
 * gathered in the context after each stage ends, whether it succeeded or failed.
 */
package com.vmware.srm.client.impex.tool;

import static com.vmware.srm.client.impex.IoConstants.AM_ADD_PAIRS_DISC_DEVICES_DONE;
import static com.vmware.srm.client.impex.IoConstants.AM_ADD_PAIRS_DISC_DEVICES_ERROR;
import static com.vmware.srm.client.impex.IoConstants.AM_CREATE_ALL_DONE_ADDING_ARRAY_PAIRS;
import static com.vmware.srm.client.impex.IoConstants.AM_CREATE_ALL_ERROR;
import static com.vmware.srm.client.impex.IoConstants.AM_CREATE_DONE;
import static com.vmware.srm.client.impex.IoConstants.AM_CREATE_ERROR;
import static com.vmware.srm.client.impex.IoConstants.AM_CREATE_STARTED;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.configurables.arrayManagers.IeArrayManager;
import com.vmware.srm.client.impex.importers.arrayManagers.ArrayManagerImporter;
import com.vmware.srm.client.impex.importers.arrayManagers.ArrayPairImporter;
import com.vmware.srm.client.impex.tool.io.IOHelper;
import com.vmware.srm.client.impex.tool.io.InputWaiterRequester;
import com.vmware.srm.client.impex.tool.io.InputWaiterRequester.AmErrorHandling;
import com.vmware.srm.client.impex.workflow.UserInteractor;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Imports an exported configuration into an SRM pair: first the array managers (with the
 * credentials the user gives for each) and their array pairs, then the stages of
 * SrmImpexStages. The problems each stage records are printed when it ends.
 */
public class XmlImporter {

    /**
     * Both helpers are fetched once, when the importer is constructed, and shared by every step of
     * the import.
     */
    private final IOHelper _ioHelper = UserInteractor.getIoHelper();
    private final InputWaiterRequester _waiter = UserInteractor.getInputWaiter();

    public Promise<Void> importSrmConfigurables(Integer retriesDelay, Integer retriesCount,
            boolean allowOverride, SrmServersDataWrapper serversWrapper, ConfigurablesWrapper configurables) {
        try {
            // The lambda runs inside executeWith, so the array manager steps and the stages reach
            // this context through ImpexImportSrmContext.get(). The LinkedHashMap keeps the
            // created managers in creation order.
            return ImpexImportSrmContext.executeWith(
                    () -> importArrayManagers(configurables.getArrayManagers().iterator(), new LinkedHashMap<>())
                            .thenCompose(unused -> new CliStageExecutor().start()),
                    new ImpexImportSrmContext.ImpexImportConfig(retriesDelay, retriesCount, allowOverride),
                    serversWrapper, configurables);
        } catch (Exception e) {
            // Exceptions thrown while setting up the context are returned as a rejected promise.
            return Promises.reject(e);
        }
    }

    /**
     * One array manager after the other, since each may ask the user for credentials. A skipped
     * one is left out; a failed one ends the import only when the user's answers say so. The array
     * pairs are added once all array managers exist, through the local site's array managers.
     */
    private Promise<Void> importArrayManagers(Iterator<IeArrayManager> arrayManagers,
            Map<ManagedObjectReference, IeArrayManager> created) {
        // The exhausted iterator is the base case of the recursion. Every addPair call is started
        // from the stream before any of them is waited on. thenApply maps the combined result to
        // null to fit the Void type.
        if (!arrayManagers.hasNext()) {
            _ioHelper.writeln(AM_CREATE_ALL_DONE_ADDING_ARRAY_PAIRS);
            // A manager that was skipped or failed never entered created, so its pairs are never
            // added, and only entries whose exported record is local are used.
            return Promises.all(created.entrySet().stream()
                    .filter(am -> am.getValue().isLocal())
                    .map(am -> new ArrayPairImporter().addPair(am.getKey(), am.getValue().getArrayPairs(),
                            am.getValue().getName()))
                    .toArray(Promise<?>[]::new))
                    .onSuccess(unused -> _ioHelper.writeln(AM_ADD_PAIRS_DISC_DEVICES_DONE))
                    .onError(e -> _ioHelper.writeln(AM_ADD_PAIRS_DISC_DEVICES_ERROR + e.getMessage()))
                    .thenApply(unused -> null);
        }
        IeArrayManager arrayManager = arrayManagers.next();
        // materialize turns the prompt's outcome into a value, so an unsuccessful answer is
        // handled here instead of rejecting the chain; it just moves on to the next manager.
        return _waiter.promptForAmCredentials(arrayManager.getName()).materialize().thenCompose(answer -> {
            if (!answer.isSuccessful()) {
                return importArrayManagers(arrayManagers, created);
            }
            _ioHelper.writeln(String.format(AM_CREATE_STARTED, arrayManager.getName()));
            return new ArrayManagerImporter()
                    .create(arrayManager, answer.getResult().getUsername(), answer.getResult().getPassword())
                    .materialize().thenCompose(createResult -> {
                        if (createResult.isSuccessful()) {
                            _ioHelper.writeln(String.format(AM_CREATE_DONE, arrayManager.getName()));
                            // The key is the reference the creation resolved with; it is the first
                            // argument addPair receives later.
                            created.put(createResult.getResult(), arrayManager);
                            return importArrayManagers(arrayManagers, created);
                        }
                        String error = createResult.getError().getMessage();
                        _ioHelper.writeln(String.format(AM_CREATE_ERROR, arrayManager.getName(), error));
                        // The user is asked after the error line has been printed. INTERRUPT
                        // rejects with the original error, so the remaining managers are not tried
                        // and no array pairs are added. Any other answer carries on.
                        if (_waiter.continueOnAmError() == AmErrorHandling.INTERRUPT) {
                            _ioHelper.writeln(AM_CREATE_ALL_ERROR + error);
                            return Promises.reject(createResult.getError());
                        }
                        // On the console the question for the next array manager is the prompt.
                        return importArrayManagers(arrayManagers, created);
                    });
        });
    }

    /**
     * Stage executor for the console. It starts from CollectServersData and carries no context
     * between stages.
     */
    private final class CliStageExecutor extends ImpexStageExecutor<Void> {

        @Override
        protected ImpexStage initialStage() {
            return new SrmImpexStages.CollectServersData(new StageParams());
        }

        @Override
        protected Void stageComplete(ImpexStage stage, ImpexStage nextStage, Void context) {
            printErrors();
            // The executor's context type is Void, so null is the only value to hand to the next
            // stage.
            return null;
        }

        @Override
        protected void stageFailed(ImpexStage stage, Exception cause, Void context) {
            printErrors();
        }

        private void printErrors() {
            // Prints the message of each error the shared context hands back, so the problems of a
            // stage show right after it ends.
            ImpexImportSrmContext.get().getAndResetErrors().forEach(error -> _ioHelper.writeln(error.getMessage()));
        }
    }
}

package com.vmware.srm.client.impex.tool;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.utilities.ContextApplierImpl;
import com.vmware.dr.ui.tools.utilities.ThreadContext;
import com.vmware.srm.client.impex.configurables.InventoryNames;
import com.vmware.srm.client.impex.utils.ImpexL10N;
import com.vmware.srm.client.impex.utils.SrmTaskMonitorImpl;
import com.vmware.srm.client.impex.utils.TaskMonitor;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrFault;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.impl.DrFaultImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.Validate;

/**
 * Object providing access to context when processing data for import, based on {@link ThreadLocal}
 * variable scoped by a command being executed. Contains information about configurables which were
 * read from a JSON file, name lookups, errors which occurred during the import etc.
 *
 */
public class ImpexImportSrmContext {
   /**
    * Immutable values read by import steps. The constructor does not check the ranges of the retry
    * values.
    */
   public static class ImpexImportConfig {
      private final int _retriesDelay;
      private final int _retriesCount;
      private final boolean _allowOverrideProtectionSettings;

      public ImpexImportConfig(final int retriesDelay, final int retriesCount,
            final boolean allowOverrideProtectionSettings) {
         _retriesDelay = retriesDelay;
         _retriesCount = retriesCount;
         _allowOverrideProtectionSettings = allowOverrideProtectionSettings;
      }

      public int getRetriesDelay() {
         return _retriesDelay;
      }

      public int getRetriesCount() {
         return _retriesCount;
      }

      public boolean allowOverrideProtectionSettings() {
         return _allowOverrideProtectionSettings;
      }
   }

   /**
    * Unchecked, so it can leave the private constructor and executeWith without being declared.
    */
   static class InvalidFileException extends RuntimeException {
      InvalidFileException(final String message) {
         super(message);
      }
   }

   /**
    * Binds the context to a given {@code Callable}
    *
    * @param task Command to execute
    * @param importConfig Import configuration
    * @param serversWrapper Information about SRM servers being paired
    * @param configurablesWrapper Data about inventory and configuration read from a JSON file
    * @param <T> Type of command result
    * @return Result of the command
    * @throws Exception
    */
   public static <T> T executeWith(
         final Callable<T> task, final ImpexImportConfig importConfig,
         final SrmServersDataWrapper serversWrapper,
         final ConfigurablesWrapper configurablesWrapper)
         throws Exception {
      // If the constructor throws, for example InvalidFileException on an empty file, the task is
      // never called.
      final ImpexImportSrmContext context = new ImpexImportSrmContext(importConfig, serversWrapper,
            configurablesWrapper);
      return (T) ThreadContext.extendContext(task, new ContextApplierImpl(IMPEX_CONTEXT, context));
   }

   private static final ThreadLocal<ImpexImportSrmContext> IMPEX_CONTEXT = new ThreadLocal<>();

   private final ImpexImportConfig _importConfig;
   private final SrmServersDataWrapper _serversDataWrapper;
   private final ConfigurablesWrapper _configurablesWrapper;
   private final InventoryNames _inventoryNames;
   private final List<DrFault> _errors;
   private final TaskMonitor _taskMonitor;

   /**
    * Provides access to the context bound to the current thread
    *
    * @return Instance of ImpexImportSrmContext
    */
   public static ImpexImportSrmContext get() {
      final ImpexImportSrmContext impexContext = IMPEX_CONTEXT.get();
      Validate.notNull(impexContext, "impexContext");
      return impexContext;
   }

   /**
    * Checks whether context is available
    *
    * @return {@code true} if context is available, {@code false} otherwise
    */
   public static boolean isAvailable() {
      return IMPEX_CONTEXT.get() != null;
   }

   private ImpexImportSrmContext(
         final ImpexImportConfig importConfig,
         final SrmServersDataWrapper serversDataWrapper,
         final ConfigurablesWrapper configurablesWrapper) {
      // A file whose data map has no entries is rejected, even if it carries a summary.
      if (configurablesWrapper.getData().size() == 0) {
         throw new InvalidFileException(ImpexL10N.localize("readFile.invalidFile"));
      }
      _importConfig = importConfig;
      _serversDataWrapper = serversDataWrapper;
      _configurablesWrapper = configurablesWrapper;
      // getInventoryNames needs a ProtectionGroups entry with at least one folder. Otherwise it
      // fails with NullPointerException or IndexOutOfBoundsException.
      _inventoryNames = InventoryUtil.getInventoryNames(configurablesWrapper);
      // A copy-on-write list allows errors to be added from other threads while getErrors copies
      // the list.
      _errors = new CopyOnWriteArrayList<>();
      _taskMonitor = new SrmTaskMonitorImpl(serversDataWrapper.getView());
   }

   public ImpexImportConfig getImportConfig() {
      return _importConfig;
   }

   /**
    * Provides access to data about SRM servers
    *
    * @return Information about the SRM servers
    */
   public SrmServersDataWrapper getServersDataWrapper() {
      return _serversDataWrapper;
   }

   /**
    * @return Data about inventory and configuration, obtained by reading from a JSON file
    */
   public ConfigurablesWrapper getConfigurablesWrapper() {
      return _configurablesWrapper;
   }

   /**
    * Provides access to names of inventory objects, looked up by the identifiers used in the JSON
    * file
    *
    * @return Information about inventory objects
    */
   public InventoryNames names() {
      return _inventoryNames;
   }

   /**
    * Used to report errors which occurred during import process
    *
    * @param message Error message
    */
   public void addError(final String message) {
      // A null message throws IllegalArgumentException, and nothing is recorded.
      Validate.notNull(message);
      _errors.add(DrFaultImpl.from(message));
   }

   /**
    * Used to report errors which occurred during import process and include their details
    *
    * @param message Error message
    * @param error Error to include details of (e.g. fault data)
    */
   public void addError(final String message, final Exception error) {
      Validate.notNull(message);
      _errors.add(DrFaultImpl.from(message, error));
   }

   public List<DrFault> getErrors() {
      // Returns a copy, so callers cannot change the context's error list.
      return new ArrayList<>(_errors);
   }

   /**
    * Returns a snapshot of the errors and then empties the list, so the next call sees only errors
    * added afterwards.
    */
   public List<DrFault> getAndResetErrors() {
      synchronized (_errors) {
         final List<DrFault> result = new ArrayList<>(_errors);
         // Errors are only appended, so the first result.size() entries are the copied ones.
         _errors.subList(0, result.size()).clear();
         return result;
      }
   }

   /**
    * Creates a promise which completes when a task corresponding to a given task {@code MoRef}
    * completes
    *
    * @param <T> Type of result provided by {@code Promise}
    * @param taskRef {@code MoRef} of a task
    * @return {@code Promise} resolving/rejecting when the task completes
    */
   public <T> Promise<T> monitor(final ManagedObjectReference taskRef) {
      // Uses the monitor of the context bound to the calling thread, not this instance's monitor.
      // It throws when called on a thread with no bound context.
      return get()._taskMonitor.monitor(taskRef);
   }
}

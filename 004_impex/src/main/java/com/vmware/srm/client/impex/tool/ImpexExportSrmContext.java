package com.vmware.srm.client.impex.tool;

import com.vmware.dr.ui.tools.utilities.ContextApplierImpl;
import com.vmware.dr.ui.tools.utilities.ThreadContext;

import java.util.concurrent.Callable;

import org.apache.commons.lang.Validate;

/**
 * Object providing access to context when processing data for export, based on {@link ThreadLocal}
 * variable scoped by a command being executed. Contains information about SRM servers and helps
 * generating unique ID's of inventory objects to be exported.
 *
 */
public class ImpexExportSrmContext {
   /**
    * Holds one context per thread, bound by executeWith through ThreadContext.extendContext for
    * the duration of the task.
    */
   private static final ThreadLocal<ImpexExportSrmContext> IMPEX_CONTEXT = new ThreadLocal<>();

   /**
    * Binds the context to a given {@code Callable}
    *
    * @param task Command to execute
    * @param serversWrapper Data about SRM servers
    * @param <T> Type of command result
    * @return Result of the command
    * @throws Exception
    */
   public static <T> T executeWith(final Callable<T> task,
         final SrmServersDataWrapper serversWrapper)
         throws Exception {
      // Both vCenter guids are read here, before the task runs.
      final ImpexExportSrmContext context = new ImpexExportSrmContext(serversWrapper);
      return (T) ThreadContext.extendContext(task, new ContextApplierImpl(IMPEX_CONTEXT, context));
   }

   /**
    * Provides access to {@code IdBuilder}
    *
    * @return Instance of {@code IdBuilder}
    **/
   public static IdBuilder getIdBuilder() {
      return get()._idBuilder;
   }

   /**
    * Provides access to data about SRM servers (inventory)
    *
    * @return Data about SRM servers
    */
   public static SrmServersDataWrapper getServersDataWrapper() {
      return get()._serversDataWrapper;
   }

   /**
    * Validate.notNull throws IllegalArgumentException when no context is bound to this thread. Use
    * isAvailable() to check first.
    */
   private static ImpexExportSrmContext get() {
      final ImpexExportSrmContext impexContext = IMPEX_CONTEXT.get();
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

   private final SrmServersDataWrapper _serversDataWrapper;

   private final IdBuilder _idBuilder;

   private ImpexExportSrmContext(final SrmServersDataWrapper serversDataWrapper) {
      _serversDataWrapper = serversDataWrapper;
      _idBuilder = new IdBuilder(
            serversDataWrapper.getLocalPair().server().vc().guid(),
            serversDataWrapper.getRemotePair().server().vc().guid());
   }
}

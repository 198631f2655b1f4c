package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.dr.ui.tools.utilities.Exceptions;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;

import java.util.function.Function;

/** Error handlers for {@link PcResult#tryGetProperty} and {@link PCUtil#tryRetrieveProperty}. */
public class PcResultErrorHandlers {

   /** A missing permission gives null; any other error is rethrown. */
   public static Function<Throwable, RuntimeException> checkNoPermissionError() {
      return error -> error instanceof NoPermission && !(error instanceof NotAuthenticated)
            ? null : Exceptions.getRuntimeException(error instanceof Exception
                  ? (Exception) error : new RuntimeException(error));
   }
}

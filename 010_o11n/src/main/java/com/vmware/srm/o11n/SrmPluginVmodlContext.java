/*
 * Holds one process-wide VmodlContext that can be set once and read many times. The first
 * successful setVmodlContext wins and any later set throws IllegalStateException. getContext
 * throws until a context has been set.
 */
package com.vmware.srm.o11n;

import com.vmware.vim.vmomi.core.types.VmodlContext;

import java.util.concurrent.atomic.AtomicReference;

/**
 *
 * SrmPluginVmodlContext is a utility class that manages the singleton VmodlContext used by the
 * plugin.
 *
 */
public class SrmPluginVmodlContext {

  private static AtomicReference<VmodlContext> _context = new AtomicReference<VmodlContext>();

  public static VmodlContext getContext() {
    if (_context.get() == null) {
      throw new IllegalStateException(
          "Unable to get VmodlContext. SrmPluginVmodlContext not set.");
    }
    return _context.get();
  }

  public static void setVmodlContext(final VmodlContext context) {
    if (context == null) {
      throw new IllegalArgumentException("VmodlContext can't be null");
    }

    // compareAndSet does the null check and the store in one atomic step, so two concurrent
    // setters cannot both succeed.
    if (!_context.compareAndSet(null, context)) {
      throw new IllegalStateException(
          "Unable to set VmodlContext. SrmPluginVmodlContext is already set.");
    }
  }
}

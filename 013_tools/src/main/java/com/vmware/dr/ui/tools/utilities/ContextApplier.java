package com.vmware.dr.ui.tools.utilities;

/**
 * One piece of per-thread state (a thread-local, a log context entry) that a {@link ThreadContext}
 * carries from thread to thread. Each method returns the action that puts back what it replaced.
 */
public interface ContextApplier {

   /** Sets this applier's value on the current thread. */
   Runnable apply();

   /** Clears this applier's slot on the current thread. */
   Runnable remove();
}

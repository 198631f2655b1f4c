/* Stand-in for the vmomi core library: what the last call of a stub returned besides its result. */
package com.vmware.vim.vmomi.core;

public interface ResponseContext {
}

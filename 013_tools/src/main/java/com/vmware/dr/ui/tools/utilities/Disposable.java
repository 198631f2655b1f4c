package com.vmware.dr.ui.tools.utilities;

/**
 * An object that holds resources until it is disposed.
 */
public interface Disposable {

   void dispose();
}

/* Stand-in for the vmodl bindings: the datastore that host-based replication replicates to. */
package com.vmware.vim.binding.dr.vimext;

public class HbrDatastoreLocator extends DatastoreLocator {

   public HbrDatastoreLocator() {
   }
}

/* Stand-in for the vmodl bindings: a named value, e.g. a capability of a disaster-recovery server. */
package com.vmware.vim.binding.dr;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class KeyValuePair extends DataObjectImpl {

   public String key;
   public Object value;

   public KeyValuePair() {
   }

   public String getKey() {
      return key;
   }

   public void setKey(String key) {
      this.key = key;
   }

   public Object getValue() {
      return value;
   }

   public void setValue(Object value) {
      this.value = value;
   }
}

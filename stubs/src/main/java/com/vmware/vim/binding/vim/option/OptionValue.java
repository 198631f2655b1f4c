/* Stand-in for the vmodl bindings: one setting of a VC server. */
package com.vmware.vim.binding.vim.option;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;

public class OptionValue extends DataObjectImpl {

   public String key;
   public Object value;

   public OptionValue() {
   }

   public OptionValue(String key, Object value) {
      this.key = key;
      this.value = value;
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

   /** A subclass (a client's own data class) travels to the server as a plain option value. */
   protected Object writeReplace() {
      return getClass() == OptionValue.class ? this : new OptionValue(key, value);
   }
}

/* Stand-in for the vmodl bindings: one property (path and value) of an object returned by a PropertyCollector. */
package com.vmware.vim.binding.vmodl;

public class DynamicProperty extends DynamicData {

   private static final long serialVersionUID = 1L;

   public String name;
   public Object val;

   public DynamicProperty() {
   }

   public DynamicProperty(String name, Object val) {
      this.name = name;
      this.val = val;
   }

   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
   public Object getVal() { return val; }
   public void setVal(Object val) { this.val = val; }
}

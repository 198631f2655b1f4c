/* Stand-in for the vmomi core library: an array of a vmodl type. */
package com.vmware.vim.vmomi.core.types;

public class VmodlArrayType extends VmodlType {

   protected VmodlArrayType(Class<?> arrayClass) {
      super(arrayClass, Kind.ARRAY);
   }

   public VmodlType getComponentType() {
      return VmodlTypeMap.typeOf(getTypeClass().getComponentType());
   }
}

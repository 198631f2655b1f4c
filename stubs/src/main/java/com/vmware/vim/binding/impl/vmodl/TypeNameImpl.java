/* Stand-in for the vmodl bindings: a TypeName for a type of the loaded type map. */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlType;

public class TypeNameImpl implements TypeName {

   private static final long serialVersionUID = 1L;

   private final String name;

   public TypeNameImpl(VmodlType type) {
      if (type == null) {
         throw new IllegalArgumentException("type");
      }
      name = type.getWsdlName();
   }

   @Override
   public String getName() {
      return name;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof TypeName && name.equals(((TypeName) obj).getName());
   }

   @Override
   public int hashCode() {
      return name.hashCode();
   }

   @Override
   public String toString() {
      return name;
   }
}

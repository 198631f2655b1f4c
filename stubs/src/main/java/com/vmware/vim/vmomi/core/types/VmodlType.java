/* Stand-in for the vmomi core library: a vmodl type, the Java class that binds it and its WSDL name. */
package com.vmware.vim.vmomi.core.types;

public class VmodlType {

   public enum Kind { MANAGED_OBJECT, DATA_OBJECT, MOREF, ARRAY, PRIMITIVE }

   private final Class<?> _class;
   private final Kind _kind;
   private final String _wsdlName;

   protected VmodlType(Class<?> typeClass, Kind kind) {
      _class = typeClass;
      _kind = kind;
      _wsdlName = VmodlTypeMap.wsdlName(typeClass);
   }

   public String getWsdlName() {
      return _wsdlName;
   }

   @SuppressWarnings("rawtypes")
   public Class getTypeClass() {
      return _class;
   }

   public Kind getKind() {
      return _kind;
   }

   @Override
   public String toString() {
      return _wsdlName;
   }
}

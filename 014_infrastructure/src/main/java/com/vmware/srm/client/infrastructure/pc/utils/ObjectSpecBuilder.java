package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Builds one PropertyCollector ObjectSpec rooted at a moRef, plus a tree of traversal specs hanging
 * off it. Each step is checked against the vmodl types: a property path must lead to a managed
 * object.
 */
public class ObjectSpecBuilder {

   public static class TraversalSpecBuilder {
      private final String _moType;
      private final ManagedObjectType _targetType;
      private final String _property;
      private final boolean _skip;
      private final String _name;
      private final List<TraversalSpecBuilder> _traversals = new ArrayList<>();
      private final List<String> _loops = new ArrayList<>();

      /** The name is "to" + moType + property, e.g. "toDatacentervmFolder". */
      TraversalSpecBuilder(String moType, String property, ManagedObjectType targetType,
            boolean skip) {
         _moType = moType;
         _property = property;
         _targetType = targetType;
         _skip = skip;
         _name = "to" + moType + property;
      }

      public String getName() {
         return _name;
      }

      public TraversalSpecBuilder traverseTo(String property) {
         return traverseTo(property, false);
      }

      public TraversalSpecBuilder traverseTo(String property, boolean skip) {
         return add(traverseToImpl(_targetType, property, skip));
      }

      public TraversalSpecBuilder traverseTo(String type, String property) {
         return traverseTo(type, property, false);
      }

      /** Starts the next step at type, a subtype of the type this step leads to. */
      public TraversalSpecBuilder traverseTo(String type, String property, boolean skip) {
         ManagedObjectType moType = getManagedType(type);
         if (!_targetType.getTypeClass().isAssignableFrom(moType.getTypeClass())) {
            throw new IllegalArgumentException(type + " is not a " + _targetType.getWsdlName());
         }
         return add(traverseToImpl(moType, property, skip));
      }

      private TraversalSpecBuilder add(TraversalSpecBuilder child) {
         _traversals.add(child);
         return child;
      }

      /** Refers to another spec by name, so the traversal can recurse. Returns this builder. */
      public TraversalSpecBuilder loopTo(String selectionSpecName) {
         Validate.notEmpty(selectionSpecName, "selectionSpecName");
         _loops.add(selectionSpecName);
         return this;
      }

      SelectionSpec build() {
         List<SelectionSpec> selectSet = new ArrayList<>();
         _traversals.forEach(child -> selectSet.add(child.build()));
         _loops.forEach(name -> selectSet.add(new SelectionSpec(name)));
         return new TraversalSpec(_name, PCUtil.getTypeName(_moType), _property, _skip,
               selectSet.toArray(new SelectionSpec[0]));
      }
   }

   private final ObjectSpec _objSpec;
   private final ManagedObjectType _rootType;
   private final List<TraversalSpecBuilder> _traversals = new ArrayList<>();

   public ObjectSpecBuilder(ManagedObjectReference moRef) {
      this(moRef, false);
   }

   /** @throws IllegalArgumentException if the type of moRef is not a known managed type */
   public ObjectSpecBuilder(ManagedObjectReference moRef, boolean skip) {
      Validate.notNull(moRef, "moRef");
      _rootType = getManagedType(moRef.getType());
      _objSpec = new ObjectSpec(moRef, skip, null);
   }

   public TraversalSpecBuilder traverseTo(String property) {
      return traverseTo(property, false);
   }

   public TraversalSpecBuilder traverseTo(String property, boolean skip) {
      TraversalSpecBuilder result = traverseToImpl(_rootType, property, skip);
      _traversals.add(result);
      return result;
   }

   /** Each call sets the select set of the same ObjectSpec and returns it. */
   public ObjectSpec build() {
      _objSpec.setSelectSet(_traversals.stream().map(TraversalSpecBuilder::build)
            .toArray(SelectionSpec[]::new));
      return _objSpec;
   }

   /** Every segment of the path but the last leads to data; the last to a managed object. */
   private static TraversalSpecBuilder traverseToImpl(ManagedObjectType moType, String property,
         boolean skip) {
      Validate.notEmpty(property, "property");
      VmodlType type = moType;
      String[] segments = property.split("\\.");
      for (int i = 0; i < segments.length; i++) {
         VmodlField field = getField(type, segments[i]);
         if (field == null) {
            throw new IllegalArgumentException(
                  "Invalid property [" + segments[i] + "] for type [" + type + "].");
         }
         type = getTargetType(field);
         if (type instanceof ManagedObjectType != (i == segments.length - 1)) {
            throw new IllegalArgumentException(
                  "[" + property + "] of " + moType.getWsdlName() + " is no managed object path.");
         }
      }
      return new TraversalSpecBuilder(moType.getWsdlName(), property, (ManagedObjectType) type,
            skip);
   }

   /** Arrays are unwrapped; a reference leads to the managed type it points at. */
   private static VmodlType getTargetType(VmodlField field) {
      VmodlType type = field.getType();
      if (type instanceof VmodlArrayType) {
         type = ((VmodlArrayType) type).getComponentType();
      }
      return type.getKind() == VmodlType.Kind.MOREF ? field.getManagedObjectType() : type;
   }

   private static VmodlField getField(VmodlType type, String name) {
      if (type instanceof ManagedObjectType) {
         return ((ManagedObjectType) type).getManagedProperty(name);
      }
      return type instanceof DataObjectType ? ((DataObjectType) type).getProperty(name) : null;
   }

   private static ManagedObjectType getManagedType(String wsdlType) {
      VmodlType type = PCUtil.getVmodlType(wsdlType);
      if (!(type instanceof ManagedObjectType)) {
         throw new IllegalArgumentException("Unknown mo type " + wsdlType);
      }
      return (ManagedObjectType) type;
   }

   /** The properties the type has, in their order; "x.length" of an array counts. */
   static String[] getRelevantProperties(String wsdlType, String[] props) {
      ManagedObjectType moType = getManagedType(wsdlType);
      return Arrays.stream(props).filter(prop -> hasProperty(moType, prop)).toArray(String[]::new);
   }

   private static boolean hasProperty(VmodlType type, String prop) {
      if (prop.endsWith(".")) {
         return false;
      }
      String[] segments = prop.split("\\.");
      for (int i = 0; i < segments.length; i++) {
         if (type instanceof VmodlArrayType) {
            return "length".equals(segments[i]) && i == segments.length - 1;
         }
         VmodlField field = getField(type, segments[i]);
         if (field == null) {
            return false;
         }
         type = field.getType();
      }
      return true;
   }
}

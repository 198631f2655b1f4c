/*
 * Builds a PropertyCollector ObjectSpec rooted at one managed object reference, with a tree of
 * TraversalSpecs. Each traverseTo call checks a (possibly dotted) property path against the VMODL
 * type map, returns a child builder so callers can chain deeper, and records that child in its
 * parent. Nothing is converted until build(), which recurses over the recorded builders. So
 * children attached after traverseTo returns are still included, while loopTo lets a spec refer
 * back to another one by name.
 */
package com.vmware.srm.o11n.util.pcutil;

import com.vmware.srm.o11n.SrmPluginVmodlContext;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.managedObjectType;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.Validate;

public class ObjectSpecBuilder {

   /**
    * _moType is the WSDL name of the type the property is read from, and _propertyType is the
    * managed object type the property leads to; child traversals start from _propertyType.
    */
   public static class TraversalSpecBuilder {
      private final String _moType;
      private final ManagedObjectType _propertyType;
      private final String _property;
      private final boolean _skip;
      private final String _name;
      private final List<TraversalSpecBuilder> _traversals;
      private final List<String> _loops;

      protected TraversalSpecBuilder(String property, ManagedObjectType propertyType, String moType, boolean skip) {
         _traversals = new LinkedList<>();
         _loops = new LinkedList<>();
         Validate.notEmpty(property, "property");
         Validate.notNull(propertyType, "propertyType");
         Validate.notEmpty(moType, "moType");

         _moType = moType;
         _propertyType = propertyType;
         _property = property;
         // The name concatenates source type and path, e.g. moType "Folder" and property
         // "childEntity" give "toFolderchildEntity"; loopTo on another builder can use this string
         // via getName.
         _name = "to" + moType + property;
         _skip = skip;
      }

      public String getName() {
         return _name;
      }

      public TraversalSpecBuilder traverseTo(String property) {
         return traverseTo(property, false);
      }

      public TraversalSpecBuilder traverseTo(String property, boolean skip) {
         Validate.notEmpty(property, "property");

         final TraversalSpecBuilder result = traverseToImpl(_propertyType, property, skip);
         _traversals.add(result);
         return result;
      }
      
      public TraversalSpecBuilder traverseTo(String type, String property) {
         return traverseTo(type, property, false);
      }

      /**
       * Continues from a subtype of the current target, e.g. a property typed ManagedEntity
       * narrowed to "Folder" so Folder's properties can be traversed.
       */
      public TraversalSpecBuilder traverseTo(String type, String property, boolean skip) {
         Validate.notEmpty(type, "type");
         Validate.notEmpty(property, "property");

         final VmodlType vmodlType =
            SrmPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(type);

         if (!ManagedObjectType.class.isInstance(vmodlType)) {
            throw new IllegalArgumentException("Unknown mo type " + type);
         }
         
         ManagedObjectType moType = (ManagedObjectType)vmodlType;
         Class<?> moTypeClass = moType.getTypeClass();
         Class<?> propertyTypeClass = _propertyType.getTypeClass();

         // The named type must be the same as or a subclass of the property's target type, else
         // the narrowing is rejected.
         if (!propertyTypeClass.isAssignableFrom(moTypeClass)) {
            throw new IllegalArgumentException(propertyTypeClass + " not assignable to " + moTypeClass);
         }

         final TraversalSpecBuilder result = traverseToImpl(moType, property, skip);
         _traversals.add(result);
         return result;
      }

      /**
       * Adds a bare SelectionSpec naming an existing traversal, which lets a traversal repeat
       * itself or jump to another without building a new spec.
       */
      public TraversalSpecBuilder loopTo(String selectionSpecName) {
         Validate.notEmpty(selectionSpecName, "selectionSpecName");
         _loops.add(selectionSpecName);
         return this;
      }

      /**
       * Child traversals come first in selectSet, then loop references, each in the order they
       * were added.
       */
      protected SelectionSpec build() {
         final TraversalSpec trSpec = new TraversalSpec();
         trSpec.skip = _skip;
         trSpec.name = _name;
         trSpec.path = _property;
         trSpec.type = PCUtil.getTypeName(_moType);

         final List<SelectionSpec> trSpecs = new ArrayList<>(_traversals.size() + _loops.size());
         for (TraversalSpecBuilder trSpecBuilder : _traversals) {
            trSpecs.add(trSpecBuilder.build());
         }
         for (String selectSetName : _loops) {
            trSpecs.add(new SelectionSpec(selectSetName));
         }

         trSpec.selectSet = trSpecs.toArray(new SelectionSpec[0]);
         return trSpec;
      }
   }

   /**
    * Walks a dotted path such as "a.b.c" one segment at a time, each resolved on the type the
    * previous one produced. Only the last segment may be a managed object type, because one
    * TraversalSpec cannot pass through a managed reference in mid-path. The last segment must be
    * one, since the traversal has to land on a managed object.
    */
   static TraversalSpecBuilder traverseToImpl(ManagedObjectType moType, String property, boolean skip) {
      VmodlType vmodlType = moType;
      final String[] nestedProps = property.split("\\.");
      for (int i = 0; i < nestedProps.length; ++i) {
         String current = nestedProps[i];
         final VmodlField vmodlProperty = PCUtil.getVmodlProperty(vmodlType, current);
         if (vmodlProperty == null) {
            throw new IllegalArgumentException("Invalid property [" + current + "] for type [" +
               vmodlType + "].");
         }

         vmodlType = getVmodlType(vmodlProperty);
         if (vmodlType == null) {
            throw new IllegalArgumentException("Failed to get vmodlType for " + vmodlProperty.getName());
         }
         if (vmodlType instanceof ManagedObjectType && i != nestedProps.length - 1) {
            throw new IllegalArgumentException("Intermediate managed property [" + vmodlProperty + "] found.");
         }
      }
      if (!ManagedObjectType.class.isInstance(vmodlType)) {
         throw new IllegalArgumentException("The type of [" + property + "] is not ManagedObject.");
      }
      // The builder's source type is the starting type moType, not the type of any intermediate
      // segment.
      return new TraversalSpecBuilder(property, (ManagedObjectType) vmodlType, moType.getWsdlName(), skip);
   }

   private static final String VC_PKG = "com.vmware.vim.binding.vim";
   private static final ClassLoader VC_LOADER = ServiceInstance.class.getClassLoader();

   /**
    * Only classes in the VC binding package are accepted; they are loaded through that package's
    * class loader without running static initializers.
    */
   private static Class<? extends ManagedObject> getManagedObjectClass(String className)
          throws ClassNotFoundException {
       ClassLoader loader = null;
       if (className.startsWith(VC_PKG)) {
           loader = VC_LOADER;
       } else {
           throw new IllegalArgumentException("Unsupported class " + className);
       }
       return (Class<? extends ManagedObject>) Class.forName(className, false, loader);
   }

   /**
    * Resolves the VMODL type a property leads to. For a managed property, the accessor's
    * managedObjectType annotation, if present, names the concrete class to look up; otherwise the
    * declared type is used. For data fields, an array is unwrapped to its element type, and a
    * moref field maps to its managed object type.
    */
   static VmodlType getVmodlType(VmodlField vmodlProperty) {
      if (vmodlProperty instanceof ManagedProperty) {
         final Method method = ((ManagedProperty)vmodlProperty).getAccessor().getMethod();
         final managedObjectType moTypeAnnotation = method.getAnnotation(managedObjectType.class);
         if (moTypeAnnotation == null) {
            return vmodlProperty.getType();
         }

         String className = moTypeAnnotation.value();
         Class<?> javaClass;
         try {
            javaClass = getManagedObjectClass(className);
         } catch (ClassNotFoundException e) {
            // Checked loading failure becomes unchecked so the builder's fluent methods need no
            // throws clauses.
            throw new RuntimeException(e.getLocalizedMessage(), e);
         }

         return SrmPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(javaClass);
      }

      VmodlType type = vmodlProperty.getType();
      if (type.getKind() == VmodlType.Kind.ARRAY) {
         type = ((VmodlArrayType)type).getComponentType();
      }
      // Morefs are treated as managed object types so that a moref-typed data field can end a
      // traversal path.
      if (type.getKind() == VmodlType.Kind.MOREF) {
         return vmodlProperty.getManagedObjectType();
      }
      return type;
   }

   private final ObjectSpec _objSpec;

   private final ManagedObjectType _rootMoType;

   private final List<TraversalSpecBuilder> _traversals;

   public ObjectSpecBuilder(ManagedObjectReference moRef) {
      this(moRef, false);
   }

   /**
    * The reference's type must be known as a managed object type, since every later traversal is
    * checked against _rootMoType.
    */
   public ObjectSpecBuilder(ManagedObjectReference moRef, boolean skip) {
      _traversals = new LinkedList<>();
      Validate.notNull(moRef, "moRef");
      Validate.notNull(moRef.getType(), "moRef.type");

      final String type = moRef.getType();
      final VmodlType vmodlType = SrmPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(type);
      if (!ManagedObjectType.class.isInstance(vmodlType)) {
         throw new IllegalArgumentException("Unknown mo type " + type);
      }

      _objSpec = new ObjectSpec();
      _objSpec.obj = moRef;
      // In the vSphere API, skip on the root ObjectSpec means the root object's own properties are
      // not reported, only those reached by traversals.
      _objSpec.skip = skip;
      _rootMoType = (ManagedObjectType)vmodlType;
   }

   public TraversalSpecBuilder traverseTo(String property) {
      return traverseTo(property, false);
   }

   public TraversalSpecBuilder traverseTo(String property, boolean skip) {
      Validate.notEmpty(property, "property");

      final TraversalSpecBuilder result = traverseToImpl(_rootMoType, property, skip);
      _traversals.add(result);
      return result;
   }

   /**
    * Each call rebuilds selectSet from the current builders and returns the same ObjectSpec
    * instance, so specs from repeated calls are not independent.
    */
   public ObjectSpec build() {
      final List<SelectionSpec> trSpecs = new ArrayList<>(_traversals.size());
      for (TraversalSpecBuilder tsb : _traversals) {
         trSpecs.add(tsb.build());
      }

      _objSpec.selectSet = trSpecs.toArray(new SelectionSpec[trSpecs.size()]);
      return _objSpec;
   }
}

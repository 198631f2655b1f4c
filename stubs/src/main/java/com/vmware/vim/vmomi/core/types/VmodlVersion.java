/*
 * Stand-in for the vmomi core library: a vmodl version, bound by a version annotation. The
 * namespace is the package of the annotation without ".version"/".internal" below
 * com.vmware.vim.binding ("vim", "dr", "lookup"); the id is the annotation's name after "version"
 * with "_" read as "." and ".0" added when it has no dot (version4_0 -> "4.0", version11 -> "11.0").
 */
package com.vmware.vim.vmomi.core.types;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.vmware.vim.binding.vmodl.compatible;

public final class VmodlVersion {

   private static final Map<Class<?>, VmodlVersion> ALL = new ConcurrentHashMap<>();

   private final Class<? extends Annotation> _class;
   private final String _namespace;
   private final String _versionId;
   private final boolean _internal;

   @SuppressWarnings("unchecked")
   private VmodlVersion(Class<?> versionClass) {
      _class = (Class<? extends Annotation>) versionClass;
      String pkg = versionClass.getPackage().getName();
      _internal = pkg.contains(".internal");
      _namespace = pkg.replace(".internal", "").replace(".version", "")
            .substring(VmodlTypeMap.BINDING_ROOT.length() + 1);
      String id = versionClass.getSimpleName().replaceFirst("^version", "").replace('_', '.');
      _versionId = id.contains(".") ? id : id + ".0";
   }

   static VmodlVersion of(Class<?> versionClass) {
      VmodlVersion version = ALL.get(versionClass);
      if (version == null) {
         version = new VmodlVersion(versionClass);
         VmodlVersion known = ALL.putIfAbsent(versionClass, version);
         version = known == null ? version : known;
      }
      return version;
   }

   public Class<? extends Annotation> getVersionClass() {
      return _class;
   }

   public String getNamespace() {
      return _namespace;
   }

   public String getVersionId() {
      return _versionId;
   }

   public boolean isInternal() {
      return _internal;
   }

   /** The versions this one extends (its compatible annotation). */
   public List<VmodlVersion> getParentVersion() {
      List<VmodlVersion> result = new ArrayList<>();
      compatible parents = _class.getAnnotation(compatible.class);
      for (Class<?> parent : parents == null ? new Class<?>[0] : parents.value()) {
         result.add(of(parent));
      }
      return result;
   }

   /** Whether a client of this version can talk to a server of the other: it is this one or an ancestor. */
   public boolean isCompatible(VmodlVersion other) {
      if (this == other) {
         return true;
      }
      for (VmodlVersion parent : getParentVersion()) {
         if (parent.isCompatible(other)) {
            return true;
         }
      }
      return false;
   }

   @Override
   public String toString() {
      return _namespace + "/" + _versionId + (_internal ? " (internal)" : "");
   }
}

/*
 * Stand-in for the vmodl bindings: the PropertyCollector managed object (retrieval of properties
 * over object graphs, filters and updates) and its data objects. Fields are public as the callers
 * read and write them directly.
 */
package com.vmware.vim.binding.vmodl.query;

import com.vmware.vim.binding.vmodl.DynamicData;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;

public interface PropertyCollector extends ManagedObject {

   void getFilter(Future<ManagedObjectReference[]> future);

   void createFilter(FilterSpec spec, boolean partialUpdates, Future<ManagedObjectReference> future);

   void retrieveContents(FilterSpec[] specSet, Future<ObjectContent[]> future);

   void checkForUpdates(String version, Future<UpdateSet> future);

   void waitForUpdates(String version, Future<UpdateSet> future);

   void cancelWaitForUpdates(Future<Void> future);

   void waitForUpdatesEx(String version, WaitOptions options, Future<UpdateSet> future);

   void retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options, Future<RetrieveResult> future);

   RetrieveResult retrievePropertiesEx(FilterSpec[] specSet, RetrieveOptions options);

   void continueRetrievePropertiesEx(String token, Future<RetrieveResult> future);

   RetrieveResult continueRetrievePropertiesEx(String token);

   void cancelRetrievePropertiesEx(String token, Future<Void> future);

   void createPropertyCollector(Future<ManagedObjectReference> future);

   void destroy(Future<Void> future);

   /** A filter created on a collector; its updates come through waitForUpdatesEx. */
   interface Filter extends ManagedObject {

      /**
       * Only destroy is declared on this stub's filter; the vSphere PropertyFilter also exposes
       * its spec and partialUpdates properties, which cannot be read through this interface.
       */
      void destroy(Future<Void> future);
   }

   class FilterSpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      public PropertySpec[] propSet;
      public ObjectSpec[] objectSet;
      public Boolean reportMissingObjectsInResults;

      public FilterSpec() {
      }

      public FilterSpec(PropertySpec[] propSet, ObjectSpec[] objectSet, Boolean reportMissingObjectsInResults) {
         this.propSet = propSet;
         this.objectSet = objectSet;
         this.reportMissingObjectsInResults = reportMissingObjectsInResults;
      }

      public PropertySpec[] getPropSet() { return propSet; }
      public void setPropSet(PropertySpec[] propSet) { this.propSet = propSet; }
      public ObjectSpec[] getObjectSet() { return objectSet; }
      public void setObjectSet(ObjectSpec[] objectSet) { this.objectSet = objectSet; }
      public Boolean getReportMissingObjectsInResults() { return reportMissingObjectsInResults; }
      public void setReportMissingObjectsInResults(Boolean report) { reportMissingObjectsInResults = report; }
   }

   class PropertySpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      public TypeName type;
      public Boolean all;
      public String[] pathSet;

      public PropertySpec() {
      }

      public PropertySpec(TypeName type, Boolean all, String[] pathSet) {
         this.type = type;
         this.all = all;
         this.pathSet = pathSet;
      }

      public TypeName getType() { return type; }
      public void setType(TypeName type) { this.type = type; }
      public Boolean getAll() { return all; }
      public void setAll(Boolean all) { this.all = all; }
      public String[] getPathSet() { return pathSet; }
      public void setPathSet(String[] pathSet) { this.pathSet = pathSet; }
   }

   class ObjectSpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      public ManagedObjectReference obj;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public ObjectSpec() {
      }

      public ObjectSpec(ManagedObjectReference obj, Boolean skip, SelectionSpec[] selectSet) {
         this.obj = obj;
         this.skip = skip;
         this.selectSet = selectSet;
      }

      public ManagedObjectReference getObj() { return obj; }
      public void setObj(ManagedObjectReference obj) { this.obj = obj; }
      public Boolean getSkip() { return skip; }
      public void setSkip(Boolean skip) { this.skip = skip; }
      public SelectionSpec[] getSelectSet() { return selectSet; }
      public void setSelectSet(SelectionSpec[] selectSet) { this.selectSet = selectSet; }
   }

   /** A reference by name to a TraversalSpec, or the base of one. */
   class SelectionSpec extends DynamicData {
      private static final long serialVersionUID = 1L;
      public String name;

      public SelectionSpec() {
      }

      public SelectionSpec(String name) {
         this.name = name;
      }

      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
   }

   class TraversalSpec extends SelectionSpec {
      private static final long serialVersionUID = 1L;
      public TypeName type;
      public String path;
      public Boolean skip;
      public SelectionSpec[] selectSet;

      public TraversalSpec() {
      }

      public TraversalSpec(String name, TypeName type, String path, Boolean skip, SelectionSpec[] selectSet) {
         super(name);
         this.type = type;
         this.path = path;
         this.skip = skip;
         this.selectSet = selectSet;
      }

      public TypeName getType() { return type; }
      public void setType(TypeName type) { this.type = type; }
      public String getPath() { return path; }
      public void setPath(String path) { this.path = path; }
      public Boolean getSkip() { return skip; }
      public void setSkip(Boolean skip) { this.skip = skip; }
      public SelectionSpec[] getSelectSet() { return selectSet; }
      public void setSelectSet(SelectionSpec[] selectSet) { this.selectSet = selectSet; }
   }

   class ObjectContent extends DynamicData {
      private static final long serialVersionUID = 1L;
      public ManagedObjectReference obj;
      public DynamicProperty[] propSet;
      public MissingProperty[] missingSet;

      public ManagedObjectReference getObj() { return obj; }
      public void setObj(ManagedObjectReference obj) { this.obj = obj; }
      public DynamicProperty[] getPropSet() { return propSet; }
      public void setPropSet(DynamicProperty[] propSet) { this.propSet = propSet; }
      public MissingProperty[] getMissingSet() { return missingSet; }
      public void setMissingSet(MissingProperty[] missingSet) { this.missingSet = missingSet; }
   }

   class MissingProperty extends DynamicData {
      private static final long serialVersionUID = 1L;
      public String path;
      public MethodFault fault;

      public String getPath() { return path; }
      public void setPath(String path) { this.path = path; }
      public MethodFault getFault() { return fault; }
      public void setFault(MethodFault fault) { this.fault = fault; }
   }

   class MissingObject extends DynamicData {
      private static final long serialVersionUID = 1L;
      public ManagedObjectReference obj;
      public MethodFault fault;

      public ManagedObjectReference getObj() { return obj; }
      public void setObj(ManagedObjectReference obj) { this.obj = obj; }
      public MethodFault getFault() { return fault; }
      public void setFault(MethodFault fault) { this.fault = fault; }
   }

   class RetrieveOptions extends DynamicData {
      private static final long serialVersionUID = 1L;
      public Integer maxObjects;

      public RetrieveOptions() {
      }

      public RetrieveOptions(Integer maxObjects) {
         this.maxObjects = maxObjects;
      }

      public Integer getMaxObjects() { return maxObjects; }
      public void setMaxObjects(Integer maxObjects) { this.maxObjects = maxObjects; }
   }

   class RetrieveResult extends DynamicData {
      private static final long serialVersionUID = 1L;
      public String token;
      public ObjectContent[] objects;

      public String getToken() { return token; }
      public void setToken(String token) { this.token = token; }
      public ObjectContent[] getObjects() { return objects; }
      public void setObjects(ObjectContent[] objects) { this.objects = objects; }
   }

   class WaitOptions extends DynamicData {
      private static final long serialVersionUID = 1L;
      public Integer maxWaitSeconds;
      public Integer maxObjectUpdates;

      public Integer getMaxWaitSeconds() { return maxWaitSeconds; }
      public void setMaxWaitSeconds(Integer maxWaitSeconds) { this.maxWaitSeconds = maxWaitSeconds; }
      public Integer getMaxObjectUpdates() { return maxObjectUpdates; }
      public void setMaxObjectUpdates(Integer maxObjectUpdates) { this.maxObjectUpdates = maxObjectUpdates; }
   }

   class UpdateSet extends DynamicData {
      private static final long serialVersionUID = 1L;
      public String version;
      public FilterUpdate[] filterSet;
      public Boolean truncated;

      public String getVersion() { return version; }
      public void setVersion(String version) { this.version = version; }
      public FilterUpdate[] getFilterSet() { return filterSet; }
      public void setFilterSet(FilterUpdate[] filterSet) { this.filterSet = filterSet; }
      public Boolean getTruncated() { return truncated; }
      public void setTruncated(Boolean truncated) { this.truncated = truncated; }
   }

   class FilterUpdate extends DynamicData {
      private static final long serialVersionUID = 1L;
      public ManagedObjectReference filter;
      public ObjectUpdate[] objectSet;
      public MissingObject[] missingSet;

      public ManagedObjectReference getFilter() { return filter; }
      public void setFilter(ManagedObjectReference filter) { this.filter = filter; }
      public ObjectUpdate[] getObjectSet() { return objectSet; }
      public void setObjectSet(ObjectUpdate[] objectSet) { this.objectSet = objectSet; }
      public MissingObject[] getMissingSet() { return missingSet; }
      public void setMissingSet(MissingObject[] missingSet) { this.missingSet = missingSet; }
   }

   class ObjectUpdate extends DynamicData {
      private static final long serialVersionUID = 1L;

      public enum Kind { modify, enter, leave }

      public Kind kind;
      public ManagedObjectReference obj;
      public Change[] changeSet;
      public MissingProperty[] missingSet;

      public Kind getKind() { return kind; }
      public void setKind(Kind kind) { this.kind = kind; }
      public ManagedObjectReference getObj() { return obj; }
      public void setObj(ManagedObjectReference obj) { this.obj = obj; }
      public Change[] getChangeSet() { return changeSet; }
      public void setChangeSet(Change[] changeSet) { this.changeSet = changeSet; }
      public MissingProperty[] getMissingSet() { return missingSet; }
      public void setMissingSet(MissingProperty[] missingSet) { this.missingSet = missingSet; }
   }

   /** A change of one property path of an object in an ObjectUpdate. */
   class Change extends DynamicData {
      private static final long serialVersionUID = 1L;

      public enum Op { add, remove, assign, indirectRemove }

      public String name;
      public Op op;
      public Object val;

      public String getName() { return name; }
      public void setName(String name) { this.name = name; }
      public Op getOp() { return op; }
      public void setOp(Op op) { this.op = op; }
      public Object getVal() { return val; }
      public void setVal(Object val) { this.val = val; }
   }
}

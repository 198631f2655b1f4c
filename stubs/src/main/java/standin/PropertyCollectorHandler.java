/*
 * Stand-in servers: the PropertyCollector of a site over its Store. ObjectSpecs select their object
 * and what their TraversalSpecs (or SelectionSpecs naming one) reach; PropertySpecs apply to the
 * objects whose type is or extends theirs; paths may go into data objects ("a.b"). Filters report
 * what changed since the last waitForUpdatesEx of their collector.
 */
package standin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.fault.RequestCanceled;
import com.vmware.vim.binding.vmodl.query.InvalidCollectorVersion;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.Change;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectUpdate;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveOptions;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.SelectionSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.TraversalSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.UpdateSet;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.WaitOptions;
import com.vmware.vim.vmomi.client.http.impl.Invocation;

public final class PropertyCollectorHandler {

   /** The wsdl type names of the objects this handler creates. */
   public static final String COLLECTOR_TYPE = "PropertyCollector";
   public static final String FILTER_TYPE = "PropertyCollectorFilter";

   private static final class Collector {
      final List<ManagedObjectReference> filters = new CopyOnWriteArrayList<>();
      final Map<String, List<ObjectContent>> pages = new ConcurrentHashMap<>();
      final Map<String, Integer> pageSizes = new ConcurrentHashMap<>();
      long updates;
      String version = "";
      boolean canceled;
   }

   private static final class Filter {
      final ManagedObjectReference collector;
      final FilterSpec spec;
      final boolean partial;
      /** Serialized value by path, by object key, as last reported; null before the first report. */
      Map<String, Map<String, byte[]>> reported;
      Map<String, ManagedObjectReference> reportedRefs = new HashMap<>();

      Filter(ManagedObjectReference collector, FilterSpec spec, boolean partial) {
         this.collector = collector;
         this.spec = spec;
         this.partial = partial;
      }
   }

   private final Map<String, Collector> _collectors = new ConcurrentHashMap<>();
   private final Map<String, Filter> _filters = new ConcurrentHashMap<>();

   private Collector collector(Call call) {
      return _collectors.computeIfAbsent(Store.key(call.self()), k -> new Collector());
   }

   public ObjectContent[] retrieveContents(Call call, FilterSpec[] specs) {
      List<ObjectContent> result = retrieve(call, specs);
      return result.isEmpty() ? null : result.toArray(new ObjectContent[0]);
   }

   public RetrieveResult retrievePropertiesEx(Call call, FilterSpec[] specs, RetrieveOptions options) {
      List<ObjectContent> result = retrieve(call, specs);
      // Without maxObjects this stub returns every result in one page with no token, unlike the
      // vSphere PropertyCollector, where an unset maxObjects leaves the page size to the server,
      // which may still page the results.
      int size = options == null || options.maxObjects == null ? result.size() : options.maxObjects;
      return result.isEmpty() ? null : page(collector(call), result, Math.max(size, 1));
   }

   public RetrieveResult continueRetrievePropertiesEx(Call call, String token) {
      Collector collector = collector(call);
      List<ObjectContent> rest = collector.pages.remove(token);
      if (rest == null) {
         throw new InvalidArgument("token");
      }
      return page(collector, rest, collector.pageSizes.remove(token));
   }

   public void cancelRetrievePropertiesEx(Call call, String token) {
      collector(call).pages.remove(token);
      collector(call).pageSizes.remove(token);
   }

   public ManagedObjectReference createPropertyCollector(Call call) {
      return call.store().create(COLLECTOR_TYPE, "propertyCollector", call.self().getServerGuid());
   }

   public ManagedObjectReference createFilter(Call call, FilterSpec spec, boolean partialUpdates) {
      Store store = call.store();
      synchronized (store) {
         ManagedObjectReference filter = store.create(FILTER_TYPE, "filter", call.self().getServerGuid(),
               "spec", spec, "partialUpdates", partialUpdates);
         _filters.put(Store.key(filter), new Filter(call.self(), spec, partialUpdates));
         collector(call).filters.add(filter);
         store.append(call.self(), "filter", filter);
         return filter;
      }
   }

   /** Destroys a filter, or a collector with its filters. */
   public void destroy(Call call) {
      Store store = call.store();
      ManagedObjectReference self = call.self();
      synchronized (store) {
         Filter filter = _filters.remove(Store.key(self));
         if (filter != null) {
            Collector collector = _collectors.get(Store.key(filter.collector));
            if (collector != null) {
               collector.filters.remove(self);
               store.removeFrom(filter.collector, "filter", self);
            }
         } else {
            Collector collector = _collectors.remove(Store.key(self));
            for (ManagedObjectReference ref : collector == null ? Collections.<ManagedObjectReference>emptyList()
                  : collector.filters) {
               _filters.remove(Store.key(ref));
               store.remove(ref);
            }
         }
         store.remove(self);
      }
   }

   public void cancelWaitForUpdates(Call call) {
      Store store = call.store();
      synchronized (store) {
         collector(call).canceled = true;
         store.notifyAll();
      }
   }

   /** Waits until a filter of the collector has changes (or maxWaitSeconds pass: null result). */
   public UpdateSet waitForUpdatesEx(Call call, String version, WaitOptions options) throws InterruptedException {
      Store store = call.store();
      Collector collector = collector(call);
      // This stub ignores WaitOptions.maxObjectUpdates and never marks a result as truncated,
      // unlike the vSphere PropertyCollector, which can cap the object updates of one answer and
      // then report the rest in later calls.
      long wait = options == null || options.maxWaitSeconds == null ? Long.MAX_VALUE / 2
            : options.maxWaitSeconds * 1000L;
      long deadline = System.currentTimeMillis() + wait;
      synchronized (store) {
         if (version == null || version.isEmpty()) {
            collector.filters.forEach(ref -> _filters.get(Store.key(ref)).reported = null);
         } else if (!version.equals(collector.version)) {
            throw new InvalidCollectorVersion();
         }
         collector.canceled = false;
      }
      for (;;) {
         long changes = store.changes();
         // computed outside the store's lock (Suppliers may read the paired site's store), one wait at a time
         synchronized (collector) {
            List<FilterUpdate> updates = new ArrayList<>();
            for (ManagedObjectReference ref : collector.filters) {
               FilterUpdate update = update(call.site(), ref, _filters.get(Store.key(ref)));
               if (update != null) {
                  updates.add(update);
               }
            }
            if (!updates.isEmpty()) {
               UpdateSet result = new UpdateSet();
               result.version = collector.version = String.valueOf(++collector.updates);
               result.filterSet = updates.toArray(new FilterUpdate[0]);
               return result;
            }
         }
         synchronized (store) {
            if (collector.canceled || !_collectors.containsKey(Store.key(call.self()))) {
               collector.canceled = false;
               throw new RequestCanceled();
            }
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
               return null;
            }
            if (store.changes() == changes) {
               store.wait(remaining);
            }
         }
      }
   }

   private static RetrieveResult page(Collector collector, List<ObjectContent> contents, int size) {
      RetrieveResult result = new RetrieveResult();
      result.objects = contents.subList(0, Math.min(size, contents.size())).toArray(new ObjectContent[0]);
      if (contents.size() > size) {
         result.token = UUID.randomUUID().toString();
         collector.pages.put(result.token, new ArrayList<>(contents.subList(size, contents.size())));
         collector.pageSizes.put(result.token, size);
      }
      return result;
   }

   /** Each object once, with the properties of all the specs that select it. */
   private static List<ObjectContent> retrieve(Call call, FilterSpec[] specs) {
      Map<String, ObjectContent> result = new LinkedHashMap<>();
      for (FilterSpec spec : specs) {
         collect(call.site(), spec, true).forEach((key, content) -> result.merge(key, content, (a, b) -> {
            a.propSet = a.propSet == null ? b.propSet : b.propSet == null ? a.propSet
                  : java.util.stream.Stream.concat(Arrays.stream(a.propSet), Arrays.stream(b.propSet))
                        .toArray(DynamicProperty[]::new);
            return a;
         }));
      }
      return new ArrayList<>(result.values());
   }

   /** The changes of the filter's objects since its last report, or null when there are none. */
   private static FilterUpdate update(Site site, ManagedObjectReference ref, Filter filter) {
      Map<String, Map<String, byte[]>> now = new LinkedHashMap<>();
      Map<String, ManagedObjectReference> nowRefs = new HashMap<>();
      List<ObjectUpdate> updates = new ArrayList<>();
      Map<String, Map<String, byte[]>> before = filter.reported == null ? new HashMap<>() : filter.reported;
      for (Map.Entry<String, ObjectContent> entry : collect(site, filter.spec, false).entrySet()) {
         ObjectContent content = entry.getValue();
         Map<String, byte[]> values = new LinkedHashMap<>();
         for (DynamicProperty property : content.propSet == null ? new DynamicProperty[0] : content.propSet) {
            values.put(property.name, serialized(property.val));
         }
         now.put(entry.getKey(), values);
         nowRefs.put(entry.getKey(), content.obj);
         Map<String, byte[]> old = before.get(entry.getKey());
         List<Change> changes = new ArrayList<>();
         Set<String> paths = new LinkedHashSet<>(values.keySet());
         if (old != null) {
            paths.addAll(old.keySet());
         }
         for (String path : paths) {
            boolean changed = old == null || !Arrays.equals(old.get(path), values.get(path));
            if (changed || !filter.partial) {
               Change change = new Change();
               change.name = path;
               // Every change here is an assign of the whole value at the path, unlike the vSphere
               // PropertyCollector, which may also report add or remove changes for elements of
               // array properties.
               change.op = Change.Op.assign;
               change.val = values.containsKey(path) ? site.store().read(content.obj, path) : null;
               changes.add(change);
            }
         }
         if (old == null || changes.stream().anyMatch(c -> !Arrays.equals(old.get(c.name), values.get(c.name)))) {
            updates.add(objectUpdate(old == null ? ObjectUpdate.Kind.enter : ObjectUpdate.Kind.modify, content.obj,
                  changes));
         }
      }
      for (String gone : before.keySet()) {
         if (!now.containsKey(gone)) {
            updates.add(objectUpdate(ObjectUpdate.Kind.leave, filter.reportedRefs.get(gone), null));
         }
      }
      filter.reported = now;
      filter.reportedRefs = nowRefs;
      if (updates.isEmpty()) {
         return null;
      }
      FilterUpdate result = new FilterUpdate();
      result.filter = ref;
      result.objectSet = updates.toArray(new ObjectUpdate[0]);
      return result;
   }

   private static ObjectUpdate objectUpdate(ObjectUpdate.Kind kind, ManagedObjectReference obj, List<Change> changes) {
      ObjectUpdate update = new ObjectUpdate();
      update.kind = kind;
      update.obj = obj;
      update.changeSet = changes == null ? null : changes.toArray(new Change[0]);
      return update;
   }

   private static byte[] serialized(Object value) {
      try {
         return Invocation.write(value);
      } catch (IOException e) {
         throw new IllegalStateException("Property value is not serializable: " + value, e);
      }
   }

   /** The contents the spec selects, by object key. Missing roots fail the call when strict and not reported. */
   static Map<String, ObjectContent> collect(Site site, FilterSpec spec, boolean strict) {
      Store store = site.store();
      Map<String, TraversalSpec> named = new HashMap<>();
      for (ObjectSpec objectSpec : spec.objectSet) {
         names(objectSpec.selectSet, named);
      }
      Map<String, ManagedObjectReference> selected = new LinkedHashMap<>();
      for (ObjectSpec objectSpec : spec.objectSet) {
         if (!store.exists(objectSpec.obj)) {
            // When reportMissingObjectsInResults is true, this stub drops a missing root without a
            // trace, unlike the vSphere PropertyCollector, which reports such objects in its
            // results.
            if (strict && !Boolean.TRUE.equals(spec.reportMissingObjectsInResults)) {
               throw new ManagedObjectNotFound(objectSpec.obj);
            }
            continue;
         }
         if (!Boolean.TRUE.equals(objectSpec.skip)) {
            selected.putIfAbsent(Store.key(objectSpec.obj), objectSpec.obj);
         }
         traverse(site, store.ref(objectSpec.obj), objectSpec.selectSet, named, selected, new HashSet<>());
      }
      Map<String, ObjectContent> result = new LinkedHashMap<>();
      for (Map.Entry<String, ManagedObjectReference> entry : selected.entrySet()) {
         ObjectContent content = content(site, spec.propSet, entry.getValue());
         if (content != null) {
            result.put(entry.getKey(), content);
         }
      }
      return result;
   }

   private static void names(SelectionSpec[] specs, Map<String, TraversalSpec> named) {
      for (SelectionSpec spec : specs == null ? new SelectionSpec[0] : specs) {
         if (spec instanceof TraversalSpec) {
            if (spec.name != null) {
               named.put(spec.name, (TraversalSpec) spec);
            }
            names(((TraversalSpec) spec).selectSet, named);
         }
      }
   }

   private static void traverse(Site site, ManagedObjectReference ref, SelectionSpec[] specs,
         Map<String, TraversalSpec> named, Map<String, ManagedObjectReference> selected, Set<String> visited) {
      for (SelectionSpec spec : specs == null ? new SelectionSpec[0] : specs) {
         TraversalSpec traversal = spec instanceof TraversalSpec ? (TraversalSpec) spec : named.get(spec.name);
         if (traversal == null || !isA(site, ref.getType(), traversal.type)
               || !visited.add(Store.key(ref) + "/" + System.identityHashCode(traversal))) {
            continue;
         }
         for (ManagedObjectReference next : refsIn(site.store().read(ref, traversal.path))) {
            ManagedObjectReference stored = site.store().ref(next);
            if (stored != null) {
               if (!Boolean.TRUE.equals(traversal.skip)) {
                  selected.putIfAbsent(Store.key(stored), stored);
               }
               traverse(site, stored, traversal.selectSet, named, selected, visited);
            }
         }
      }
   }

   private static List<ManagedObjectReference> refsIn(Object value) {
      Collection<?> values = value instanceof Object[] ? Arrays.asList((Object[]) value)
            : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
      List<ManagedObjectReference> result = new ArrayList<>();
      for (Object element : values) {
         if (element instanceof ManagedObjectReference) {
            result.add((ManagedObjectReference) element);
         }
      }
      return result;
   }

   private static ObjectContent content(Site site, PropertySpec[] propSet, ManagedObjectReference ref) {
      Set<String> paths = new LinkedHashSet<>();
      boolean matched = false;
      for (PropertySpec spec : propSet == null ? new PropertySpec[0] : propSet) {
         if (isA(site, ref.getType(), spec.type)) {
            matched = true;
            if (Boolean.TRUE.equals(spec.all)) {
               paths.addAll(site.store().names(ref));
            }
            paths.addAll(Arrays.asList(spec.pathSet == null ? new String[0] : spec.pathSet));
         }
      }
      if (!matched) {
         return null;
      }
      List<DynamicProperty> properties = new ArrayList<>();
      for (String path : paths) {
         Object value = site.store().read(ref, path);
         if (value != null) {
            properties.add(new DynamicProperty(path, value));
         }
      }
      ObjectContent content = new ObjectContent();
      content.obj = ref;
      content.propSet = properties.isEmpty() ? null : properties.toArray(new DynamicProperty[0]);
      return content;
   }

   /** Whether an object of the stored type is of the spec's type (the same or extending it). */
   private static boolean isA(Site site, String objectType, TypeName type) {
      if (type == null || type.getName().equals(objectType)) {
         return true;
      }
      Class<?> specClass = site.typeClass(type.getName());
      Class<?> objectClass = site.typeClass(objectType);
      return specClass != null && objectClass != null && specClass.isAssignableFrom(objectClass);
   }
}

/*
 * Reads managed object properties through the property collectors of a view's servers and gathers
 * values and errors into one PcResultImpl. The public entry points build FilterSpecs, group them
 * by server guid and hand them to retrieve. retrieve starts one chain per guid: server lookup,
 * collector reference, retrievePropertiesEx, then the continuation pages. Each chain is
 * materialized and combined into the shared result, so a failing server only adds a general error
 * under its guid. After all chains are combined, seeded objects that were never reported get a
 * ManagedObjectNotFound.
 */
package com.vmware.srm.client.infrastructure.pc.utils;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.PromiseResult;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.infrastructure.utils.MixedUtil;
import com.vmware.srm.client.reactive.impl.FuturePromise;
import com.vmware.srm.client.topology.client.view.ServersView;
import com.vmware.srm.client.topology.client.vmomi.Service;
import com.vmware.srm.client.topology.impl.utils.Utils;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.FilterSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectContent;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.ObjectSpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.PropertySpec;
import com.vmware.vim.binding.vmodl.query.PropertyCollector.RetrieveResult;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads properties through the property collectors of the servers in a topology view. Requests are
 * grouped by server guid and sent to the servers in parallel. A failed server is recorded for its
 * guid in the {@link PcResult}, a missing object or property for that object or property; the
 * returned promise itself does not fail for them.
 */
public final class PCUtil {

   private static final Logger LOGGER = LoggerFactory.getLogger(PCUtil.class);
   /**
    * The property whose string values addContents unescapes.
    */
   private static final String NAME = "name";

   private PCUtil() {
   }

   /**
    * The type is resolved through getTypeName, so an unknown type name throws here rather than at
    * the server.
    */
   public static PropertySpec createPropertySpec(String type, String... props) {
      Validate.notEmpty(type, "type");
      return new PropertySpec(getTypeName(type), null, props);
   }

   /** @throws IllegalArgumentException for a type the vmodl type map does not know */
   public static TypeName getTypeName(String wsdlType) {
      Validate.notNull(wsdlType, "wsdlType");
      VmodlType type = getVmodlType(wsdlType);
      if (type == null) {
         throw new IllegalArgumentException("Unknown vmodl type: " + wsdlType);
      }
      return new TypeNameImpl(type);
   }

   /**
    * Package-visible so that ObjectSpecBuilder resolves types the same way. Callers treat a null
    * result as an unknown type name.
    */
   static VmodlType getVmodlType(String wsdlType) {
      return VmodlTypeMap.Factory.getTypeMap().getVmodlType(wsdlType);
   }

   public static FilterSpec createFilterSpec(ObjectSpec objSpec, PropertySpec... props) {
      Validate.notNull(objSpec, "objSpec");
      // Wraps the single spec in a list so that every overload shares the checks of the Collection
      // version.
      return createFilterSpec(Arrays.asList(objSpec), props);
   }

   public static FilterSpec createFilterSpec(ObjectSpec[] objSpecs, PropertySpec... props) {
      return createFilterSpec(Arrays.asList(objSpecs), props);
   }

   /** The filter reports missing objects in its results. */
   public static FilterSpec createFilterSpec(Collection<ObjectSpec> objSpecs,
         PropertySpec... props) {
      Validate.notEmpty(objSpecs, "objSpecs");
      Validate.notEmpty(props, "props");
      return new FilterSpec(props, objSpecs.toArray(new ObjectSpec[0]), true);
   }

   public static Promise<PcResult> retrieveProperties(ServersView view, FilterSpec... specs) {
      Validate.notNull(view, "view");
      Validate.notEmpty(specs, "specs");
      // Skipped objects are not part of the seeded result; traversed objects join it later.
      Set<ManagedObjectReference> moRefs = new HashSet<>();
      // Keeps guids in the order their first spec appeared; retrieve combines the server chains in
      // that order.
      Map<String, List<FilterSpec>> specsByGuid = new LinkedHashMap<>();
      for (FilterSpec spec : specs) {
         // A whole FilterSpec is sent to a single server's collector, so all of its objects must
         // share one guid.
         Set<String> guids = new HashSet<>();
         for (ObjectSpec objSpec : spec.getObjectSet()) {
            guids.add(objSpec.getObj().getServerGuid());
            // getSkip may be null. Only an explicit TRUE keeps an object out of the seeded set;
            // null counts as not skipped.
            if (!Boolean.TRUE.equals(objSpec.getSkip())) {
               moRefs.add(objSpec.getObj());
            }
         }
         // For example, one spec with objects on guids g1 and g2 throws. Two specs that are each
         // on g1 alone are grouped under g1 and sent in one call.
         if (guids.size() > 1) {
            throw new IllegalArgumentException(
                  "The ManagedObjects in 'spec.objectSet' belong to more than 1 server.");
         }
         specsByGuid.computeIfAbsent(guids.iterator().next(), g -> new ArrayList<>()).add(spec);
      }
      // Seeding the unskipped roots lets addMonfErrors report those that no server returned.
      return retrieve(view, new PcResultImpl(moRefs), specsByGuid);
   }

   public static Promise<PcResult> retrieveProperties(ServersView view,
         ManagedObjectReference moRef, String... properties) {
      Validate.notNull(moRef, "moRef");
      return retrieveProperties(view, Collections.singleton(moRef), properties);
   }

   public static Promise<PcResult> retrieveProperties(ServersView view,
         Collection<? extends ManagedObjectReference> moRefs, String... properties) {
      Validate.notNull(view, "view");
      Validate.notEmpty(moRefs, "moRefs");
      Validate.notEmpty(properties, "properties");
      Map<String, List<FilterSpec>> specsByGuid = new LinkedHashMap<>();
      // Each guid gets exactly one FilterSpec built from all its refs. For example, refs a1 and a2
      // on guid A and b1 on guid B give the entries A: [spec(a1, a2)] and B: [spec(b1)]. Because
      // the groups are Lists of refs, the private createFilterSpec overload is chosen.
      moRefs.stream()
            .collect(Collectors.groupingBy(ManagedObjectReference::getServerGuid))
            .forEach((guid, refs) -> specsByGuid.put(guid,
                  Collections.singletonList(createFilterSpec(refs, properties))));
      // Every requested ref seeds the result, so any ref not returned later gets a
      // ManagedObjectNotFound.
      return retrieve(view, new PcResultImpl(moRefs), specsByGuid);
   }

   /** Rejects when the object, its server or the property failed. */
   public static <T> Promise<T> retrieveProperty(ServersView view, ManagedObjectReference moRef,
         String property) {
      return retrieveProperties(view, moRef, property)
            .thenApply(result -> result.<T>getProperty(moRef, property));
   }

   /** A failure goes to errorHandler, see {@link PcResult#tryGetProperty}. */
   public static <T> Promise<T> tryRetrieveProperty(ServersView view,
         ManagedObjectReference moRef, String property,
         Function<Throwable, RuntimeException> errorHandler) {
      return retrieveProperties(view, moRef, property)
            .thenApply(result -> result.<T>tryGetProperty(moRef, property, errorHandler));
   }

   /** One spec per object type, holding the properties that type has. */
   private static FilterSpec createFilterSpec(List<? extends ManagedObjectReference> moRefs,
         String[] properties) {
      // Each object is read itself, not skipped and with no select set, so nothing beyond the
      // listed objects is visited.
      ObjectSpec[] objSpecs = moRefs.stream()
            .map(ref -> new ObjectSpec(ref, false, null))
            .toArray(ObjectSpec[]::new);
      // One PropertySpec per distinct type, holding only the properties that type has. For
      // example, refs of types T and U asked for p and q, where only T has q, give T: [p, q] and
      // U: [p].
      PropertySpec[] propSpecs = moRefs.stream()
            .map(ManagedObjectReference::getType)
            .distinct()
            .map(type -> new PropertySpec(getTypeName(type), null,
                  ObjectSpecBuilder.getRelevantProperties(type, properties)))
            .toArray(PropertySpec[]::new);
      return new FilterSpec(propSpecs, objSpecs, true);
   }

   private static Promise<PcResult> retrieve(ServersView view, PcResultImpl result,
         Map<String, List<FilterSpec>> specsByGuid) {
      // The same PcResultImpl instance is passed along the chain and filled in place by each
      // server's step.
      Promise<PcResultImpl> all = Promises.resolve(result);
      for (Map.Entry<String, List<FilterSpec>> entry : specsByGuid.entrySet()) {
         String guid = entry.getKey();
         FilterSpec[] specs = entry.getValue().toArray(new FilterSpec[0]);
         // The call for each guid starts here, before earlier ones finish, so servers are queried
         // in parallel. materialize turns a failure into a value, so thenCombine does not reject
         // because of it.
         Promise<PromiseResult<List<ObjectContent>>> contents =
               retrieve(view, guid, specs).materialize();
         all = all.thenCombine(contents, (pcResult, contentsResult) -> {
            if (contentsResult.isSuccessful()) {
               addContents(pcResult, contentsResult.getResult());
            } else {
               LOGGER.error("Failed to retrieve properties from '{}'. Reason: {}.", guid,
                     contentsResult.getError().getMessage());
               // The server's error is stored under its guid, and the loop goes on with the other
               // servers.
               pcResult.addGeneralError(guid, contentsResult.getError());
            }
            return pcResult;
         });
      }
      // Runs once, after every server's contents or error has been added.
      return all.thenApply(PCUtil::addMonfErrors);
   }

   private static Promise<List<ObjectContent>> retrieve(ServersView view, String guid,
         FilterSpec[] specs) {
      // Each step is asynchronous: look up the server by guid, fetch its property collector
      // reference, then create a stub. A failure at any step rejects this server's promise, which
      // retrieve then records as a general error.
      return view.getServerBy(guid).thenCompose(server -> {
         Service<?, ?> service = server.service();
         return Utils.getPropertyCollectorForService(service).thenCompose(pcRef -> {
            PropertyCollector pc = service.createStub(pcRef);
            FuturePromise<RetrieveResult> first = new FuturePromise<>();
            // Requests the first page with default RetrieveOptions; the FuturePromise completes
            // with that page.
            pc.retrievePropertiesEx(specs, new PropertyCollector.RetrieveOptions(), first);
            // A fresh list per server gathers every page of this one call.
            return first.thenCompose(res -> collect(pc, res, new ArrayList<>()));
         });
      });
   }

   /** Follows the continuation tokens until the last page. */
   private static Promise<List<ObjectContent>> collect(PropertyCollector pc, RetrieveResult res,
         List<ObjectContent> objects) {
      // A null result means nothing was returned, so the list gathered so far is the answer,
      // possibly empty.
      if (res == null) {
         return Promises.resolve(objects);
      }
      if (res.getObjects() != null) {
         objects.addAll(Arrays.asList(res.getObjects()));
      }
      // For example, a first page of 100 objects with a token, then a page of 20 without one, give
      // one list of 120.
      if (res.getToken() == null) {
         return Promises.resolve(objects);
      }
      FuturePromise<RetrieveResult> next = new FuturePromise<>();
      pc.continueRetrievePropertiesEx(res.getToken(), next);
      // Recursion runs through promise composition, and each page appends to the same list.
      return next.thenCompose(page -> collect(pc, page, objects));
   }

   private static void addContents(PcResultImpl result, List<ObjectContent> contents) {
      for (ObjectContent content : contents) {
         ManagedObjectReference obj = content.getObj();
         // Registers the object even when it was not seeded, so objects reached by traversal also
         // appear in the result.
         result.addMoRef(obj);
         if (content.getMissingSet() != null) {
            for (PropertyCollector.MissingProperty missing : content.getMissingSet()) {
               LOGGER.warn("Missing property '{}' of [{}]: {}.", missing.getPath(), obj,
                     missing.getFault());
               // The fault is kept under the property's path; the object's other properties are
               // still recorded.
               result.addPropertyError(obj, missing.getPath(), missing.getFault());
            }
         }
         if (content.getPropSet() != null) {
            for (DynamicProperty prop : content.getPropSet()) {
               Object value = prop.getVal();
               // The server escapes special characters of entity names.
               if (NAME.equals(prop.getName()) && value instanceof String) {
                  value = MixedUtil.unescapeVimEntityNameSpecialChars((String) value);
               }
               result.addPropertyValue(obj, prop.getName(), value);
            }
         }
         // The object is marked found even when some of its properties were missing. Only objects
         // absent from every page stay unfound.
         result.markFound(obj);
      }
   }

   /** An object no server returned is not found. */
   private static PcResult addMonfErrors(PcResultImpl result) {
      // Checks only the objects registered so far: the seeded roots plus those that addContents
      // added.
      for (ManagedObjectReference moRef : result.getMoRefs()) {
         if (!result.isFound(moRef)) {
            LOGGER.warn("Adding MONF for [{}].", moRef);
            // The fault carries the object, so each recorded error names the object that was not
            // found.
            ManagedObjectNotFound fault = new ManagedObjectNotFound();
            fault.setObj(moRef);
            result.addMoRefError(moRef, fault);
         }
      }
      return result;
   }
}

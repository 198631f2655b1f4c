package com.vmware.srm.o11n.util.pcutil;

import com.vmware.srm.o11n.SrmPluginVmodlContext;
import com.vmware.srm.o11n.connection.IServer;
import com.vmware.srm.o11n.connection.impl.cis.CisVcServer;
import com.vmware.srm.o11n.exception.ExceptionsDecorator;
import com.vmware.srm.o11n.util.MixedUtil;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.fault.ManagedObjectNotFound;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.ManagedObjectType;
import com.vmware.vim.vmomi.core.types.ManagedProperty;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlField;
import com.vmware.vim.vmomi.core.types.VmodlType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement PCUtil.retrieveProperties() method needed for the PCUtil helper
 * class. Please find more details about this method in the javadoc below.
 *
 */
public class PCUtil {

  /**
   * Task for retrieving properties from Vim.
   */
  public static class RetrievePropertiesTask extends
      OperationWaiter<List<PropertyCollector.ObjectContent>> implements Runnable {

    /**
     * Every task uses this one server for its stub and its guid, whichever server the MoRefs in
     * its specs name.
     */
    private final IServer _server;

    private final PropertyCollector.FilterSpec[] _specs;

    private final String _guid;

    /**
     * Create the wrapper task, that will execute the retrieveProperties task and will wrap the
     * result.
     *
     * @param server
     * @param spec
     */
    RetrievePropertiesTask(IServer server, PropertyCollector.FilterSpec spec) {
      // A single spec is wrapped in a one-element list so both constructors share the same checks.
      this(server, Arrays.asList(spec));
    }

    /**
     * Create the wrapper task, that will execute the retrieveProperties task and will wrap the
     * result.
     *
     * @param server
     * @param specs
     */
    RetrievePropertiesTask(IServer server, Collection<PropertyCollector.FilterSpec> specs) {
      super();
      Validate.notNull(server, "service");
      Validate.notEmpty(specs, "specs");

      _server = server;
      // The specs are copied into an array once here; later changes to the passed collection do
      // not reach the request.
      _specs = specs.toArray(new PropertyCollector.FilterSpec[0]);
      // The guid is read once, at construction, and getResultsFromTasks uses it as the key for
      // this task's general error.
      _guid = _server.getServerGuid();
    }

    public String getGuid() {
      return _guid;
    }

    public PropertyCollector.FilterSpec[] getFilterSpec() {
      return _specs;
    }

    @Override
    public void run() {
      try {
        // get PC MoRef
        final ManagedObjectReference pcMoRef = getPropertyCollectorRef(_server);

        final PropertyCollector pc = _server.createStub(PropertyCollector.class, pcMoRef);

        // perform the initial request to retrieve the properties
        PropertyCollector.RetrieveResult res = pc.retrievePropertiesEx(_specs, RETRIEVE_OPTIONS);

        final ArrayList<PropertyCollector.ObjectContent> objects =
            new ArrayList<PropertyCollector.ObjectContent>();
        // A null first response leaves the result as an empty list, not an error.
        if (res != null) {
          CollectionUtils.addAll(objects, res.objects);
          // cycle while there are more objects to process
          while (res.token != null) {
            res = pc.continueRetrievePropertiesEx(res.token);
            if (res != null) {
              CollectionUtils.addAll(objects, res.objects);
            } else {
              // A null page ends paging, and the objects gathered so far still become the result.
              break;
            }
          }
        }
        setResult(objects);
      } catch (Exception ex) {
        setError(ex);
      }
    }
  }

  private static final String ARRAY_LENGTH_TAG = "length";

  private static final String NAME = "name";

  private static final ExecutorService EXECUTOR = ExecutorUtil.getExecutor();

  /**
   * Each page asks the server for at most 100 objects; anything past that comes back through the
   * continuation token in run().
   */
  private static final PropertyCollector.RetrieveOptions RETRIEVE_OPTIONS =
      new PropertyCollector.RetrieveOptions(100);

  /**
   * Logger for this class.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(PCUtil.class);

  /**
   * Returns the MoRef for PropertyCollector from the specified
   * IServer implementation.
   *
   * @param server IServer to create the collector from
   * @return PropertyCollector MoRef according to the IServer type
   */
  public static ManagedObjectReference getPropertyCollectorRef(final IServer server) {
    // Only a CisVcServer yields a reference; any other IServer implementation gets null.
    ManagedObjectReference pcMoRef = null;
    if (server instanceof CisVcServer) {
      pcMoRef =
         ((CisVcServer)server).getServiceInstance().getContent().getPropertyCollector();
    }
    return pcMoRef;
  }

  /**
   * Create FilterSpec, using the specified moRef and properties arguments.
   *
   * @param moRef The MoRef to be used in the objectSet
   * @param properties The properties list to be included to the propSet
   * @return FilterSpec instance
   */
  public static PropertyCollector.FilterSpec createFilterSpec(ManagedObjectReference moRef,
      String... properties) {
    Validate.notNull(moRef, "moRef");
    Validate.notEmpty(properties, "properties");

    return createFilterSpec(Arrays.asList(moRef), properties);
  }

  /**
   * Create FilterSpec, using the specified moRefs and properties arguments.
   *
   * @param moRefs The MoRefs to be used in the objectSet, all of the same server
   * @param properties The properties list to be included to the propSet
   * @return FilterSpec instance
   */
  public static PropertyCollector.FilterSpec createFilterSpec(Collection<ManagedObjectReference> moRefs,
    String... properties) {
    Validate.notEmpty(moRefs, "moRefs");
    Validate.notEmpty(properties, "properties");

    // Grouping by server guid is the only check that all MoRefs come from one server. The notEmpty
    // check above ensures at least one group exists.
    final Map<String, List<ManagedObjectReference>> guidToMoRefMap = IndexUtils.indexBy(moRefs, ManagedObjectReference::getServerGuid);

    if (guidToMoRefMap.size() > 1) {
      throw new IllegalArgumentException("The ManagedObjects in 'moRefs' argument belong to more than 1 server.");
    }

    final Collection<PropertyCollector.ObjectSpec> objSpecs = CollectionUtils.collect(moRefs, input -> {
      // CollectionUtils.collect takes a raw transformer, so the element has to be cast back.
      final ManagedObjectReference moref = (ManagedObjectReference) input;
      final PropertyCollector.ObjectSpec spec =  new PropertyCollector.ObjectSpec();
      spec.obj = moref;
      return spec;
    });

    // One PropertySpec is built per distinct MoRef type. For example, if type A has both "name"
    // and "x.y" but type B has only "name", A's pathSet gets both and B's gets ["name"]. A type
    // with none of the properties gets an empty pathSet.
    final Map<String, List<ManagedObjectReference>> typeToMoRefMap = IndexUtils.indexBy(moRefs, ManagedObjectReference::getType);
    final List<PropertyCollector.PropertySpec> propSpecs = new LinkedList<PropertyCollector.PropertySpec>();

    for (final String type : typeToMoRefMap.keySet()) {
      final PropertyCollector.PropertySpec propSpec = new PropertyCollector.PropertySpec();
      // The type string is passed as it stands, and getTypeName throws IllegalArgumentException if
      // it is not in the VmodlTypeMap.
      propSpec.type = getTypeName(type);
      propSpec.pathSet = getRelevantProperties(type, properties);
      propSpecs.add(propSpec);
    }

    final PropertyCollector.FilterSpec filterSpec = new PropertyCollector.FilterSpec();
    filterSpec.objectSet = objSpecs.toArray(new PropertyCollector.ObjectSpec[0]);
    filterSpec.propSet = propSpecs.toArray(new PropertyCollector.PropertySpec[0]);
    // This asks the server to report objects it cannot find in the results; addMonfErrors also
    // covers MoRefs that come back with no content.
    filterSpec.reportMissingObjectsInResults = true;

    return filterSpec;
  }

  /**
   * Create FilterSpec, using the specified objSpec and props arguments.
   *
   * @param objSpec The ObjectSpec instance to be used in the objectSet
   * @param props The PropertySpec array to be included to the propSet
   * @return FilterSpec instance
   */
  public static PropertyCollector.FilterSpec createFilterSpec(PropertyCollector.ObjectSpec objSpec,
      PropertyCollector.PropertySpec... props) {
    Validate.notNull(objSpec, "objSpec");

    return createFilterSpec(Arrays.asList(objSpec), props);
  }

  /**
   * Create FilterSpec, using the specified objSpec and props arguments.
   *
   * @param objSpec The ObjectSpec instances to be used in the objectSet
   * @param props The PropertySpec array to be included to the propSet
   * @return FilterSpec instance
   */
  public static PropertyCollector.FilterSpec createFilterSpec(Collection<PropertyCollector.ObjectSpec> objSpec,
      PropertyCollector.PropertySpec... props) {
    Validate.notEmpty(objSpec, "objSpec");
    Validate.notEmpty(props, "props");

    final PropertyCollector.FilterSpec spec = new PropertyCollector.FilterSpec();
    spec.reportMissingObjectsInResults = true;
    spec.objectSet = objSpec.toArray(new PropertyCollector.ObjectSpec[0]);
    // The caller's array is stored as it is, not copied.
    spec.propSet = props;

    return spec;
  }

  /**
   * Create PropertySpec, using the specified type and properties.
   *
   * @param type The WSDL type name
   * @param props Properties to be included in the PropertySpec
   * @return PropertySpec instance
   */
  public static PropertyCollector.PropertySpec createPropertySpec(String type,
      String... props) {
    Validate.notEmpty(type, "type");
    // Only the type is validated; props may be empty or null and go into the spec unchanged.
    return new PropertyCollector.PropertySpec(getTypeName(type),
       (Boolean)null, props);
  }

  /**
   * Returns all properties available on the specified type.
   *
   * @param wsdlType WSDL type name
   * @return Set of property names available on the specified type
   */
  public static Set<String> getAllProperties(String wsdlType) {
    Validate.notEmpty(wsdlType, "wsdlType");

    final VmodlType vmodlType = SrmPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(wsdlType);

    Validate.notNull(vmodlType, wsdlType + " not found in VmodlTypeMap.");

    // Data object and other kinds are rejected, because only managed objects have managed
    // properties to list.
    if (vmodlType.getKind() != VmodlType.Kind.MANAGED_OBJECT) {
      throw new IllegalArgumentException(wsdlType + " is not ManagedObject.");
    }

    final ManagedProperty[] props = ((ManagedObjectType) vmodlType).getManagedProperties();

    final Set<String> result = new HashSet<String>();

    for (final ManagedProperty prop : props) {
      result.add(prop.getName());
    }

    return result;
  }

  /**
   * Return from the specified properties, only the properties that are relevant to the wsdlType.
   *
   * @param wsdlType WSDL type name, optionally with a namespace prefix
   * @param props to be filtered
   * @return properties that are relevant to the type
   */
  public static String[] getRelevantProperties(String wsdlType, String[] props) {
    Validate.notEmpty(wsdlType, "wsdlType");
    Validate.notEmpty(props, "props");

    // A namespace prefix is dropped up to the first colon, so "ns:Foo" is looked up as "Foo".
    final int colonIndex = wsdlType.indexOf(':');
    if (colonIndex != -1) {
      wsdlType = wsdlType.substring(colonIndex + 1);
    }

    final VmodlType moRefType =
        SrmPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(wsdlType);

    Validate.notNull(moRefType, wsdlType + " not found in VmodlTypeMap.");

    final List<String> result = new LinkedList<String>();

    // The input order is kept, and the result may be an empty array if no property applies to the
    // type.
    for (final String prop : props) {
      if (hasProperty(moRefType, prop)) {
        result.add(prop);
      }
    }

    return result.toArray(new String[0]);
  }

  /**
   * Gets the ManagedProperty with the specified name defined on the type specified by wsdlType.
   *
   * @param wsdlType WSDL type name
   * @param prop Property name
   * @return ManagedProperty instance for the specified name
   */
  public static ManagedProperty getManagedProperty(String wsdlType, String prop) {
    Validate.notEmpty(wsdlType, "wsdlType");
    Validate.notEmpty(prop, "prop");

    final VmodlType moRefType =
        SrmPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(wsdlType);
    Validate.notNull(moRefType, wsdlType + " not found in VmodlTypeMap.");

    if (moRefType.getKind() != VmodlType.Kind.MANAGED_OBJECT) {
      throw new IllegalArgumentException(wsdlType + " is not ManagedObjectType.");
    }

    return ((ManagedObjectType) moRefType).getManagedProperty(prop);
  }

  /**
   * Gets a boolean indicating if the specified property is supported on the specified type.
   *
   * @param vmodlType Type descriptor
   * @param prop Property name
   * @return true if property is supported, otherwise false
   */
  private static boolean hasProperty(VmodlType vmodlType, String prop) {
    // String.split drops trailing empty segments, so "a.b." would otherwise be checked as "a.b"
    // and wrongly accepted.
    if (prop.endsWith(".")) {
      LOGGER.warn("Property cannot end with a dot - [{}].", prop);
      return false;
    }

    // Each segment is resolved against the type reached by the segment before it. For example,
    // "a.b.length" is accepted only if "a" is a field, "b" is a field of a's type with an array
    // type, and "length" is the last segment.
    String[] nestedProps = prop.split("\\.");

    for (int i = 0; i < nestedProps.length; i++) {
      final String current = nestedProps[i];
      // Paths cannot step into array elements; once the walk reaches an array type, only a final
      // "length" is accepted.
      if (vmodlType.getKind() == VmodlType.Kind.ARRAY) {
        if (current.equals(ARRAY_LENGTH_TAG)) {
          return (i == nestedProps.length - 1);
        }
        LOGGER.warn("Nested property [{}] for array of '{}' is not supported", current,
            ((VmodlArrayType) vmodlType).getComponentType());
        return false;
      }
      final VmodlField managedProperty = getVmodlProperty(vmodlType, current);
      if (managedProperty == null) {
        LOGGER.debug("Property '{}' is not relevant for type '{}'.", current, vmodlType);
        return false;
      }
      // A path that ends on an array-typed field is accepted as a whole; the array check only
      // applies when another segment follows.
      vmodlType = managedProperty.getType();
    }

    return true;
  }

  /**
   * Gets the Vmodl property for the specified type and property name.
   *
   * @param vmodlType Type descriptor
   * @param prop Property name
   * @return Type properties for the specified type and property name
   *          null if there is no such property
   */
  public static VmodlField getVmodlProperty(VmodlType vmodlType, String prop) {
    Validate.notNull(vmodlType, "vmodlType");
    Validate.notNull(prop, "prop");

    // Only managed object and data object kinds have named fields. Any other kind, such as a
    // primitive reached in the middle of a path, yields null, so the path is treated as not
    // relevant.
    switch (vmodlType.getKind()) {
      case MANAGED_OBJECT:
        return ((ManagedObjectType) vmodlType).getManagedProperty(prop);
      case DATA_OBJECT:
        return ((DataObjectType) vmodlType).getProperty(prop);
    }

    LOGGER.warn("The type '{}' found while processing [{}] property is unhandled.", vmodlType, prop);
    return null;
  }

  /**
   * Get wsdl:type name existing in the VmodlContext
   *
   * @param wsdlType Type name
   * @return TypeName instance
   */
  public static TypeName getTypeName(String wsdlType) {
    // Only null is rejected here; an empty or unknown name fails the lookup below with
    // IllegalArgumentException.
    Validate.notNull(wsdlType, "wsdlType");

    final VmodlType type = SrmPluginVmodlContext.getContext().getVmodlTypeMap().getVmodlType(wsdlType);

    if (type == null) {
      throw new IllegalArgumentException("Unknown vmodl type: " + wsdlType);
    }

    return new TypeNameImpl(type);
  }

  /**
   * overload of retrieveProperties method, though single moRef and list of properties
   *
   * @param server the server to retrieve the properties from
   * @param moRef unique object representing single MoRef
   * @param properties properties that have to be retrieved
   * @return PcResult object
   */
  public static PcResult retrieveProperties(IServer server, ManagedObjectReference moRef, String... properties) {
    Validate.notNull(moRef, "moRef");

    // The single MoRef is wrapped in a set so it goes through the same grouping as a multi-object
    // request.
    return retrieveProperties(server, new HashSet<ManagedObjectReference>(Arrays.asList(moRef)), properties);
  }

  /**
   * Create retrieveProperties tasks with multiple retrieve filters according to the specified server,
   * moRefs and properties.
   *
   * @param server the server to retrieve the properties from
   * @param moRefs MoRef set to be included to the filter spec
   * @param properties Properties to be included to the filters
   * @return PcResult instance
   */
  public static PcResult retrieveProperties(IServer server, Set<ManagedObjectReference> moRefs, String... properties) {
    Validate.notNull(server, "server");
    Validate.notEmpty(moRefs, "moRefs array is either null or empty.");
    Validate.notEmpty(properties, "properties array is either null or empty.");

    // Requests are grouped by the server guid of each MoRef, and one task is built per group.
    final Map<String, List<ManagedObjectReference>> serverGuidToMoRefMap = IndexUtils.indexBy(moRefs, ManagedObjectReference::getServerGuid);
    // The result is seeded with every requested MoRef up front, because its add methods reject any
    // MoRef not already in the set.
    final PcResultImpl result = new PcResultImpl(moRefs);

    final List<PCUtil.RetrievePropertiesTask> retrievePropertiesTasks =
        new ArrayList<PCUtil.RetrievePropertiesTask>(serverGuidToMoRefMap.size());
    for (final Map.Entry<String, List<ManagedObjectReference>> entry : serverGuidToMoRefMap.entrySet()) {
      final String guid = entry.getKey();
      LOGGER.trace("Start retrieveProperties task for '{}'.", guid);

      // check if server is alive and if not an error will be added to the result
      // and the following tasks, that belong to the same server, will be skipped
      if (!server.isServerAlive()) {
        LOGGER.warn("No connection to server at: [{}]", server.getServerUri());
        result.addGeneralError(guid, ExceptionsDecorator.getRuntimeException("No connection to server at: [%s]", server.getServerUri()));
        continue;
      }

      final Collection<ManagedObjectReference> moRefsForGuid = entry.getValue();
      final PropertyCollector.FilterSpec filterSpec = createFilterSpec(moRefsForGuid, properties);

      final PCUtil.RetrievePropertiesTask retrievePropertiesTask =
          new PCUtil.RetrievePropertiesTask(server, filterSpec);
      retrievePropertiesTasks.add(retrievePropertiesTask);
    }

    // To avoid threading if not required only one task move
    // straight to the executing on the current thread.
    if (retrievePropertiesTasks.size() == 1) {
      retrievePropertiesTasks.get(0).run();
    } else {
      // submit the created task and run them in parallel
      for (final PCUtil.RetrievePropertiesTask task : retrievePropertiesTasks) {
        // The returned Future is not kept; results and errors are read back through each task's
        // get() and getError().
        EXECUTOR.submit(task);
      }
    }

    final List<PropertyCollector.ObjectContent> resultsFromAllTasks = new LinkedList<PropertyCollector.ObjectContent>();
    getResultsFromTasks(result, retrievePropertiesTasks, resultsFromAllTasks);

    // processResults only adds data for MoRefs in the seeded set; a returned object outside it
    // fails the Validate check in PcResultImpl.
    final Set<ManagedObjectReference> moRefsInResult = processResults(resultsFromAllTasks, result);
    // This must run after all content has been processed, so that only MoRefs with no content at
    // all are marked not found.
    addMonfErrors(moRefsInResult, result);
    return result;
  }

  /**
   * Create retrieveProperties tasks with multiple retrieve filters according to the specified server
   * and filter specs.
   *
   * @param server the server to retrieve the properties from
   * @param specs the specs that have to be used
   * @return PcResult instance
   */
  public static PcResult retrieveProperties(IServer server, PropertyCollector.FilterSpec... specs) {
    Validate.notNull(server, "server");
    Validate.notEmpty(specs, "specs");

    // Specs are grouped by server so each server gets one task carrying all its specs in a single
    // request.
    final Map<String, Collection<PropertyCollector.FilterSpec>> specsByServer = getSpecsByServer(specs);
    // Skipped ObjectSpecs are left out of the seeded set; objects the server returns beyond it are
    // added in processFilterResults.
    final PcResultImpl result = new PcResultImpl(getMoRefsFromSpec(specs));

    final List<RetrievePropertiesTask> retrievePropertiesTasks = new ArrayList<RetrievePropertiesTask>(specsByServer.size());
    for (final Map.Entry<String, Collection<PropertyCollector.FilterSpec>> entry : specsByServer.entrySet()) {
      final String guid = entry.getKey();
      final Collection<PropertyCollector.FilterSpec> filterSpecs = entry.getValue();

      LOGGER.trace("Start retrieveProperties task for '{}'.", guid);

      // check if server is alive and if not an error will be added to the result
      // and the following tasks, that belong to the same server, will be skipped
      if (!server.isServerAlive()) {
        LOGGER.warn("No connection to server at: [{}]", server.getServerUri());
        result.addGeneralError(guid, ExceptionsDecorator.getRuntimeException("No connection to server at: [%s]", server.getServerUri()));
        continue;
      }

      final RetrievePropertiesTask task = new RetrievePropertiesTask(server, filterSpecs);
      retrievePropertiesTasks.add(task);
    }

    // To avoid threading if not required only one task move
    // straight to the executing on the current thread.
    if (retrievePropertiesTasks.size() == 1) {
      retrievePropertiesTasks.get(0).run();
    } else {
      // submit the created task and run them in parallel
      for (final RetrievePropertiesTask task : retrievePropertiesTasks) {
        EXECUTOR.submit(task);
      }
    }

    final List<PropertyCollector.ObjectContent> resultsFromAllTasks = new LinkedList<PropertyCollector.ObjectContent>();
    getResultsFromTasks(result, retrievePropertiesTasks, resultsFromAllTasks);
    // Filter specs can return objects outside the seeded set, so processFilterResults registers
    // them instead of rejecting them.
    final Set<ManagedObjectReference> moRefsInResult = processFilterResults(resultsFromAllTasks, result);
    addMonfErrors(moRefsInResult, result);
    return result;
  }

  /**
   * Waits for all the retrieve properties task and fills the result with the corresponding errors
   * and property results
   *
   * @param result result holder
   * @param retrievePropertiesTasks {@link RetrievePropertiesTask} array
   * @param resultsFromAllTasks array object to hold the request results
   */
  private static void getResultsFromTasks(PcResultImpl result,
      List<PCUtil.RetrievePropertiesTask> retrievePropertiesTasks,
      List<PropertyCollector.ObjectContent> resultsFromAllTasks) {
    // Wait and collect the results
    for (final PCUtil.RetrievePropertiesTask task : retrievePropertiesTasks) {
      // If the task error is not null no result is expected and an error
      // have to be added.
      final Exception ex = task.getError();
      // A task has either an error or a result; a failed task adds nothing to resultsFromAllTasks
      // and records its error under its guid.
      if (ex == null) {
        resultsFromAllTasks.addAll(task.get());
      } else {
        LOGGER.error("Failed to retrieve properties from '{}'. Reason: {}.", task.getGuid(),
            ex.getMessage());
        // A later error for the same guid replaces the earlier one.
        result.addGeneralError(task.getGuid(), ex);
      }
    }
  }

  /**
   * Retrieve single property for the specified moRef and property. If error had raised during the
   * operation, it will be thrown.
   *
   * @param server The server to retrieve the property from
   * @param moRef The object MoRef
   * @param property The property to be retrieved
   * @return The property value or throws exception
   */
  public static <T> T retrieveProperty(IServer server, ManagedObjectReference moRef, String property) {
    // Any error recorded for the object or the property is thrown by getProperty. A property that
    // simply was not returned gives null, and the cast to T is unchecked at the caller.
    final PcResult pcResult = retrieveProperties(server, moRef, property);
    return pcResult.getProperty(moRef, property);
  }

  /**
   * Partition the specified filter spec array to map indexed by server guid.
   *
   * @param specs Array of FilterSpec to partition
   * @return Map indexed by server guid with FilterSpec collections
   */
  private static Map<String, Collection<PropertyCollector.FilterSpec>> getSpecsByServer(
      PropertyCollector.FilterSpec... specs) {
    final Map<String, Collection<PropertyCollector.FilterSpec>> serverGuidToFilterSpecsMap =
        new Hashtable<String, Collection<PropertyCollector.FilterSpec>>(specs.length);
    for (final PropertyCollector.FilterSpec spec : specs) {
      final Map<String, List<PropertyCollector.ObjectSpec>> serverGuidToMoRefMap =
          IndexUtils.indexBy(Arrays.asList(spec.objectSet),
              value -> value.obj.getServerGuid());
      if (serverGuidToMoRefMap.size() > 1) {
        throw new IllegalArgumentException(
            "The ManagedObjects in 'spec.objectSet' belong to more than 1 server.");
      }
      final String guid = serverGuidToMoRefMap.keySet().iterator().next();

      // Specs for the same server are collected together in their input order.
      Collection<PropertyCollector.FilterSpec> specsForServer =
          serverGuidToFilterSpecsMap.get(guid);
      if (specsForServer == null) {
        specsForServer = new ArrayList<PropertyCollector.FilterSpec>(Arrays.asList(spec));
        serverGuidToFilterSpecsMap.put(guid, specsForServer);
      } else {
        specsForServer.add(spec);
      }
    }
    return serverGuidToFilterSpecsMap;
  }

  /**
   * Gets the list of MoRef items included in the objectSet of the FilterSpec that are not marked as
   * skipped.
   *
   * @param spec instance filter spec
   * @return list of MoRef items included
   */
  private static Collection<ManagedObjectReference> getMoRefsFromSpec(
      PropertyCollector.FilterSpec spec) {
    final Set<ManagedObjectReference> moRefs = new HashSet<ManagedObjectReference>();
    for (final PropertyCollector.ObjectSpec objSpec : spec.objectSet) {
      // A null skip flag counts as not skipped.
      if (objSpec.skip == null || !objSpec.skip) {
        moRefs.add(objSpec.obj);
      }
    }
    return moRefs;
  }

  /**
   * Gets the list of MoRef items included in the objectSet of the FilterSpec items included in the
   * specs array and not marked as skipped.
   *
   * @param specs array to analyze
   * @return list of MoRef items included
   */
  private static Collection<ManagedObjectReference> getMoRefsFromSpec(
      PropertyCollector.FilterSpec... specs) {
    final Set<ManagedObjectReference> moRefs = new HashSet<ManagedObjectReference>();
    for (final PropertyCollector.FilterSpec spec : specs) {
      moRefs.addAll(getMoRefsFromSpec(spec));
    }
    return moRefs;
  }

  /**
   * Process all the retrieved ObjectContent objects from the Vi server.
   *
   * @param objects list of ObjectContent objects to be processed
   * @param result instance of PcResultImpl to fill with the retrieved data
   */
  private static Set<ManagedObjectReference> processResults(final List<PropertyCollector.ObjectContent> objects,
      final PcResultImpl result) {
    final Set<ManagedObjectReference> moRefsInResult = new HashSet<ManagedObjectReference>();

    for (final PropertyCollector.ObjectContent content : objects) {
      moRefsInResult.add(content.obj);

      // When the objectSet contains multiple PropertySpec instances
      // it is possible to have a missing set for each of them.
      if (content.missingSet != null) {
        for (final PropertyCollector.MissingProperty missingProp : content.missingSet) {
          LOGGER.warn("Adding missing property for [{}]. Property '{}'. Reason: {}.", content.obj,
              missingProp.path, missingProp.fault);
          // A property error makes getProperty throw for that property, even if a value for it was
          // also recorded.
          result.addPropertyError(content.obj, missingProp.path, missingProp.fault);
        }
      }

      cycleDynamicProperties(result, content);
    }
    return moRefsInResult;
  }

  /**
   * Process all the retrieved ObjectContent objects from the Vi server for filter spec purposes.
   *
   * @param objects list of ObjectContent objects to be processed
   * @param result instance of PcResultImpl to fill with the retrieved data
   */
  private static Set<ManagedObjectReference> processFilterResults(
      final List<PropertyCollector.ObjectContent> objects, final PcResultImpl result) {
    final Set<ManagedObjectReference> moRefsInResult = new HashSet<ManagedObjectReference>();

    for (final PropertyCollector.ObjectContent content : objects) {
      moRefsInResult.add(content.obj);
      // Objects reached from the filter must join the request set before any error or value is
      // added, because the add methods require membership.
      if (!result.getMoRefs().contains(content.obj)) {
        result.addMoRef(content.obj);
      }

      // When the objectSet contains multiple PropertySpec instances
      // it is possible to have a missing set for each of them.
      if (content.missingSet != null) {
        for (final PropertyCollector.MissingProperty missingProp : content.missingSet) {
          LOGGER.warn("Adding missing property for [{}]. Property '{}'. Reason: {}.", content.obj,
              missingProp.path, missingProp.fault);
          result.addPropertyError(content.obj, missingProp.path, missingProp.fault);
        }
      }

      cycleDynamicProperties(result, content);
    }
    return moRefsInResult;
  }

  private static void cycleDynamicProperties(final PcResultImpl result,
      PropertyCollector.ObjectContent content) {
    // When the same property name comes back more than once for an object, the last value wins.
    if (content.propSet != null) {
      for (final DynamicProperty prop : content.propSet) {
        Object value = prop.getVal();

        // Due to name conversion vim can return a managed entity name
        // with escaped special characters that have to be unescaped.
        if (NAME.equals(prop.getName())) {
          // The value of a "name" property is cast to String before unescaping.
          value = MixedUtil.unescapeVimEntityNameSpecialChars((String) value);
        }

        result.addPropertyValue(content.obj, prop.getName(), value);
      }
    }
  }

  /**
   * Iterate through all result moRefs and check if some of them are missing
   * in the returned results. This can happen when partial results are returned.
   * Those missing moRefs will be added as MONF errors (Managed object not found
   * for the requested MoRef)
   *
   * @param moRefsInResult set of moRefs found in the result
   * @param result PcResultImpl object that contains the moRefs to be filling
   * with the corresponding errors and properties.
   */
  private static void addMonfErrors(Set<ManagedObjectReference> moRefsInResult,
      PcResultImpl result) {
    for (final ManagedObjectReference mor : result.getMoRefs()) {
      if (!moRefsInResult.contains(mor)) {
        // the current MoRef is not part of the returned content.
        // This is possible partial results.
        LOGGER.warn("Adding MONF for [{}].", mor);
        // The loop reads the live MoRef set; addMoRefError only touches the error map, so
        // iterating here is not disturbed.
        result.addMoRefError(mor, new ManagedObjectNotFound(mor));
      }
    }
  }

/**
 * This class holds results keyed by requested MoRef. A MoRef must be in _moRefs before any error
 * or value can be recorded for it.
 */
private static class PcResultImpl implements PcResult {
    final Map<String, Exception> _guidToError =
        new HashMap<String, Exception>();

    final Set<ManagedObjectReference> _moRefs =
        new HashSet<ManagedObjectReference>();

    final Map<ManagedObjectReference, Map<String, Object>> _moRefToProps =
        new HashMap<ManagedObjectReference, Map<String, Object>>();

    final Map<ManagedObjectReference, Map<String, Exception>> _moRefToMissingProps =
        new HashMap<ManagedObjectReference, Map<String, Exception>>();

    final Map<ManagedObjectReference, Exception> _moRefToError =
        new HashMap<ManagedObjectReference, Exception>();

    public PcResultImpl(Collection<ManagedObjectReference> moRefs) {
      Validate.notNull(moRefs, "moRefs");

      if (!moRefs.isEmpty()) {
        _moRefs.addAll(moRefs);
      }
    }

    public void addMoRef(ManagedObjectReference moRef) {
      Validate.notNull(moRef, "moRef");

      _moRefs.add(moRef);
    }

    public void addGeneralError(String guid, Exception ex) {
      Validate.notEmpty(guid, "guid");
      Validate.notNull(ex, "ex");

      _guidToError.put(guid, ex);
    }

    public void addMoRefError(ManagedObjectReference moRef, Exception ex) {
      Validate.notNull(moRef, "moRef");
      Validate.notNull(ex, "ex");
      Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");

      _moRefToError.put(moRef, ex);
    }

    public void addPropertyError(ManagedObjectReference moRef, String propName, Exception ex) {
      Validate.notNull(moRef, "moRef");
      Validate.notEmpty(propName, "propName");
      Validate.notNull(ex, "ex");
      Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");

      Map<String, Exception> propErrorMap = _moRefToMissingProps.get(moRef);

      if (propErrorMap == null) {
        propErrorMap = new HashMap<String, Exception>();
        _moRefToMissingProps.put(moRef, propErrorMap);
      }

      propErrorMap.put(propName, ex);
    }

    public void addPropertyValue(ManagedObjectReference moRef, String propName, Object value) {
      Validate.notNull(moRef, "moRef");
      Validate.notEmpty(propName, "propName");
      Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");

      Map<String, Object> propValueMap = _moRefToProps.get(moRef);

      if (propValueMap == null) {
        propValueMap = new HashMap<String, Object>();
        _moRefToProps.put(moRef, propValueMap);
      }

      propValueMap.put(propName, value);
    }

    /**
     * Gets the MoRef used during the retrieve operation.
     * @return list of moRef items
     */
    @Override
    public Collection<ManagedObjectReference> getMoRefs() {
      // The internal set is returned itself, not a copy.
      return _moRefs;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(ManagedObjectReference moRef, String propName) {
      Validate.notNull(moRef, "moRef");
      Validate.notEmpty(propName, "propName");
      Validate.isTrue(_moRefs.contains(moRef), moRef + " is not part of the request.");

      // check if error is available
      final Exception moRefError = getMoRefError(moRef);
      if (moRefError != null) {
        throw new PcResult.PcResultException(moRef, moRefError);
      }

      final Map<String, Exception> missingPropMap = _moRefToMissingProps.get(moRef);
      if (missingPropMap != null) {
        final Exception missingPropError = missingPropMap.get(propName);
        if (missingPropError != null) {
          throw new PcResult.PcResultException(moRef, propName, missingPropError);
        }
      }

      // no values may have been returned for this object
      final Map<String, Object> propValueMap = _moRefToProps.get(moRef);
      return propValueMap != null ? (T) propValueMap.get(propName) : null;
    }

    @Override
    public Exception getErrorForGuid(String guid) {
      return _guidToError.get(guid);
    }

    private Exception getMoRefError(ManagedObjectReference moRef) {
      // guid error has higher priority
      final Exception ex = _guidToError.get(moRef.getServerGuid());
      return (ex != null) ? ex : _moRefToError.get(moRef);
    }
}
}

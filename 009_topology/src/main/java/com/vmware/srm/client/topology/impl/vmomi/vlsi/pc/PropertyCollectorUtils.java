package com.vmware.srm.client.topology.impl.vmomi.vlsi.pc;

import com.vmware.dr.ui.tools.utilities.HashUtils;
import com.vmware.srm.client.topology.impl.vmomi.ClientUtils;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vmodl.DynamicProperty;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.Validate;

/**
 * Contains helper methods for
 * {@link PropertyCollectorProxy}
 */
class PropertyCollectorUtils {
    /**
     * Used both as the requested property and as the path and name matched when stripping it from
     * the results.
     */
    private static final String SERVER_CLOCK = "serverClock";

    /**
     * Creates a filter spec which retrieves {@code serverClock} property from SI.
     */
    private static PropertyCollector.FilterSpec createServerClockSpec(ManagedObjectReference siRef) {
        // skip=false so the ServiceInstance itself is reported; with no select set, nothing else
        // is traversed.
        PropertyCollector.ObjectSpec os = new PropertyCollector.ObjectSpec(siRef, false, null);
        // all=false: only serverClock is requested.
        PropertyCollector.PropertySpec ps = new PropertyCollector.PropertySpec(
            ClientUtils.getTypeName(siRef.getType()), false, new String[] { SERVER_CLOCK });
        return new PropertyCollector.FilterSpec(new PropertyCollector.PropertySpec[] { ps },
            new PropertyCollector.ObjectSpec[] { os }, false);
    }

    /**
     * Returns {@code true} if at least one specification includes ServiceInstance props,
     * {@code false} if none does or if the ServiceInstance object is skipped.
     */
    static boolean areSrvInstancePropsRequested(PropertyCollector.FilterSpec[] filterSpecs,
        ManagedObjectReference siRef) {
        if (ArrayUtils.isEmpty(filterSpecs)) {
            return false; // no properties requested, so none of them is srv instance
        }

        TypeName type = ClientUtils.getTypeName(siRef.getType());
        Validate.notNull(type, "type");

        for (PropertyCollector.FilterSpec fs : filterSpecs) {
            if (ArrayUtils.isEmpty(fs.getObjectSet())) {
                continue;
            }

            for (PropertyCollector.ObjectSpec os : fs.getObjectSet()) {
                ManagedObjectReference osRef = os.getObj();
                // Specs are scanned in order and the first match decides. A skipped
                // ServiceInstance object returns false even if a later spec requests its
                // properties. A spec earlier in the array with a matching property type returns
                // true first.
                if (equalsSiRef(siRef, osRef)
                    && (os.getSkip() != null && os.getSkip())) {
                    return false;
                }
            }

            if (ArrayUtils.isEmpty(fs.getPropSet())) {
                continue;
            }

            for (PropertyCollector.PropertySpec ps : fs.getPropSet()) {
                // Matches by type only; the spec's objects need not include the ServiceInstance.
                if (type.equals(ps.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Appends a {@code serverClock} filter spec for the ServiceInstance.
     */
    static PropertyCollector.FilterSpec[] addServiceInstanceSpec(PropertyCollector.FilterSpec[] filterSpecs,
        ManagedObjectReference siRef) {
        // The caller's array is left untouched. For example, 2 specs give a new array of 3, with
        // serverClock at index 2.
        Validate.notEmpty(filterSpecs, "filterSpecs");

        filterSpecs = Arrays.copyOf(filterSpecs, filterSpecs.length + 1);
        filterSpecs[filterSpecs.length - 1] = createServerClockSpec(siRef);

        return filterSpecs;
    }

    /**
     * Checks whether the missing set of the given object content contains a
     * {@link NotAuthenticated} fault and, if so, throws it.
     */
    private static void checkForNotAuthFault(PropertyCollector.ObjectContent oc) {
        Validate.notNull(oc, "ObjectContent");

        PropertyCollector.MissingProperty[] missingProps = oc.getMissingSet();
        if (ArrayUtils.isEmpty(missingProps)) {
            return;
        }

        for (PropertyCollector.MissingProperty mp : missingProps) {
            // Only the first NotAuthenticated is thrown; other faults in the missing set are
            // ignored.
            if (mp.getFault() instanceof NotAuthenticated) {
                throw (NotAuthenticated) mp.getFault();
            }
        }
    }

    /**
     * Returns a new array without the element at index; for example, [a, b, c] with index 1 gives
     * [a, c]. src is not modified.
     */
    private static <T> T[] remove(T[] src, int index) {
        Validate.notNull(src, "source");

        if (index < 0 || index >= src.length) {
            throw new IndexOutOfBoundsException();
        }

        T[] newSrc = Arrays.copyOf(src, src.length - 1);

        // speedup for last element
        if (index == src.length - 1) {
            return newSrc;
        }

        System.arraycopy(src, 0, newSrc, 0, index);
        System.arraycopy(src, index + 1, newSrc, index, src.length - index - 1);
        return newSrc;
    }

    /**
     * Checks for authentication error and removes the {@code serverClock} property
     * from the ServiceInstance content.
     *
     * @param contents
     *            - the content that should be checked for auth error
     * @param siRef
     *            - srmserv si ref
     * @param removeChunkIfEmpty
     *            - true if the entire chunk should be removed if it's empty
     *            after fixes are applied.
     * @return a new array with the fixed entries.
     */
    static PropertyCollector.ObjectContent[] checkForAuthErrorAndFixResults(
        PropertyCollector.ObjectContent[] contents, ManagedObjectReference siRef,
        boolean removeChunkIfEmpty) throws NotAuthenticated {

        Validate.notEmpty(contents, "objectContents");

        // Copied into a LinkedList because the list from Arrays.asList is fixed-size, and
        // iter.remove() would fail on it.
        List<PropertyCollector.ObjectContent> list = new LinkedList<>(Arrays.asList(contents));
        Iterator<PropertyCollector.ObjectContent> iter = list.iterator();

        while (iter.hasNext()) {
            PropertyCollector.ObjectContent oc = iter.next();

            // Runs for every content up to and including the ServiceInstance entry. Contents after
            // it are not checked, because the loop stops there.
            checkForNotAuthFault(oc);

            if (!equalsSiRef(oc.getObj(), siRef)) {
                continue;
            }

            if (ArrayUtils.isNotEmpty(oc.getMissingSet())) {
                int i;
                for (i = 0; i < oc.getMissingSet().length; i++) {
                    PropertyCollector.MissingProperty mp = oc.getMissingSet()[i];
                    // Only the first serverClock entry is removed.
                    if (mp.getPath().equals(SERVER_CLOCK)) {
                        break;
                    }
                }

                if (i < oc.getMissingSet().length) {
                    PropertyCollector.MissingProperty[] fixed = remove(oc.getMissingSet(), i);
                    // The ObjectContent is modified in place, so the caller's original array sees
                    // the stripped sets too.
                    oc.setMissingSet(fixed);
                }
            }

            if (ArrayUtils.isNotEmpty(oc.getPropSet())) {
                int i;
                for (i = 0; i < oc.getPropSet().length; i++) {
                    DynamicProperty dp = oc.getPropSet()[i];
                    if (dp.getName().equals(SERVER_CLOCK)) {
                        break;
                    }
                }

                if (i < oc.getPropSet().length) {
                    DynamicProperty[] fixed = remove(oc.getPropSet(), i);
                    oc.setPropSet(fixed);
                }
            }

            PropertyCollector.MissingProperty[] missing = oc.getMissingSet();
            DynamicProperty[] props = oc.getPropSet();
            int missingCount = ArrayUtils.isEmpty(missing) ? 0 : missing.length;
            int propsCount = ArrayUtils.isEmpty(props) ? 0 : props.length;

            // An emptied ServiceInstance entry is kept when the caller requested ServiceInstance
            // properties itself.
            if (propsCount + missingCount == 0 && removeChunkIfEmpty) {
                iter.remove();
            }

            break; // we've just found and fixed the thing, so exit loop.
        }

        return list.toArray(new PropertyCollector.ObjectContent[list.size()]);
    }

    private static boolean equalsSiRef(ManagedObjectReference first,
        ManagedObjectReference second) {
        if (first == null) {
            return second == null;
        }
        if (first == second) {
            return true;
        }
        if (null == second) {
            return false;
        }
        return HashUtils.areEqual(first.getType(), second.getType())
            && HashUtils.areEqual(first.getValue(), second.getValue());
    }

}

/*
 * Converts nullable strings and exceptions into display text, substituting NONE for null or empty
 * input. The list form of combineFaults joins each fault's message with SEPARATOR, and the array
 * form delegates to it.
 */
package com.vmware.srm.vrops.util;

import static com.vmware.srm.vrops.util.Constants.NONE;
import static com.vmware.srm.vrops.util.Constants.SEPARATOR;

import com.vmware.srm.vcops.connections.utils.ArrayUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

public class ValueUtil {

    public static String toValue(String value) {
        return value != null ? value : NONE;
    }

    public static String getErrorMessage(Exception e) {
        if (e == null) {
            return NONE;
        }
        // The localized message is preferred; getMessage is used only when the localized message
        // is null.
        String localizedMessage = e.getLocalizedMessage();
        if (localizedMessage != null) {
            return localizedMessage;
        }
        return e.getMessage();
    }

    public static String combineFaults(List<Exception> faults) {
        if (CollectionUtils.isEmpty(faults)) {
            return NONE;
        }
        // A null element becomes NONE through getErrorMessage, so two faults with messages a and b
        // give a, SEPARATOR, b.
        return faults.stream().map(ValueUtil::getErrorMessage).collect(Collectors.joining(SEPARATOR));
    }

    public static String combineFaults(Exception[] faults) {
        // An empty array maps to an empty list, so the result is NONE rather than an empty join.
        return combineFaults(ArrayUtils.isEmpty(faults) ? Collections.emptyList() : Arrays.asList(faults));
    }
}

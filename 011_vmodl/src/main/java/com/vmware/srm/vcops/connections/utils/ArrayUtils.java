/*
 * Treats a null array the same as one with no elements.
 */
package com.vmware.srm.vcops.connections.utils;

public class ArrayUtils {

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }
}

/*
 * Localizes keys from the topology-service bundle, loaded through this class's class loader, and
 * reports the current locale as a language tag. Both methods delegate to L10NHelper.
 */
package com.vmware.srm.client.topology.impl.utils;

import com.vmware.dr.ui.tools.utilities.L10NHelper;

/**
 * Thin wrapper over {@link L10NHelper}.
 */
public class L10N {
    private static final String BUNDLE         = "topology-service";
    private static final ClassLoader LOADER = L10N.class.getClassLoader();

    public static String getLocaleId() {
        return L10NHelper.getLocale().toLanguageTag();
    }

    public static String localize(String key, Object... params) {
        return L10NHelper.localize(BUNDLE, LOADER, key, params);
    }
}

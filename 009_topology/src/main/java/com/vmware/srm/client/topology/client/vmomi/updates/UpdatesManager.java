/*
 * Declares one factory that turns a property collector filter spec and a partial-updates flag into
 * a reactive stream of update results.
 */
package com.vmware.srm.client.topology.client.vmomi.updates;

import com.vmware.dr.ui.tools.reactive.Stream;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

/**
 * Creates reactive streams of property collector updates.
 */
public interface UpdatesManager {

   Stream<PcUpdateResult> createUpdatesStream(
      PropertyCollector.FilterSpec spec, boolean isPartialUpdates);
}

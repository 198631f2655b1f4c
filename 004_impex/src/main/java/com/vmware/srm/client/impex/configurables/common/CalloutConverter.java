/*
 * Converts between a list of import/export callouts and an array of recovery Callout objects. Each
 * element goes to RecoveryCommandConverter or RecoveryPromptConverter according to its runtime
 * type. Both directions map null or empty input to an empty result and keep the order of the
 * elements that pass.
 */
package com.vmware.srm.client.impex.configurables.common;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.recovery.Callout;
import com.vmware.vim.binding.dr.recovery.Command;
import com.vmware.vim.binding.dr.recovery.Prompt;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;

/**
 * Class for converting recovery callouts to/from ImportExport callouts.
 */

public class CalloutConverter implements ConfigurableConverter {

    public static Callout[] toVmodl(List<IeRecoveryCallout> ieCallouts) {
        // CollectionUtils.isEmpty treats null like an empty list, so either yields a zero-length
        // array rather than null.
        if (CollectionUtils.isEmpty(ieCallouts)) {
            return new Callout[0];
        }
        return ieCallouts.stream()
                .filter(Objects::nonNull)
                .map(ieCallout -> {
                    // Anything that is not a command is cast to IeRecoveryPrompt, so the list must
                    // hold only these two kinds; a bare IeRecoveryCallout fails with
                    // ClassCastException.
                    if (ieCallout instanceof IeRecoveryCommand) {
                        return RecoveryCommandConverter.toVmodl((IeRecoveryCommand) ieCallout);
                    }
                    return RecoveryPromptConverter.toVmodl((IeRecoveryPrompt) ieCallout);
                })
                .toArray(Callout[]::new);
    }

    public static List<IeRecoveryCallout> fromVmodl(Callout[] callouts) {
        if (ArrayUtils.isEmpty(callouts)) {
            return Collections.emptyList();
        }
        return Arrays.stream(callouts)
                .filter(callout -> (callout instanceof Command) || (callout instanceof Prompt))
                .map(callout -> {
                    if (callout instanceof Command) {
                        return RecoveryCommandConverter.fromVmodl((Command) callout);
                    }
                    return RecoveryPromptConverter.fromVmodl((Prompt) callout);
                })
                .collect(Collectors.toList());
    }
}

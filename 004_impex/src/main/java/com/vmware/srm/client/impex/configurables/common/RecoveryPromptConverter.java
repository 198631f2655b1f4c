/*
 * Copies a recovery Prompt's description and prompt text into an IeRecoveryPrompt and back.
 */
package com.vmware.srm.client.impex.configurables.common;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.recovery.Prompt;

import java.util.Objects;

import org.apache.commons.lang.Validate;

public class RecoveryPromptConverter implements ConfigurableConverter {

    /**
     * A null prompt maps to null.
     */
    public static IeRecoveryPrompt fromVmodl(Prompt prompt) {
        if (Objects.isNull(prompt)) {
            return null;
        }
        return new IeRecoveryPrompt(prompt.description, prompt.promptText);
    }

    public static Prompt toVmodl(IeRecoveryPrompt iePrompt) {
        Validate.notNull(iePrompt, "iePrompt");
        // A null iePrompt is rejected above with IllegalArgumentException; the middle argument is
        // a fixed literal, not read from iePrompt.
        return new Prompt(iePrompt.getDescription(), "", iePrompt.getPromptText());
    }
}

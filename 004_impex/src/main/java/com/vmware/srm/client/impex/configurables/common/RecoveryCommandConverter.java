/*
 * Copies a recovery Command field by field into an IeRecoveryCommand and back.
 */
package com.vmware.srm.client.impex.configurables.common;

import com.vmware.srm.client.impex.configurables.ConfigurableConverter;
import com.vmware.vim.binding.dr.recovery.Command;

import java.util.Objects;

import org.apache.commons.lang.Validate;

public class RecoveryCommandConverter implements ConfigurableConverter {

    /**
     * A null command maps to null instead of throwing.
     */
    public static IeRecoveryCommand fromVmodl(Command command) {
        if (Objects.isNull(command)) {
            return null;
        }
        return new IeRecoveryCommand(command.command, command.description, command.runInRecoveredVm, command.timeout);
    }

    public static Command toVmodl(IeRecoveryCommand ieCommand) {
        Validate.notNull(ieCommand, "ieCommand");
        // Validate.notNull above throws IllegalArgumentException for null input; the second
        // Command argument is a fixed literal, not read from ieCommand.
        return new Command(ieCommand.getDescription(), "", ieCommand.getCommand(), ieCommand.getTimeout(),
                ieCommand.isRunInRecoveredVm());
    }
}

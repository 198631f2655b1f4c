/*
 * Writes the given properties to the configuration file named in the run context, replacing any
 * existing content, and logs the outcome. The header comment of the file starts with a fixed
 * title. It then holds one empty `name=` line for each non-default property from `Config` that the
 * given properties do not set, so those names appear in the file as commented placeholders.
 */
package com.vmware.srm.client.h5config.commands.impl;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.h5config.commands.Command;
import com.vmware.srm.client.h5config.utils.RunContext;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WritePropertiesCommand implements Command<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(WritePropertiesCommand.class);

    private static final String HEADER = "Site Recovery UI Configuration";

    /**
     * The properties are held by reference, so changes made to them before `execute` runs show up
     * in the written file.
     */
    private final Properties _props;

    public WritePropertiesCommand(Properties props) {
        _props = props;
    }

    @Override
    public Promise<Void> execute(RunContext rc) {
        return Promises.from(() -> writeFile(rc.configFile))
                .onSuccess(
                        unused -> LOGGER.info("Created/updated configuration file '{}'.",
                                rc.configFile))
                .onError(
                        exc -> LOGGER.warn("Failed to create/update configuration file '{}': ",
                                rc.configFile, exc));
    }

    private Void writeFile(String path) throws IOException {
        String comments = toComments(getNonDefaultsWithoutValue());

        // With `CREATE` and `TRUNCATE_EXISTING`, a missing file is created and an existing one
        // loses all its old content.
        try (OutputStream os = Files.newOutputStream(Paths.get(path),
                StandardOpenOption.WRITE,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            // `Properties.store` prefixes each comment line with `#` and then writes a timestamp
            // comment before the entries.
            _props.store(os, comments);
        }
        return null;
    }

    /**
     * This is a set difference: if the non-default names are {a, b} and the properties set b, the
     * result is {a}. The iteration order of the `HashSet` is not fixed, so the placeholder order
     * in the file can vary.
     */
    Set<String> getNonDefaultsWithoutValue() {
        Set<String> result = new HashSet<>(Config.getNonDefaultProperties());
        result.removeAll(_props.stringPropertyNames());
        return result;
    }

    // Header followed by one empty "name=" line per property that has no value set.
    private String toComments(Set<String> propNames) {
        // With names {a}, the text is the header, then a line break, then `a=`; an empty set
        // yields the header alone. The combiner is used only for parallel streams.
        return propNames.stream()
                .collect(
                        () -> new StringBuilder(HEADER),
                        (sb, name) -> sb.append("\n").append(name).append("="),
                        (sb1, sb2) -> sb1.append(sb2)
                ).toString();
    }

}

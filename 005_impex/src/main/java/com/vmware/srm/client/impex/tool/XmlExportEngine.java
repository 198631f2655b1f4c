/*
 * Exports inside a context bound to the given servers. SrmConfigWorkflow collects the
 * configurables, and write then marshals them with JAXB into a new file named after the current
 * time, returning the file's absolute path. Progress and failure lines go to the user through the
 * shared IOHelper.
 */
package com.vmware.srm.client.impex.tool;

import static com.vmware.srm.client.impex.IoConstants.FILE_WRITE_ENDED;
import static com.vmware.srm.client.impex.IoConstants.FILE_WRITE_ERROR;
import static com.vmware.srm.client.impex.IoConstants.FILE_WRITE_STARTED;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.tool.io.IOHelper;
import com.vmware.srm.client.impex.workflow.UserInteractor;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.Marshaller;

/**
 * Exports the configuration of an SRM pair to an XML file in the export directory (the current
 * directory when none is given), named after the time of the export.
 */
public class XmlExportEngine {

    public Promise<Path> export(SrmServersDataWrapper serversWrapper, Boolean formatted, String exportPath) {
        try {
            // The workflow is started inside executeWith, so it runs with the export context for
            // these servers, and writing happens only after the configurables promise resolves.
            return ImpexExportSrmContext.executeWith(() -> new SrmConfigWorkflow().exportConfigurables()
                    .thenApply(configurables -> write(configurables, formatted, exportPath)), serversWrapper);
        } catch (Exception e) {
            // Exceptions thrown while setting up the context become a rejected promise, so callers
            // see every failure through the promise alone.
            return Promises.reject(e);
        }
    }

    private Path write(ConfigurablesWrapper configurables, Boolean formatted, String exportPath) {
        IOHelper ioHelper = UserInteractor.getIoHelper();
        // A null export path becomes the empty string, which resolves against the working
        // directory; the name carries the time down to milliseconds in the pattern
        // yyyyMMdd-HHmmss-SSS.
        Path file = Paths.get(exportPath == null ? "" : exportPath, String.format("srm-config-%s.xml",
                new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date()))).toAbsolutePath();
        ioHelper.writeln(FILE_WRITE_STARTED);
        try (OutputStream os = Files.newOutputStream(file)) {
            Marshaller marshaller = JaxbContextLoader.getJaxbContext().createMarshaller();
            // The Boolean is passed straight to JAXB's formatted-output property, so true gives
            // indented XML.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
            marshaller.marshal(configurables, os);
        } catch (Exception e) {
            String message = String.format(FILE_WRITE_ERROR, file, e.getMessage());
            ioHelper.writeln(message);
            // Throwing here makes the thenApply stage fail, so the export promise rejects after
            // the error line has been printed; a file already created by newOutputStream is left
            // in place.
            throw new RuntimeException(message, e);
        }
        ioHelper.writeln(FILE_WRITE_ENDED + " " + file);
        return file;
    }
}

/*
 * Exports configuration to a file in two phases: a subclass's generate() produces the data
 * asynchronously, then the private write(T) gets a unique file name from ImpexFileManager, opens
 * an output stream for it and hands data and stream to the subclass's write(T, OutputStream).
 * export runs this chain inside ImpexExportSrmContext with the given server data. On success it
 * turns the written file name into an ImpexFileData with the configured deletion delay. On failure
 * it rejects with a RuntimeException carrying the localized export error.
 */
package com.vmware.srm.client.sites.impex.exporter;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.dr.ui.tools.reactive.impl.Promises;
import com.vmware.srm.client.impex.tool.ImpexExportSrmContext;
import com.vmware.srm.client.impex.tool.ImpexStorageData;
import com.vmware.srm.client.impex.tool.SrmServersDataWrapper;
import com.vmware.srm.client.sites.SiteL10N;
import com.vmware.srm.client.sites.impex.ImpexFileManager;
import com.vmware.srm.client.sites.impex.exporter.data.ImpexFileData;
import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S2439")
public abstract class DrExportEngine<T extends ImpexStorageData> {

   private static final Logger LOGGER = LoggerFactory.getLogger(DrExportEngine.class);

   protected abstract Promise<T> generate();


   protected abstract void write(T data, OutputStream os) throws IOException;

   public Promise<ImpexFileData> export(SrmServersDataWrapper srmServersDataWrapper){
      @SuppressWarnings("squid:S2221")
      final Callable<Promise<String>> doExportOp = () -> generate().thenApply(this::write);

      try{
         return ImpexExportSrmContext
                     .executeWith(doExportOp, srmServersDataWrapper)
                     .materialize()
                     .thenApply(promiseResult -> {
                        if (promiseResult.isSuccessful()) {
                           return new ImpexFileData(promiseResult.getResult(), Config.get().getImpexExportDeletionDelay());
                        } else {
                           throw new RuntimeException(SiteL10N.localize("impex.export.error"),promiseResult.getError());
                        }
                     });
      } catch (Exception e) {
         return Promises.reject(new RuntimeException(SiteL10N.localize("impex.export.error"), e));
      }
   }

   private String write(T export) {
      String fileName = ImpexFileManager.getUniqueFileName();
      LOGGER.debug("Writing to file '{}' started.", fileName);
      // try-with-resources closes the stream even when the subclass write throws; an IOException
      // is rethrown unchecked, so it becomes the failed result that export reports.
      try (OutputStream outputStream = ImpexFileManager.get().getOutputStream(fileName)) {
         write(export,outputStream);
         LOGGER.debug("Writing to file '{}' ended.", fileName);
         return fileName;
      } catch (IOException e) {
         throw new RuntimeException(SiteL10N.localize("impex.export.error"),e);
      }
   }
}

/*
 * Produces a text export with one row per line: generate() asks GnrWorkflow for the configurables,
 * and write builds a GnrInventory from them, turns it into rows with GnrVmRows and writes each row
 * followed by CRLF.
 */
package com.vmware.srm.client.sites.impex.exporter;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.sites.impex.exporter.gnr.GnrConfigurablesWrapper;
import com.vmware.srm.client.sites.impex.exporter.gnr.GnrInventory;
import com.vmware.srm.client.sites.impex.exporter.gnr.GnrVmRows;
import com.vmware.srm.client.sites.impex.exporter.gnr.GnrWorkflow;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

public class DrGnrExportEngine extends DrExportEngine<GnrConfigurablesWrapper> {
   /**
    * Written after every row, including the last one, whatever the platform line separator is.
    */
   private static final String CRLF = "\r\n";
   @Override
   protected Promise<GnrConfigurablesWrapper> generate() {
      return new GnrWorkflow().exportConfigurables();
   }

   @Override
   protected void write(GnrConfigurablesWrapper configurablesWrapper, OutputStream os) throws IOException {
      // Closing the writer flushes the buffered text and also closes os; OutputStreamWriter
      // without a charset uses the platform default encoding.
      try (Writer writer = new BufferedWriter(new OutputStreamWriter(os))) {
         GnrVmRows gnrVmRows = new GnrVmRows(new GnrInventory(configurablesWrapper));
         List<String> rows = gnrVmRows.generateRows();
         // write one row per line
         for (String row : rows) {
            writer.write(row);
            writer.write(CRLF);
         }
      }
   }
}

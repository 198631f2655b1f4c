/*
 * Produces the XML export: generate() fetches the configurables from SrmConfigWorkflow, and write
 * marshals them with JAXB directly to the output stream.
 */
package com.vmware.srm.client.sites.impex.exporter;

import com.vmware.dr.ui.tools.reactive.Promise;
import com.vmware.srm.client.impex.tool.ConfigurablesWrapper;
import com.vmware.srm.client.impex.tool.JaxbContextLoader;
import com.vmware.srm.client.impex.tool.SrmConfigWorkflow;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

class DrXmlExportEngine extends DrExportEngine<ConfigurablesWrapper> {

   /**
    * When true, the marshaller indents the XML; ImpexExportDataHandler passes false and gets
    * compact output.
    */
   private final boolean formatted;

   public DrXmlExportEngine(boolean formatted) {
      this.formatted = formatted;
   }

   @Override
   protected Promise<ConfigurablesWrapper> generate() {
      return new SrmConfigWorkflow().exportConfigurables();
   }

   @Override
   protected void write(ConfigurablesWrapper configurablesWrapper, OutputStream os) throws IOException {

      try {
         Marshaller jaxbMarshaller = JaxbContextLoader.getJaxbContext().createMarshaller();
         jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, formatted);
         jaxbMarshaller.marshal(configurablesWrapper, os);
      } catch (JAXBException e) {
         // Wrapping JAXBException in IOException fits the abstract signature, and the base class
         // then reports it as the localized export error.
         throw new IOException(e);
      }
   }

}

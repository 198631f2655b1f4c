/*
 * Serves export downloads. doGet reads the file name from the FILE_GUID parameter, answers 400 if
 * it is empty or not a plain name, and otherwise starts an ImpexFileController bounded by the
 * configured request timeout.
 */
package com.vmware.srm.client.sites.impex.exporter;

import com.vmware.srm.client.topology.impl.init.Config;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ImpexFileServlet extends HttpServlet {

   private static final String FILE_GUID = "FILE_GUID";

   @Override
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
      String fileName = request.getParameter(FILE_GUID);
      if(StringUtils.isEmpty(fileName) || !isPlainFileName(fileName)) {
         response.sendError(HttpServletResponse.SC_BAD_REQUEST);
         return;
      }

      ImpexFileController controller = new ImpexFileController(request, response, fileName);
      controller.start(Config.get().getImpexExportRequestTimeout());
   }

   /**
    * Accepts only a single path entry: names with a forward or back slash, a NUL, or equal to "."
    * or ".." fail, so "../x" and "a\b" are rejected while "abc.xml" passes.
    */
   private static boolean isPlainFileName(String fileName) {
      return fileName.indexOf('/') < 0
            && fileName.indexOf('\\') < 0
            && fileName.indexOf('\0') < 0
            && !".".equals(fileName)
            && !"..".equals(fileName);
   }
}

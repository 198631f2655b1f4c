/*
 * Handles POST requests by giving each one to a new ImpexImportController, whose start call runs
 * the asynchronous upload pipeline.
 */
package com.vmware.srm.client.sites.impex.importer;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ImpexImportServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        new ImpexImportController(request, response).start();
    }
}

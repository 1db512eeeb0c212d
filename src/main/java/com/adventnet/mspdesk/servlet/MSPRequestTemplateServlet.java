/*
 * Serves a service catalog as JSON for GET requests whose action parameter is
 * get_catalog_for_account; any other action, and every POST, produces no body. doGet picks the
 * action and writes the result. getCatalogForAccount builds it by optionally adding a requester's
 * account ID to the current thread-scope map, then loading the templates for the requested module
 * inside that scope.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.servicedesk.utils.ServiceCatalogUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPRequestTemplateServlet extends HttpServlet{

	private static Logger logger = Logger.getLogger(MSPRequestTemplateServlet.class.getName());
	
	public MSPRequestTemplateServlet() {
        super();
    }
	
	@Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "MSPRequestTemplateServlet doGet invoked");
		try {
			String action = request.getParameter("action");
			// Any other or missing action leaves the response empty, with no error.
			if ("get_catalog_for_account".equals(action)) {
				response.setContentType("text/x-json");
				response.setCharacterEncoding("UTF-8");
				JSONObject catalog = getCatalogForAccount(request);
				PrintWriter out = response.getWriter();
				catalog.write(out);
				out.close();
			}
		} catch (Exception e) {
			// Any failure while building or writing the catalog is logged and turned into a
			// ServletException, so the client gets a server error.
			logger.log(Level.SEVERE, "Error obtaining templates");
			e.printStackTrace();
			throw new ServletException();
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "MSPRequestTemplateServlet doPost invoked");

	}

	private JSONObject getCatalogForAccount(HttpServletRequest request) throws Exception {
		String module = request.getParameter("module");
		// This is the caller's current scope map; when the requester's account ID is added, it
		// goes into this same map before the map is passed to run.
		HashMap scopeMap = MSPThreadLocalScope.getCurrentMap();
		// A technician viewing a requester's catalog: scope to the requester's account if the technician may access it
		if(ServiceDeskUtil.getInstance().isTechnician() && request.getParameter("persistentAccountId") == null && request.getParameter("userid") != null ) {
			// Long.valueOf throws on a non-numeric userid, and doGet turns that into a
			// ServletException.
			Long userid = Long.valueOf(request.getParameter("userid"));
			Long accountid = AccountUtil.getInstance().getRequesterAccount(userid);
			// If the check fails, the map is left unchanged and the catalog is loaded in the
			// technician's own scope.
			if ( AccountUtil.getInstance().isUserAuthorizedForAccount(accountid.toString())) {
				scopeMap.put("1", accountid.toString());
			}
		}
		// Templates are fetched inside run so that ServiceCatalogUtil sees the adjusted scope;
		// module is null when the parameter is absent.
		return (JSONObject) MSPThreadLocalScope.run(scopeMap, () -> ServiceCatalogUtil.getInstance().getUserServiceTemplates(module));
	}
}

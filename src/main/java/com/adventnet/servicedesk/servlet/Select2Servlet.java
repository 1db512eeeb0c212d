/*
 * Answers select2 drop-down requests: doGet and doPost parse the JSON in the params parameter, and
 * process picks the data by its module key and prints it, wrapped in the JSONP callback when one
 * is given. Groups come from MSPDeskUtil and users from MSPUserAPIUtil, whose results also depend
 * on the thread's account scope. Every failure is logged and rethrown as a ServletException.
 */
package com.adventnet.servicedesk.servlet;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.DBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.manageengine.sdpod.v3api.utils.MSPUserAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class Select2Servlet extends HttpServlet {

	private static final Logger logger = Logger.getLogger(Select2Servlet.class.getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// A missing or malformed params value throws here and ends as a ServletException, like
			// any failure below.
			process(request, new JSONObject(request.getParameter("params")), response.getWriter(), ResourcesUtil.getInstance().getResourceBundle(request));
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error obtaining select2 data", e);
			throw new ServletException(e);
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

	protected void process(HttpServletRequest req, JSONObject params, PrintWriter out, SDResourceBundle bundle) throws Exception {
		// getString throws when params has no module key.
		String module = params.getString("module");
		String callback = req.getParameter("callback");
		if ("group".equals(module)) {
			// The two-argument constructJSONData already adds the parentheses, so callback cb
			// prints cb([...]); no account filter, exclusion or size limit applies.
			out.println(callback + Select2Util.getInstance().constructJSONData(MSPDeskUtil.getInstance().getQueueListForAccounts(null, Integer.MAX_VALUE, null, "", ""), false));
		} else if ("user".equals(module)) {
			String ids = req.getParameter("ids");
			String searchText = req.getParameter("searchText");
			// Escapes backslash and asterisk; DBUtil.search undoes this before matching, so a
			// typed a*b is matched as a*b.
			searchText = searchText == null || searchText.isEmpty() ? null : searchText.replace("\\", "\\\\").replace("*", "\\*");
			int page = Math.max(1, Integer.parseInt(Objects.toString(req.getParameter("page"), "1")));
			// Page size is held between 20 and 100: per_page 5 gives 20, 500 gives 100, none gives
			// 25; non-numeric values throw NumberFormatException.
			int perPage = Math.min(100, Math.max(20, Integer.parseInt(Objects.toString(req.getParameter("per_page"), "25"))));
			Long siteId = params.has("siteId") ? params.getLong("siteId") : null;
			// Pages are 1-based here and 0-based below, hence page - 1; restrictAccess is true, so
			// only accounts the user has UserAccess rows for are listed.
			JSONArray users = getUserJSON(ids == null ? null : ids.split(","), searchText, perPage, page - 1, siteId, null, true, null, null, false, req.getParameter("entity"), null, null, false, req);
			out.println(callback == null ? users.toString() : callback + "(" + users + ")");
		} else {
			throw new Exception("Unknown select2 module " + module);
		}
	}

	protected JSONArray getUserJSON(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId, Long deptId, boolean restrictAccess, String siteFilterBehaviour, List<String> searchOptions, boolean excludeTech, String entityName, String parentEntityName, Long parentEntityId, boolean addLoggedInTech, HttpServletRequest req) throws Exception {
		// accountIds is passed as null, so no account-list filter applies; limits come from
		// restrictAccess and the thread scope.
		return MSPUserAPIUtil.getInstance().getAllUserToSelect(ids, searchTerm, perPage, pagesToSkip, siteId, deptId, restrictAccess, siteFilterBehaviour, searchOptions, excludeTech, entityName, parentEntityName, parentEntityId, addLoggedInTech, null);
	}

	protected Map getSelectListForDefaultDropDown(JSONObject params, String page, String searchText) {
		Map selectList = new LinkedHashMap();
		JSONObject defaults = params.getJSONObject("defaultDropdownData");
		for (String id : defaults.keySet()) {
			String text = defaults.getString(id);
			// Defaults appear only on page "1" and only when their text contains the unescaped
			// search text, case ignored: with search g, "Any group" is kept.
			if ("1".equals(page) && text.toLowerCase().contains(DBUtil.search(searchText).toLowerCase())) {
				selectList.put(id, text);
			}
		}
		return selectList;
	}

	protected Map allSitesToSelect(String searchText, JSONObject params, Long limit) throws Exception {
		// Sites of all accounts that the user has UserAccess rows for, without account names; a
		// null limit throws on intValue.
		return AccountUtil.getInstance().getSiteAccountList(null, true, limit.intValue(), searchText, false);
	}
}

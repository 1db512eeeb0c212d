/*
 * Returns the service templates a user may pick as {"templates": [{id, name}]}, in name order.
 */
package com.manageengine.servicedesk.utils;

import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.utils.DBUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceCatalogUtil {

	private static final ServiceCatalogUtil INSTANCE = new ServiceCatalogUtil();

	public static ServiceCatalogUtil getInstance() {
		return INSTANCE;
	}

	public JSONObject getUserServiceTemplates(String module) throws Exception {
		Object accountId = MSPThreadLocalScope.getCurrentMap().get("1");
		// A null module allows all modules; templates without ACCOUNTID are always included, and
		// an account's own only when it is the scope's account "1". With no scope account,
		// ACCOUNTID = NULL is never true, so only shared templates remain.
		Map templates = DBUtil.query("SELECT TEMPLATEID, TEMPLATENAME FROM ServiceTemplate WHERE (?1 IS NULL OR MODULE = ?1) AND (ACCOUNTID IS NULL OR ACCOUNTID = ?2) ORDER BY TEMPLATENAME", module, accountId);
		JSONArray templateList = new JSONArray();
		for (Object id : templates.keySet()) {
			templateList.put(new JSONObject().put("id", id).put("name", templates.get(id)));
		}
		return new JSONObject().put("templates", templateList);
	}
}

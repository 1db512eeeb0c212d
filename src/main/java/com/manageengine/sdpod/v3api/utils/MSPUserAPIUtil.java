/*
 * Lists users for select2 pickers as a JSON array of {id, text}, sorted by first name and paged.
 */
package com.manageengine.sdpod.v3api.utils;

import com.adventnet.mspdesk.util.MSPThreadLocalScope;
import com.adventnet.servicedesk.utils.DBUtil;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MSPUserAPIUtil {

	private static final MSPUserAPIUtil INSTANCE = new MSPUserAPIUtil();

	public static MSPUserAPIUtil getInstance() {
		return INSTANCE;
	}

	public JSONArray getAllUserToSelect(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId, Long deptId, boolean restrictAccess, String siteFilterBehaviour, List<String> searchOptions, boolean excludeTech, String entityName, String parentEntityName, Long parentEntityId, boolean addLoggedInTech, Long[] accountIds) throws Exception {
		// When the thread scope holds account "1", only users of that account or of accounts
		// flagged IS_MSP are listed; when unset, ?8 is null and that condition passes.
		Object scopeAccountId = MSPThreadLocalScope.getCurrentMap().get("1");
		// ids are joined and reparsed so blank entries drop out; null ids list every user while an
		// empty array lists none. The offset skips whole pages, e.g. perPage 20 and pagesToSkip 1
		// start at the 21st user.
		Map users = DBUtil.query("SELECT USERID, FIRST_NAME FROM SDUser WHERE COALESCE(ARRAY_CONTAINS(?1, USERID), TRUE) AND POSITION(LOWER(?2) IN LOWER(FIRST_NAME)) > 0"
				+ " AND (?3 IS NULL OR SITEID = ?3) AND NOT (?4 AND IS_TECHNICIAN) AND (NOT ?5 OR ACCOUNTID IN (SELECT ACCOUNTID FROM UserAccess WHERE USERID = ?6))"
				+ " AND COALESCE(ARRAY_CONTAINS(?7, ACCOUNTID), TRUE) AND (?8 IS NULL OR ACCOUNTID = ?8 OR ACCOUNTID IN (SELECT ACCOUNTID FROM Account WHERE IS_MSP))"
				+ " ORDER BY FIRST_NAME LIMIT ?9 OFFSET ?10",
				DBUtil.ids(ids == null ? null : String.join(",", ids)), DBUtil.search(searchTerm), siteId, excludeTech, restrictAccess, ServiceDeskUtil.getInstance().getUserId(),
				DBUtil.accounts(accountIds), scopeAccountId, perPage, pagesToSkip * perPage);
		return new JSONArray(Select2Util.getInstance().constructJSONData(users, false, true));
	}
}

/*
 * Lists support-group queues, joined to their sites so they can be filtered by account, as ordered
 * QUEUEID-to-QUEUENAME maps.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.DBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.LinkedHashMap;

public class MSPDeskUtil {

	private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();

	public static MSPDeskUtil getInstance() {
		return INSTANCE;
	}

	public LinkedHashMap getQueueListForAccounts(Long[] accountIds, Integer limit, String searchText, String selectedElementIds, String restrictSiteIds) throws Exception {
		// The exclusion lists come from DBUtil.ids: "" gives an empty array, so NOT ARRAY_CONTAINS
		// is true and nothing is left out, while null makes the condition unknown and drops every
		// row.
		return DBUtil.query("SELECT q.QUEUEID, q.QUEUENAME FROM QueueDefinition q JOIN SiteDefinition s ON s.SITEID = q.SITEID WHERE COALESCE(ARRAY_CONTAINS(?1, s.ACCOUNTID), TRUE)"
				+ " AND NOT ARRAY_CONTAINS(?2, q.QUEUEID) AND NOT ARRAY_CONTAINS(?3, q.SITEID) AND POSITION(LOWER(?4) IN LOWER(q.QUEUENAME)) > 0 ORDER BY q.QUEUENAME LIMIT ?5",
				DBUtil.accounts(accountIds), DBUtil.ids(selectedElementIds), DBUtil.ids(restrictSiteIds), DBUtil.search(searchText), limit);
	}

	public LinkedHashMap getSupportGroupList(Long accountId, Long siteId, Integer limit, String searchText) throws Exception {
		// A siteId above 0 keeps only that site's queues, -2 keeps the sites linked to the
		// signed-in user in TechnicianSite, and any other value, null included, keeps all sites of
		// the account.
		return DBUtil.query("SELECT q.QUEUEID, q.QUEUENAME FROM QueueDefinition q JOIN SiteDefinition s ON s.SITEID = q.SITEID WHERE s.ACCOUNTID = ?1"
				+ " AND CASE WHEN ?2 > 0 THEN s.SITEID = ?2 WHEN ?2 = -2 THEN s.SITEID IN (SELECT SITEID FROM TechnicianSite WHERE USERID = ?3) ELSE TRUE END"
				+ " AND POSITION(LOWER(?4) IN LOWER(q.QUEUENAME)) > 0 ORDER BY q.QUEUENAME LIMIT ?5",
				accountId, siteId, ServiceDeskUtil.getInstance().getUserId(), DBUtil.search(searchText), limit);
	}
}

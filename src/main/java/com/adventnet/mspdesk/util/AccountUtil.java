/*
 * Reads accounts, sites and user-to-account links through DBUtil.query, which maps each row's
 * first column to its second. Single lookups select the key as the first column and then get that
 * key, so a missing row gives null. The list methods filter by search text, the signed-in user's
 * UserAccess rows and account lists, and return either the ordered map or a select2 JSON array
 * from Select2Util.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.DBUtil;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;

public class AccountUtil {

	private static final AccountUtil INSTANCE = new AccountUtil();

	public static AccountUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Keys are ACCOUNTID and values ORG_NAME, in name order; the wrapper keeps that order and
	 * rejects changes.
	 */
	public Map getAllAccounts_ReadOnly() throws Exception {
		return Collections.unmodifiableMap(DBUtil.query("SELECT ACCOUNTID, ORG_NAME FROM Account ORDER BY ORG_NAME"));
	}

	public String getAccountName(Long accountId) throws Exception {
		return (String) DBUtil.query("SELECT ACCOUNTID, ORG_NAME FROM Account WHERE ACCOUNTID = ?", accountId).get(accountId);
	}

	public Long getAccountForSite(Long siteId) throws Exception {
		return (Long) DBUtil.query("SELECT SITEID, ACCOUNTID FROM SiteDefinition WHERE SITEID = ?", siteId).get(siteId);
	}

	public Long getMSPOrganization() throws Exception {
		// Keyed by IS_MSP, so every MSP row lands on the key true and the last one read wins; null
		// when no account is flagged.
		return (Long) DBUtil.query("SELECT IS_MSP, ACCOUNTID FROM Account WHERE IS_MSP").get(true);
	}

	public Long getRequesterAccount(Long userId) throws Exception {
		return (Long) DBUtil.query("SELECT USERID, ACCOUNTID FROM SDUser WHERE USERID = ?", userId).get(userId);
	}

	public boolean isUserAuthorizedForAccount(String accountId) throws Exception {
		// True only when the signed-in user has a UserAccess row for the account; a non-numeric id
		// throws NumberFormatException.
		return !DBUtil.query("SELECT ACCOUNTID, USERID FROM UserAccess WHERE USERID = ? AND ACCOUNTID = ?", ServiceDeskUtil.getInstance().getUserId(), Long.valueOf(accountId)).isEmpty();
	}

	public JSONArray getAccountsAsJSON(String searchTerm, int perPage, int pagesToSkip, boolean restrictAccess) throws Exception {
		// With restrictAccess false, NOT ?2 is true and every account passes; the offset skips
		// whole pages, e.g. perPage 25 and pagesToSkip 2 start at the 51st name.
		Map accounts = DBUtil.query("SELECT ACCOUNTID, ORG_NAME FROM Account WHERE POSITION(LOWER(?1) IN LOWER(ORG_NAME)) > 0"
				+ " AND (NOT ?2 OR ACCOUNTID IN (SELECT ACCOUNTID FROM UserAccess WHERE USERID = ?3)) ORDER BY ORG_NAME LIMIT ?4 OFFSET ?5",
				DBUtil.search(searchTerm), restrictAccess, ServiceDeskUtil.getInstance().getUserId(), perPage, pagesToSkip * perPage);
		return new JSONArray(Select2Util.getInstance().constructJSONData(accounts, false, true));
	}

	public LinkedHashMap getSiteAccountList(Long[] accountIds, boolean restrictAccess, Integer limit, String searchText, boolean appendAccountName) throws Exception {
		// A null account list, or one holding 0, reaches ARRAY_CONTAINS as null and COALESCE makes
		// that TRUE, so all accounts pass; with appendAccountName a site reads as "Acme, Acme HQ"
		// and is sorted by that combined name.
		return DBUtil.query("SELECT s.SITEID, CASE WHEN ?1 THEN a.ORG_NAME || ', ' || s.SITENAME ELSE s.SITENAME END NAME FROM SiteDefinition s JOIN Account a ON a.ACCOUNTID = s.ACCOUNTID"
				+ " WHERE COALESCE(ARRAY_CONTAINS(?2, s.ACCOUNTID), TRUE) AND (NOT ?3 OR s.SITEID IN (SELECT SITEID FROM UserAccess WHERE USERID = ?4))"
				+ " AND POSITION(LOWER(?5) IN LOWER(s.SITENAME)) > 0 ORDER BY NAME LIMIT ?6",
				appendAccountName, DBUtil.accounts(accountIds), restrictAccess, ServiceDeskUtil.getInstance().getUserId(), DBUtil.search(searchText), limit);
	}

	public JSONArray getSiteJSONForAccount(Long[] accountIds, boolean restrictAccess, Integer limit, String searchText, boolean appendAccountName) throws Exception {
		return new JSONArray(Select2Util.getInstance().constructJSONData(getSiteAccountList(accountIds, restrictAccess, limit, searchText, appendAccountName), false, true));
	}
}

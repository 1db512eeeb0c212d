/*
 * Answers questions about the signed-in user, whose id comes from AuthenticationUtil, by querying
 * the user, role and preference tables; each call opens its own connection through DBUtil.query.
 */
package com.adventnet.servicedesk.utils;

import com.zoho.authentication.AuthenticationUtil;

import java.util.Map;

public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public static boolean isSCPLicense() {
		return false;
	}

	public Long getUserId() {
		return AuthenticationUtil.getAccountID();
	}

	public boolean isTechnician() throws Exception {
		// A null user id matches no row, so a request without a user counts as a requester in
		// isLoggedInUserRequester.
		return !DBUtil.query("SELECT USERID, FIRST_NAME FROM SDUser WHERE USERID = ? AND IS_TECHNICIAN", getUserId()).isEmpty();
	}

	public boolean isLoggedInUserRequester() throws Exception {
		return !isTechnician();
	}

	public boolean isUserContainsRole(String role) throws Exception {
		return !DBUtil.query("SELECT USERID, ROLENAME FROM UserRole WHERE USERID = ? AND ROLENAME = ?", getUserId(), role).isEmpty();
	}

	public Map getSDAllAccessTechnicians(String searchText) throws Exception {
		return DBUtil.query("SELECT USERID, FIRST_NAME FROM SDUser WHERE IS_TECHNICIAN AND ALL_ACCESS AND POSITION(LOWER(?) IN LOWER(FIRST_NAME)) > 0 ORDER BY FIRST_NAME", DBUtil.search(searchText));
	}

	public String getUserPreference(Long userId, String key) throws Exception {
		// Keyed by PREFKEY, so the value for key is returned, or null when unset.
		return (String) DBUtil.query("SELECT PREFKEY, PREFVALUE FROM UserPreference WHERE USERID = ? AND PREFKEY = ?", userId, key).get(key);
	}
}

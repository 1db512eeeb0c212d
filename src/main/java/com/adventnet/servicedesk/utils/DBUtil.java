/*
 * Opens H2 connections and runs the two-column queries the rest of the code uses, plus helpers
 * that turn request text into query arguments.
 */
package com.adventnet.servicedesk.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.LinkedHashMap;

public class DBUtil {

	public static Connection getConnection() throws Exception {
		Class.forName("org.h2.Driver");
		// The mspdesk.db.url system property overrides the file database; a new connection is
		// opened on every call, and the INIT script runs each time.
		return DriverManager.getConnection(System.getProperty("mspdesk.db.url", "jdbc:h2:./data/mspdesk;AUTO_SERVER=TRUE;INIT=RUNSCRIPT FROM 'classpath:schema.sql'"));
	}

	/** Runs a query whose first two columns are a key and its value, in row order. */
	public static LinkedHashMap query(String sql, Object... args) throws Exception {
		LinkedHashMap result = new LinkedHashMap();
		try (Connection con = getConnection(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				// Placeholders written ?N take args[N-1], so a number used twice in the SQL binds
				// one value.
				ps.setObject(i + 1, args[i]);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				// A repeated key overwrites its value but keeps the position where it was first
				// put.
				result.put(rs.getObject(1), rs.getObject(2));
			}
		}
		return result;
	}

	/** Search text as the select2 servlets escape it, back to the text typed; "" matches every name. */
	public static String search(String searchText) {
		// A backslash and the character after it become that character, so \* gives * and \\ gives
		// \.
		return searchText == null ? "" : searchText.replaceAll("\\\\(.)", "$1");
	}

	public static Long[] ids(String commaList) {
		// "3, 5,," gives [3, 5] and "" an empty array, which in queries matches nothing, unlike
		// null; a non-numeric entry throws NumberFormatException.
		return commaList == null ? null : Arrays.stream(commaList.split(",")).filter(id -> !id.isBlank()).map(id -> Long.valueOf(id.trim())).toArray(Long[]::new);
	}

	/** Account ids without the nulls that Set.toArray leaves; null for every account. */
	public static Long[] accounts(Long[] accountIds) {
		// A 0 entry also means every account: [0, 2] gives null, while [2, null] gives [2].
		return accountIds == null || Arrays.asList(accountIds).contains(0L) ? null : Arrays.stream(accountIds).filter(id -> id != null).toArray(Long[]::new);
	}
}

/*
 * Integration tests that run the web app in Jetty against an in-memory H2 database and call its
 * select and catalog endpoints over HTTP as different signed-in users, comparing whole response
 * bodies. The class setup seeds the database and starts one server shared by all tests, and get
 * turns any non-200 answer into text like "HTTP 500" so failures can be asserted as strings too.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.Assert.assertEquals;

import com.adventnet.servicedesk.utils.DBUtil;

import java.io.FileReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.h2.tools.RunScript;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MSPServletsTest {

	/**
	 * USERIDs sent as BASIC logins; the expected results below depend on the role each has in
	 * data.sql.
	 */
	private static final String ADMIN = "1", TECH = "2", REQUESTER = "3";
	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// Set before the first connection, since getConnection reads the property each time;
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after DBUtil closes each per-query
		// connection, without which the seeded rows would vanish.
		System.setProperty("mspdesk.db.url", "jdbc:h2:mem:mspdesk;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		try (Connection con = DBUtil.getConnection()) {
			// Seeds rows once, after the connection's INIT script has created the schema.
			RunScript.execute(con, new FileReader("src/test/resources/data.sql"));
		}
		// Port 0 lets the system pick a free port; requests read it back through getURI.
		server = new Server(0);
		server.addBean(new HashLoginService("mspdesk", "stubs/realm.properties"));
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static String get(String user, String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(server.getURI() + path).openConnection();
		con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":secret").getBytes()));
		// The status is checked first because getInputStream throws on error statuses; every login
		// uses the password secret.
		return con.getResponseCode() == 200 ? new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim() : "HTTP " + con.getResponseCode();
	}

	private static String select(String user, String params, String query) throws Exception {
		// Only params is URL-encoded; query is appended as given and must start with &.
		return get(user, "MSPSelect2Servlet?params=" + URLEncoder.encode(params, StandardCharsets.UTF_8) + query);
	}

	private static String catalog(String user, String query) throws Exception {
		return get(user, "MSPRequestTemplateServlet?action=get_catalog_for_account&module=request" + query);
	}

	@Test
	public void catalogFollowsAccountScope() throws Exception {
		// Account 2's list adds its own template to the shared one, which is all that account 3
		// gets.
		String acme = "{\"templates\":[{\"name\":\"Acme Laptop\",\"id\":2},{\"name\":\"Common Incident\",\"id\":1}]}";
		String common = "{\"templates\":[{\"name\":\"Common Incident\",\"id\":1}]}";
		assertEquals(acme, catalog(REQUESTER, ""));
		// For a technician the account follows the userid parameter (user 3 gives the Acme list,
		// user 4 only the shared one) or persistentAccountId.
		assertEquals(acme, catalog(TECH, "&userid=3"));
		assertEquals(common, catalog(TECH, "&userid=4"));
		assertEquals(acme, catalog(TECH, "&persistentAccountId=2"));
		assertEquals(common, catalog(TECH, "&persistentAccountId=3"));
	}

	@Test
	public void groupsLeaveOutRestrictedAccountsAndSites() throws Exception {
		// Account 3's queues and site 11's queues are left out, which leaves only queue 100.
		assertEquals("[{\"name\":\"Acme Desk\",\"id\":100}]", select(ADMIN, "{module:'group',restrictAccountIds:'3',restrictSiteIds:'11'}", ""));
		assertEquals("[{\"name\":\"Lab Desk\",\"id\":101}]", select(ADMIN, "{module:'group'}", "&searchText=lab"));
		// With a callback the array is wrapped as cb(...), in name order.
		assertEquals("cb([{\"id\":100,\"text\":\"Acme Desk\"},{\"id\":200,\"text\":\"Globex Desk\"},{\"id\":101,\"text\":\"Lab Desk\"}])", select(ADMIN, "{module:'group',selectAllGroups:true}", "&callback=cb"));
	}

	@Test
	public void sitesOfAccountWithAllSitesInFront() throws Exception {
		// showAllSite puts the -1 All sites entry before the account's sites.
		assertEquals("cb([{\"id\":-1,\"text\":\"-- All sites --\"},{\"id\":10,\"text\":\"Acme HQ\"},{\"id\":11,\"text\":\"Acme Lab\"}])", select(ADMIN, "{module:'site',WF_ACCOUNTID:'2',showAllSite:true}", "&callback=cb"));
		assertEquals("[{\"id\":20,\"text\":\"Globex, Globex Main\"}]", select(ADMIN, "{module:'site',restrictAccountIds:'2'}", ""));
		// The technician sees only site 10 of all sites.
		assertEquals("[{\"id\":10,\"text\":\"Acme, Acme HQ\"}]", select(TECH, "{module:'site'}", ""));
	}

	@Test
	public void automationSitesOfChosenAccounts() throws Exception {
		assertEquals("cb([{\"id\":11,\"text\":\"Acme, Acme Lab\"},{\"id\":20,\"text\":\"Globex, Globex Main\"}])", select(ADMIN, "{module:'site',forautoaction:true}", "&callback=cb&accountsList=2,3&searchText=l"));
		assertEquals("cb([{\"id\":10,\"text\":\"Acme HQ\"},{\"id\":11,\"text\":\"Acme Lab\"}])", select(ADMIN, "{module:'site',forautoaction:true,isOptionGroup:true}", "&callback=cb&accountsList=2"));
		assertEquals("cb([{\"id\":10,\"text\":\"Acme, Acme HQ\"}])", select(TECH, "{module:'site',forautoaction:true}", "&callback=cb&customtriggerAllAccounts=true"));
		assertEquals("[{\"id\":11,\"text\":\"Acme Lab\"}]", select(ADMIN, "{module:'site',forautoaction:true,isOptionGroup:true}", "&accountsList=2&searchText=lab"));
	}

	@Test
	public void accountsTheUserMayAccess() throws Exception {
		// For entity task a None entry is appended after the accounts.
		assertEquals("[{\"id\":2,\"text\":\"Acme\"},{\"id\":\"$(none)\",\"text\":\"None\"}]", select(TECH, "{module:'account'}", "&entity=task"));
		assertEquals("cb([{\"id\":3,\"text\":\"Globex\"}])", select(ADMIN, "{module:'account'}", "&callback=cb&searchText=GLO"));
		// Page 2 is empty because all accounts fit on the first page.
		assertEquals("[]", select(ADMIN, "{module:'account'}", "&page=2"));
	}

	@Test
	public void supportGroupsOfSiteOrPreference() throws Exception {
		assertEquals("cb([{\"id\":100,\"text\":\"Acme Desk\"}])", select(TECH, "{module:'supportGroup'}", "&callback=cb&WF_ACCOUNTID=2"));
		assertEquals("cb([{\"id\":100,\"text\":\"Acme Desk\"},{\"id\":101,\"text\":\"Lab Desk\"}])", select(ADMIN, "{module:'supportGroup'}", "&callback=cb&WF_ACCOUNTID=2"));
		assertEquals("cb([{\"id\":101,\"text\":\"Lab Desk\"}])", select(TECH, "{module:'supportGroup',siteId:'11'}", "&callback=cb&WF_ACCOUNTID=2"));
		assertEquals("[{\"id\":101,\"text\":\"Lab Desk\"}]", select(TECH, "{module:'supportGroup',siteId:'11'}", "&WF_ACCOUNTID=2"));
	}

	@Test
	public void customFilterSitesWithDefaultOptionsFirst() throws Exception {
		assertEquals("[{\"id\":\"$(my_site)\",\"text\":\"All my sites\"},{\"id\":10,\"text\":\"Acme, Acme HQ\"}]", select(TECH, "{module:'customfilter_site'}", ""));
		assertEquals("[{\"id\":\"0\",\"text\":\"Any group\"},{\"id\":20,\"text\":\"Globex, Globex Main\"}]", select(ADMIN, "{module:'customfilter_site',defaultDropdownData:{'0':'Any group'}}", "&searchText=g"));
		assertEquals("[{\"id\":\"$(my_site)\",\"text\":\"All my sites\"},{\"id\":10,\"text\":\"Acme, Acme HQ\"}]", select(TECH, "{module:'customfilter_site',defaultDropdownData:{'0':'Any'}}", "&page=2"));
	}

	@Test
	public void usersOfTheChosenAccounts() throws Exception {
		assertEquals("cb([{\"id\":1,\"text\":\"Ada\"},{\"id\":3,\"text\":\"Rita\"},{\"id\":2,\"text\":\"Tom\"}])", select(ADMIN, "{module:'user'}", "&callback=cb&fromModule=Request&entity=approvers&WF_ACCOUNTID=2"));
		assertEquals("[{\"id\":4,\"text\":\"Gus\"}]", select(ADMIN, "{module:'user'}", "&fromModule=Survey&accountsList=3"));
		assertEquals("[]", select(ADMIN, "{module:'user'}", "&fromModule=Survey&accountsList="));
		// Counts users in the answer: splitting on id gives one more piece than there are matches,
		// so four ids give five pieces.
		assertEquals(4, select(ADMIN, "{module:'user'}", "&fromModule=Survey&accountsList=3&surveyAllAccounts=true").split("id").length - 1);
		// A requester gets only its own entry, Rita.
		assertEquals("[{\"id\":3,\"text\":\"Rita\"}]", select(REQUESTER, "{module:'user'}", ""));
	}

	@Test
	public void badRequestsFail() throws Exception {
		// Expected failures: a callback of a-b, params without module, no params at all, an
		// unknown module, and supportGroup without WF_ACCOUNTID all give 500.
		assertEquals("HTTP 500", select(ADMIN, "{module:'account'}", "&callback=a-b"));
		assertEquals("HTTP 500", select(ADMIN, "{}", ""));
		assertEquals("HTTP 500", get(ADMIN, "MSPSelect2Servlet"));
		assertEquals("HTTP 500", select(ADMIN, "{module:'nothing'}", ""));
		assertEquals("HTTP 500", select(ADMIN, "{module:'supportGroup'}", "&callback=cb"));
		// User 9 is not in the realm, so sign-in fails with 401.
		assertEquals("HTTP 401", get("9", "MSPSelect2Servlet"));
	}
}

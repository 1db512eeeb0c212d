/*
 * A servlet filter that decides once per request which account the request acts for and installs
 * that choice as the thread's scope map while the rest of the chain runs. Other code reads it
 * through getCurrentMap: key "1" holds the account id as a string, key "11" whether the user has
 * the SDAdmin role.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class MSPThreadLocalScope implements Filter {

	public static HashMap getCurrentMap() {
		// Returns a copy, so callers can change it without touching the installed scope; empty
		// when none is set.
		return MSPThreadLocal.get() == null ? new HashMap() : new HashMap(MSPThreadLocal.get());
	}

	public static Object run(HashMap scope, Callable task) throws Exception {
		// The previous scope is restored in finally, so nested runs unwind correctly even when the
		// task throws.
		HashMap before = MSPThreadLocal.get();
		MSPThreadLocal.set(scope);
		try {
			return task.call();
		} finally {
			MSPThreadLocal.set(before);
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
			HashMap scope = new HashMap();
			scope.put("11", sdUtil.isUserContainsRole("SDAdmin"));
			// Technicians choose the account through the persistentAccountId parameter; other
			// users are pinned to their own SDUser account, which is null when they have none.
			String accountId = sdUtil.isTechnician() ? request.getParameter("persistentAccountId") : Objects.toString(AccountUtil.getInstance().getRequesterAccount(sdUtil.getUserId()), null);
			// The account enters the scope only if the user has a UserAccess row for it, so an
			// unknown or foreign id leaves key "1" unset; a non-numeric id throws and ends as a
			// ServletException.
			if (accountId != null && AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)) {
				scope.put("1", accountId);
			}
			run(scope, () -> {
				chain.doFilter(request, response);
				return null;
			});
		} catch (IOException | ServletException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}
}

/*
 * Stand-in for the sign-in library: it takes the login that the container's BASIC sign-in put on the request
 * (the user's USERID, see stubs/realm.properties) and holds it for the length of the request.
 */
package com.zoho.authentication;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class AuthenticationUtil implements Filter {

	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

	public static Long getAccountID() {
		return USER_ID.get();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		String user = ((HttpServletRequest) request).getRemoteUser();
		USER_ID.set(user == null ? null : Long.valueOf(user));
		try {
			chain.doFilter(request, response);
		} finally {
			USER_ID.remove();
		}
	}
}

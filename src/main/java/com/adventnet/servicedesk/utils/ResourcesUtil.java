/*
 * Loads the ApplicationResources bundle for the request's locale by the standard ResourceBundle
 * lookup and wraps it; a missing bundle throws MissingResourceException.
 */
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ResourcesUtil {

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	public SDResourceBundle getResourceBundle(HttpServletRequest request) {
		return new SDResourceBundle(ResourceBundle.getBundle("ApplicationResources", request.getLocale()));
	}
}

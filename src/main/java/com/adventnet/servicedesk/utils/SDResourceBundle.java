/*
 * Wraps a ResourceBundle; getString throws MissingResourceException for an unknown key, as the
 * bundle does.
 */
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

public class SDResourceBundle {

	private final ResourceBundle bundle;

	public SDResourceBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public String getString(String key) {
		return bundle.getString(key);
	}
}

/*
 * Holds one scope map per thread; get returns null until set, and set(null) returns it to that
 * state.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

public class MSPThreadLocal {

	private static final ThreadLocal<HashMap> SCOPE = new ThreadLocal<>();

	public static HashMap get() {
		return SCOPE.get();
	}

	public static void set(HashMap scope) {
		SCOPE.set(scope);
	}
}

/*
 * Turns ordered maps into select2 option arrays: each entry becomes {id: key, text: value}, in the
 * map's order. The non-plain variants wrap the array in parentheses so a JSONP callback name can
 * be put before it.
 */
package com.adventnet.servicedesk.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Select2Util {

	private static final Select2Util INSTANCE = new Select2Util();

	public static Select2Util getInstance() {
		return INSTANCE;
	}

	public String constructJSONData(Map data, boolean sortByText) {
		return "(" + toJSON(data, false) + ")";
	}

	public String constructJSONData(Map data, boolean sortByText, boolean plain) {
		return plain ? toJSON(data, false).toString() : constructJSONData(data, sortByText);
	}

	public String constructJSONDataForOptionGroup(Map data) {
		return "(" + toJSON(data, true) + ")";
	}

	public String constructJSONDataForOptionGroup(Map data, boolean plain) {
		return plain ? toJSON(data, true).toString() : constructJSONDataForOptionGroup(data);
	}

	private JSONArray toJSON(Map data, boolean optionGroup) {
		JSONArray options = new JSONArray();
		for (Object key : data.keySet()) {
			Object value = data.get(key);
			// Only one level nests: a map value becomes a group with its key as text, and its own
			// entries are built without further grouping.
			if (optionGroup && value instanceof Map) {
				options.put(new JSONObject().put("text", key).put("children", toJSON((Map) value, false)));
			} else {
				options.put(new JSONObject().put("id", key).put("text", value));
			}
		}
		return options;
	}
}

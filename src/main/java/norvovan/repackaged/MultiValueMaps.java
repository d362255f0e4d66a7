/*
 * Stores repeated values under one key: a first value goes in as a plain String, a second turns
 * the entry into a list, and getValues reads either form back as a list.
 */
package norvovan.repackaged;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Maps holding one String or a list of Strings per key.
 */
public class MultiValueMaps {

	@SuppressWarnings("unchecked")
	public static void addValue(Map<String, Object> map, String name, String value) {
		Object old = map.get(name);
		if (old == null) {
			map.put(name, value);
		} else if (old instanceof List) {
			((List<String>) old).add(value);
		} else {
			// Example: adding "b" to a key holding "a" replaces the entry with the list [a, b].
			List<String> values = new ArrayList<String>();
			values.add((String) old);
			values.add(value);
			map.put(name, values);
		}
	}

	@SuppressWarnings("unchecked")
	public static List<String> getValues(Map<String, Object> map, String name) {
		Object value = map.get(name);
		if (value == null)
			return Collections.emptyList();
		if (value instanceof List)
			return (List<String>) value;
		return Collections.singletonList((String) value);
	}
}

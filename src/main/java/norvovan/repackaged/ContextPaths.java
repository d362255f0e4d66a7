package norvovan.repackaged;

import java.util.Map;

/**
 * Looks up values in nested context data maps.
 */
public class ContextPaths {

	/**
	 * @param path keys separated by '/', e.g. "Request/User Principal"
	 * @param ignoreCase also match keys that differ only in case (for user-given paths, header names)
	 * @return the value, or null when some part of the path is missing
	 */
	public static Object getValue(Map<?, ?> data, String path, boolean ignoreCase) {
		Object value = data;
		for (String key : path.split("/")) {
			if (!(value instanceof Map))
				return null;
			Map<?, ?> map = (Map<?, ?>) value;
			value = map.get(key);
			if (value == null && ignoreCase) {
				for (Object k : map.keySet()) {
					if (key.equalsIgnoreCase(String.valueOf(k))) {
						value = map.get(k);
						break;
					}
				}
			}
		}
		return value;
	}
}

package norvovan.repackaged;

import org.json.simple.JSONArray;

/**
 * A JSON array (json-simple's JSONArray).
 */
public class JsonArray extends JSONArray {
	private static final long serialVersionUID = 1L;
}

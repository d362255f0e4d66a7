package norvovan.repackaged;

import org.json.simple.JSONObject;

/**
 * A JSON object (json-simple's JSONObject).
 */
public class JsonObject extends JSONObject {
	private static final long serialVersionUID = 1L;
}

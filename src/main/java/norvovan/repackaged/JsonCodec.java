/*
 * Turns maps into JSON text, and JSON text back into objects, with the json-simple library.
 */
package norvovan.repackaged;

import java.io.StringReader;
import java.util.Map;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Encodes maps as JSON text and parses JSON text.
 */
public class JsonCodec {

	public static String encode(Map data) {
		return JSONValue.toJSONString(data);
	}

	public static Object parse(String json) {
		try {
			return new JSONParser().parse(new StringReader(json));
		} catch (Exception e) {
			// Parse errors surface as an unchecked IllegalArgumentException that keeps the cause.
			throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
		}
	}
}

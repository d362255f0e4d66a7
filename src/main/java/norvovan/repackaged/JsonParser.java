package norvovan.repackaged;

import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ContainerFactory;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Parses JSON text into {@link JsonObject}s and {@link JsonArray}s.
 */
public class JsonParser {
	private static final ContainerFactory CONTAINERS = new ContainerFactory() {
		public Map createObjectContainer() {
			return new JsonObject();
		}

		public List creatArrayContainer() {
			return new JsonArray();
		}
	};

	public Object parse(Reader in) throws IOException, ParseException {
		return new JSONParser().parse(in, CONTAINERS);
	}
}

package norvovan.repackaged;

/**
 * Null-safe parsing and string helpers.
 */
public class TextUtil {

	/**
	 * Null or unparsable input gives the default; surrounding whitespace is ignored.
	 */
	public static int parseInt(String s, int defaultValue) {
		if (s == null)
			return defaultValue;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/** @return the string cut to at most maxLength characters, ending with "..." when cut */
	public static String truncate(String s, int maxLength) {
		if (s == null || s.length() <= maxLength)
			return s;
		// At 3 or fewer there is no room for "...". Otherwise truncate("abcdef", 5) gives "ab...".
		if (maxLength <= 3)
			return s.substring(0, maxLength);
		return s.substring(0, maxLength - 3) + "...";
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** @return the message on one line, trimmed */
	public static String sanitize(String s) {
		if (s == null)
			return null;
		// Each run of line breaks, with the whitespace around it, becomes one space: "a \n\n b"
		// gives "a b".
		return s.replaceAll("\\s*[\r\n]+\\s*", " ").trim();
	}
}

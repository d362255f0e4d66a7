/*
 * Breaks a URL string into its site, its path, its query and the non-empty segments of that path,
 * all in one array. The site stays empty when the string has no "://", and a null url throws
 * NullPointerException at the first indexOf.
 */
package norvovan.repackaged;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits URLs into the parts used to classify errors.
 */
public class UrlUtil {

	/**
	 * @return site (scheme://host[:port]), path, query (or ""), then the path's segments
	 */
	public static String[] splitUrl(String url) {
		String site = "";
		String rest = url;
		int schemeEnd = url.indexOf("://");
		if (schemeEnd != -1) {
			int pathStart = url.indexOf('/', schemeEnd + 3);
			int queryStart = url.indexOf('?', schemeEnd + 3);
			if (pathStart == -1 || (queryStart != -1 && queryStart < pathStart))
				pathStart = queryStart == -1 ? url.length() : queryStart;
			site = url.substring(0, pathStart);
			rest = url.substring(pathStart);
		}
		String query = "";
		int q = rest.indexOf('?');
		if (q != -1) {
			query = rest.substring(q + 1);
			rest = rest.substring(0, q);
		}
		List<String> parts = new ArrayList<String>();
		parts.add(site);
		parts.add(rest);
		parts.add(query);
		// Empty segments from leading, doubled or trailing slashes are skipped, so "/a//b/" adds
		// only "a" and "b".
		for (String segment : rest.split("/")) {
			if (segment.length() > 0)
				parts.add(segment);
		}
		return parts.toArray(new String[parts.size()]);
	}
}

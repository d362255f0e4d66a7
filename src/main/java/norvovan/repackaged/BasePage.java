package norvovan.repackaged;

import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.LoggingEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers shared by the console's HTML pages.
 */
public class BasePage {

	/** @return true for an XMLHttpRequest, which gets only the content part of a page */
	protected static boolean isPartialRequest(HttpServletRequest request) {
		return request != null && "XMLHttpRequest".equals(request.getHeader("X-Requested-With"));
	}

	/** @return the text with HTML special characters escaped, "" for null */
	protected static String escapeHtml(String s) {
		if (s == null)
			return "";
		StringBuilder buf = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '&': buf.append("&amp;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(ch);
			}
		}
		return buf.toString();
	}

	/** @return a context data value as HTML: maps as tables, lists one item a line, others escaped */
	protected static String formatValue(Object value) {
		if (value instanceof Map) {
			StringBuilder buf = new StringBuilder("<table class=\"table table-condensed\"><tbody>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				buf.append("<tr><th>").append(escapeHtml(String.valueOf(e.getKey()))).append("</th><td>")
					.append(formatValue(e.getValue())).append("</td></tr>");
			}
			return buf.append("</tbody></table>").toString();
		}
		if (value instanceof List) {
			StringBuilder buf = new StringBuilder();
			for (Object item : (List<?>) value) {
				buf.append(buf.length() > 0 ? "<br/>" : "").append(formatValue(item));
			}
			return buf.toString();
		}
		return value == null ? "" : escapeHtml(value.toString());
	}

	/** @return s, or def when s is null or empty */
	protected static String defaultIfEmpty(String s, String def) {
		return s == null || s.length() == 0 ? def : s;
	}

	/** @param time a Date or milliseconds since the epoch */
	protected static String formatDate(Object time) {
		Date d = toDate(time);
		return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/** @param time a Date or milliseconds since the epoch */
	protected static String formatTime(Object time) {
		Date d = toDate(time);
		return d == null ? "" : new SimpleDateFormat("HH:mm:ss").format(d);
	}

	private static Date toDate(Object time) {
		if (time instanceof Date)
			return (Date) time;
		if (time instanceof Number)
			return new Date(((Number) time).longValue());
		try {
			return time == null ? null : new Date(Long.parseLong(time.toString().trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return the name with all but letters, digits, '-' and '_' replaced by '_', usable as id and in CSS selectors */
	protected static String toHtmlId(String name) {
		StringBuilder id = new StringBuilder("t");
		for (char ch : String.valueOf(name).toCharArray()) {
			id.append((ch < 128 && Character.isLetterOrDigit(ch)) || ch == '-' ? ch : '_');
		}
		return id.toString();
	}

	/** @return the alerts for the ldWarnings entry of the page parameters */
	protected static String renderContentHeader(Map<?, ?> params) {
		StringBuilder buf = new StringBuilder();
		Object warnings = params.get("ldWarnings");
		if (warnings instanceof List) {
			for (Object w : (List<?>) warnings) {
				buf.append("<div class=\"alert\">").append(formatValue(w)).append("</div>");
			}
		}
		return buf.toString();
	}

	/** @return the warnings and a link back to the error logs list, for the details page */
	protected static String renderContentStart(Map<?, ?> params) {
		Object projectName = params.get("projectName");
		return renderContentHeader(params) + "<p><a href=\"home\">&laquo; Error logs</a>"
			+ (projectName != null ? " <small>" + formatValue(projectName) + "</small>" : "") + "</p>";
	}

	/** @return the console's relative link to the details page of the error */
	protected static String errorDetailsLink(ErrorLog e) {
		try {
			return "view?err=" + URLEncoder.encode(String.valueOf(e.getId()), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** @return the context data of the error as a map, empty when there is none */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> getContextData(ErrorLog e) {
		Object data = e.getContextData(ErrorLog.ContextDataType.OBJECT_MAP);
		return data instanceof Map ? (Map<String, Object>) data : Collections.<String, Object>emptyMap();
	}

	/** @return the value at a '/'-separated path in the context data, e.g. "Response/Code", or null */
	protected static Object getPathValue(Map<?, ?> data, String path) {
		return ContextPaths.getValue(data, path, true);
	}

	/** @return kind (AJAX) and number of parameters of the request in the context data */
	protected static String formatRequestSummary(Map<?, ?> data) {
		StringBuilder buf = new StringBuilder();
		if ("XMLHttpRequest".equals(getPathValue(data, "Request/Headers/X-Requested-With")))
			buf.append("AJAX");
		Object params = getPathValue(data, "Request Params");
		if (params instanceof Map && !((Map<?, ?>) params).isEmpty()) {
			int n = ((Map<?, ?>) params).size();
			buf.append(buf.length() > 0 ? ", " : "").append(n).append(n == 1 ? " param" : " params");
		}
		return buf.toString();
	}

	/** @return message and content type of the response in the context data */
	protected static String formatResponse(Map<?, ?> data) {
		Object message = getPathValue(data, "Response/Message");
		Object type = getPathValue(data, "Response/Content Type");
		return formatValue(message) + (message != null && type != null ? " " : "") + formatValue(type);
	}

	/** @return referer and parameters of the request in the context data */
	protected static String formatDetails(Map<?, ?> data) {
		StringBuilder buf = new StringBuilder();
		Object referer = getPathValue(data, "Request/Headers/Referer");
		if (referer != null)
			buf.append("<div>Referer: ").append(formatValue(referer)).append("</div>");
		Object params = getPathValue(data, "Request Params");
		if (params instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) params).entrySet()) {
				buf.append("<div>").append(formatValue(e.getKey())).append(" = ").append(formatValue(e.getValue())).append("</div>");
			}
		}
		return buf.toString();
	}

	/** @return the CSS class of a label showing the HTTP response code */
	protected static String responseCodeCssClass(int code) {
		if (code >= 500)
			return "label label-important";
		if (code >= 400)
			return "label label-warning";
		if (code >= 300)
			return "label label-info";
		return "label label-success";
	}

	protected static boolean hasContext(ErrorLog e) {
		return !getContextData(e).isEmpty();
	}

	protected static boolean hasStackTrace(ErrorLog e) {
		return e.getStackTrace() != null && e.getStackTrace().trim().length() > 0;
	}

	protected static boolean hasAppLog(ErrorLog e) {
		Object events = appLog(e).get("events");
		return events instanceof List && !((List<?>) events).isEmpty();
	}

	/** @return the sections of the context data, each a heading and a table */
	protected static String renderContext(ErrorLog e) {
		StringBuilder buf = new StringBuilder();
		for (Map.Entry<String, Object> section : getContextData(e).entrySet()) {
			buf.append("<h3>").append(escapeHtml(section.getKey())).append("</h3>").append(formatValue(section.getValue()));
		}
		return buf.toString();
	}

	protected static String renderStackTrace(ErrorLog e) {
		return "<pre>" + escapeHtml(e.getStackTrace()) + "</pre>";
	}

	/** @return date and time of the start of the application log, "" when unknown */
	protected static String appLogStartTime(ErrorLog e) {
		Object start = appLog(e).get("startTime");
		return start == null ? "" : formatDate(start) + " " + formatTime(start);
	}

	/** @return the events of the application log, one a line: offset, level, logger, message and stack trace */
	protected static String renderAppLog(ErrorLog e) {
		StringBuilder buf = new StringBuilder("<pre>");
		Object events = appLog(e).get("events");
		LoggingEvent.LogLevel[] levels = LoggingEvent.LogLevel.values();
		for (Object o : events instanceof List ? (List<?>) events : Collections.emptyList()) {
			Map<?, ?> event = (Map<?, ?>) o;
			Object l = event.get("l");
			int level = l instanceof Number ? ((Number) l).intValue() : -1;
			buf.append(escapeHtml(String.format("+%s ms %-5s %s - %s", event.get("o"),
					level >= 0 && level < levels.length ? levels[level].name() : "?", event.get("n"),
					defaultIfEmpty((String) event.get("m"), "")))).append('\n');
			Object trace = event.get("e");
			if (trace instanceof List) {
				for (Object line : (List<?>) trace) {
					buf.append(escapeHtml(String.valueOf(line))).append('\n');
				}
			}
		}
		return buf.append("</pre>").toString();
	}

	private static Map<?, ?> appLog(ErrorLog e) {
		Object log = e.getAppLog(ErrorLog.LogDataType.JSON_OBJECT);
		return log instanceof Map ? (Map<?, ?>) log : Collections.emptyMap();
	}
}

/*
 * Renders a history table with one row per Map in the histObjects list, showing time, request,
 * response and details columns. Values are read from each entry by slash-separated paths through
 * getPathValue. They pass through formatting helpers called on BasePage and are placed between
 * fixed markup fragments, which are appended in a set order.
 */
package norvovan.repackaged;

import java.util.List;
import java.util.Map;

public class HistoryTable extends BasePage {

	protected static String lineSeparatorOverride;
	public final String newline = lineSeparatorOverride == null ? System.getProperties().getProperty("line.separator") : lineSeparatorOverride;
	protected final String tableStart = ("<table class=\"table table-bordered table-striped table-condensed\">"+newline+
			"\t<thead>"+newline+
			"\t\t<tr>"+newline+
			"\t\t\t<th>Time</th>"+newline+
			"\t\t\t<th>Request</th>"+newline+
			"\t\t\t<th>Response</th>"+newline+
			"\t\t\t<th>Details</th>"+newline+
			"\t\t</tr>"+newline+
			"\t</thead>"+newline+
			"\t<tbody>"+newline+
			"\t");
	protected final String rowStart = (newline+
			"\t\t<tr>"+newline+
			"\t\t\t<td>");
	// server time
	protected final String requestCellStart = ("</td>"+newline+
			"\t\t\t<td>"+newline+
			"\t\t\t\t<div>");
	// request method
	protected final String divSeparator = ("</div>"+newline+
			"\t\t\t\t<div>");
	// request summary
	protected final String responseCellStart = ("</div>"+newline+
			"\t\t\t</td>"+newline+
			"\t\t\t<td>"+newline+
			"\t\t\t\t<div>");
	// response summary
	protected final String divEnd = ("</div>"+newline+
			"\t\t\t\t");
	protected final String codeDivStart = (newline+
			"\t\t\t\t\t\t<div class=\"");
	// CSS class of the response code
	protected final String codeDivClose = ("\">");
	// response code
	protected final String codeDivEnd = ("</div>"+newline+
			"\t\t\t\t\t");
	protected final String urlCellStart = (newline+
			"\t\t\t</td>"+newline+
			"\t\t\t<td>"+newline+
			"\t\t\t\t<strong>");
	// request URL
	protected final String urlCellMiddle = ("</strong>"+newline+
			"\t\t\t\t<div>"+newline+
			"\t\t\t\t\t");
	// details
	protected final String rowEnd = (newline+
			"\t\t\t\t</div>"+newline+
			"\t\t\t</td>"+newline+
			"\t\t</tr>"+newline+
			"\t");
	protected final String tableEnd = (newline+
			"\t</tbody>"+newline+
			"</table>");
	protected final String trailingNewline = newline;

	/**
	 * The unchecked casts assume the entries map to a List of Maps under histObjects, and
	 * rendering fails on any other shape.
	 */
	@SuppressWarnings("unchecked")
	public String renderHistoryTable (Object argsBox) {
		StringBuffer buf = new StringBuffer();
		Map<String, Object> templateEntries = (Map<String, Object>) argsBox;
		List<Map> histObjects = (List<Map>) templateEntries.get("histObjects");
		buf.append(tableStart);
		// Each raw Map is one history entry whose nested values are addressed by paths such as
		// Request/Method or Response/Code.
		for (Map histObject : histObjects) {
			Object respCodeObj = getPathValue(histObject, "Response/Code");
			// respCodeObj is kept apart from code, so the status block below is written only when
			// the entry has a response code. A missing code is passed as null, with 200 as the
			// fallback argument.
			int code = TextUtil.parseInt((respCodeObj != null ? respCodeObj.toString() : null), 200);
			buf.append(rowStart);
			buf.append(formatTime(getPathValue(histObject, "$ldServerTimeMs")));
			buf.append(requestCellStart);
			buf.append(formatValue(getPathValue(histObject, "Request/Method")));
			buf.append(divSeparator);
			buf.append(formatRequestSummary(histObject));
			buf.append(responseCellStart);
			buf.append(formatResponse(histObject));
			buf.append(divEnd);
			// The CSS class comes from responseCodeCssClass applied to the parsed int, and the
			// number shown is that int, not the raw entry. For a code of "404", both the class
			// lookup and the displayed text use 404.
			if (respCodeObj != null) {
				buf.append(codeDivStart);
				buf.append(responseCodeCssClass(code));
				buf.append(codeDivClose);
				buf.append(code);
				buf.append(codeDivEnd);
			}
			buf.append(urlCellStart);
			buf.append(formatValue(getPathValue(histObject, "Request/Request URL")));
			buf.append(urlCellMiddle);
			// Details come from formatDetails over the whole entry and close the last cell before
			// rowEnd ends the row.
			buf.append(formatDetails(histObject));
			buf.append(rowEnd);
		}
		buf.append(tableEnd);
		// The output always ends with one line separator after the closing table tag.
		buf.append(trailingNewline);
		return buf.toString();
	}
}

/*
 * Builds the HTML of a GET form that submits to "find", with one table row per filled category of
 * an ErrorLog. Each row holds a hidden signature field, a checkbox, the classifier's title for
 * that category and the category value. renderClassifierForm takes the log and the
 * ErrorLogClassifier out of a Map, then appends the fixed markup fields in a set order, placing
 * escaped values between them. Every fragment uses newline, which comes from lineSeparatorOverride
 * when that is set and from the line.separator system property otherwise.
 */
package norvovan.repackaged;

import com.norvovan.connector.ErrorLog;
import com.norvovan.connector.ErrorLogClassifier;

import java.util.Map;

/**
 * Classifier form (HTML) listing the category values of an error log,
 * used to search for similar errors.
 * 
 * <h3>Input Parameters</h3>
 * 
 * Reads "error" and the ErrorLogClassifier stored under its class name from the input Map.
 */

public class ClassifierForm extends BasePage {

	protected static String lineSeparatorOverride;
	/**
	 * Instance fields are initialized top to bottom, so newline must stay above every fragment
	 * that uses it. The static override is read only here, so it has to be set before the form is
	 * constructed.
	 */
	public final String newline = lineSeparatorOverride == null ? System.getProperties().getProperty("line.separator") : lineSeparatorOverride;
	/**
	 * Ends inside the value attribute of the hidden kind field, so the next append supplies that
	 * value and tableHead closes the quote.
	 */
	protected final String formStart = ("<div class=\"row\"><div class=\"span10 offset1\">"+newline+
			"<form method=\"GET\" action=\"find\">"+newline+
			"\t<input type=\"hidden\" name=\"kind\" value=\"");
	protected final String tableHead = ("\"/>"+newline+
			"\t<table class=\"table borderless-table classifiers-table\">"+newline+
			"\t\t<thead>"+newline+
			"\t\t\t<tr>"+newline+
			"\t\t\t\t<th></th>"+newline+
			"\t\t\t\t<th>Classifier</th>"+newline+
			"\t\t\t\t<th>Value</th>"+newline+
			"\t\t\t</tr>"+newline+
			"\t\t</thead>"+newline+
			"\t\t<tbody>"+newline+
			"\t\t\t");
	protected final String rowIndent = (newline+
			"\t\t\t\t\t");
	protected final String hiddenCsFieldStart = (newline+
			"\t\t\t\t\t\t<input type=\"hidden\" name=\"cs");
	protected final String valueAttrMiddle = ("\" value=\"");
	// categorySignature
	protected final String hiddenFieldEnd = ("\" />"+newline+
			"\t\t\t\t\t");
	protected final String checkboxRowStart = (		   "\t\t\t\t\t\t"+newline+
			"\t\t\t\t\t<tr>"+newline+
			"\t\t\t\t\t\t<td><input type=\"checkbox\" name=\"cat\" value=\"");
	// i, which is zero-based category number
	protected final String checkboxCellEnd = ("\"></td>"+newline+
			"\t\t\t\t\t\t<td>");
	// category title
	protected final String titleCellEnd = ("</td>"+newline+
			"\t\t\t\t\t\t<td>"+newline+
			"\t\t\t\t\t\t\t");
	// category value
	protected final String commentStart = (newline+
			"\t\t\t\t\t\t\t<!--");
	// categorySignature again
	protected final String rowEnd = ("!-->"+newline+
			"\t\t\t\t\t\t</td>"+newline+
			"\t\t\t\t\t</tr>");
	protected final String formFooter = (newline+
			"\t\t</tbody>"+newline+
			"\t</table>"+newline+
			"\t<input type=\"submit\" class=\"btn btn-primary\" value=\"Find similar\">"+newline+
			"\t<!--"+newline+
			"\t<fieldset>"+newline+
			"\t\t<div class=\"clearfix\">"+newline+
			"\t\t\t<label></label>"+newline+
			"\t\t\t<div class=\"input\">"+newline+
			"\t\t\t</div>"+newline+
			"\t\t</div>"+newline+
			"\t</fieldset>"+newline+
			"\t-->"+newline+
			"</form>"+newline+
			"</div></div>");
	protected final String trailingNewline = newline;

	public String renderClassifierForm (Object argsBox) {
		StringBuffer buf = new StringBuffer();
		Map templateEntries = (Map) argsBox;
		ErrorLog error = (ErrorLog) templateEntries.get("error");
		ErrorLogClassifier classifier = (ErrorLogClassifier) templateEntries.get(ErrorLogClassifier.class.getName());
		// Without a classifier only the trailing newline is returned. With a classifier but no
		// error, the form is still written, with an empty kind and no rows, because the loop
		// condition tests error first.
		if (classifier != null) {
			buf.append(formStart);
			buf.append((error != null ? "like" : ""));
			buf.append(tableHead);
			for (int i = 0 ; error != null && i < error.getMaxCategories() ; i++) {
				// A category is shown when either its value or its signature is present, so shown
				// indices can have gaps; for example, only rows 0 and 2 appear when category 1 has
				// neither.
				if (error.getCategoryValue(i) != null || error.getCategorySignature(i) != null) {
					buf.append(rowIndent);
					if (error != null) {
						// For i = 2 this writes a hidden field named cs2 holding the escaped
						// signature, and the checkbox below gets value 2, so a submitted cat
						// number matches the cs field with the same index.
						buf.append(hiddenCsFieldStart);
						buf.append(i);
						buf.append(valueAttrMiddle);
						buf.append(escapeHtml(error.getCategorySignature(i)));
						buf.append(hiddenFieldEnd);
					}
					buf.append(checkboxRowStart);
					buf.append(i);
					buf.append(checkboxCellEnd);
					buf.append(escapeHtml(classifier.getCategoryTitle(i)));
					buf.append(titleCellEnd);
					buf.append(escapeHtml(error.getCategoryValue(i)));
					buf.append(commentStart);
					buf.append(escapeHtml(error.getCategorySignature(i)));
					buf.append(rowEnd);
				}
			}
			buf.append(formFooter);
		}
		buf.append(trailingNewline);
		return buf.toString();
	}
}

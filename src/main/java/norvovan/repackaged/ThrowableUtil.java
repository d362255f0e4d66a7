package norvovan.repackaged;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Renders throwables as lines of text.
 */
public class ThrowableUtil {

	/** @return the stack trace as lines, as printStackTrace writes them; null for null */
	public static String[] toStringArray(Throwable t) {
		if (t == null)
			return null;
		StringWriter out = new StringWriter();
		t.printStackTrace(new PrintWriter(out));
		return out.toString().split("\r?\n");
	}
}

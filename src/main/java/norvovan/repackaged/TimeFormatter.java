package norvovan.repackaged;

/**
 * Formats durations for people to read.
 */
public class TimeFormatter {

	/** @return e.g. "2 d 3 h 4 min 5 s" */
	public static String formatDuration(long millis) {
		long s = millis / 1000;
		long d = s / 86400, h = s / 3600 % 24, min = s / 60 % 60;
		StringBuilder buf = new StringBuilder();
		if (d > 0)
			buf.append(d).append(" d ");
		if (d > 0 || h > 0)
			buf.append(h).append(" h ");
		if (d > 0 || h > 0 || min > 0)
			buf.append(min).append(" min ");
		return buf.append(s % 60).append(" s").toString();
	}
}

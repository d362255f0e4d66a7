/*
 * Turns the events of a log sink into text, one line per event in the sink's order, and returns
 * the StringBuilder so the caller can append more. A given formatter alone shapes each line.
 * Otherwise a fixed layout of timestamp, level, logger name and message is used, followed by any
 * stack trace lines.
 */
package norvovan.repackaged;

import com.norvovan.connector.LogFormatter;
import com.norvovan.connector.LoggingEvent;
import com.norvovan.connector.impl.DefaultLogSink;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes the events of a log sink as plain text, one line per event.
 */
public class LogTextWriter {

    public static StringBuilder format(DefaultLogSink logSink, LogFormatter formatter) {
        StringBuilder buf = new StringBuilder();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        for (LoggingEvent e : logSink.getEvents()) {
            if (formatter != null) {
                buf.append(formatter.formatEvent(e)).append('\n');
                // In the formatter case no stack trace lines are added here.
                continue;
            }
            buf.append(df.format(new Date(e.getTimeStamp()))).append(' ').append(e.getLevel()).append(" [")
                    .append(e.getLoggerName()).append("] ").append(e.getMessage()).append('\n');
            String[] rep = e.getThrowableStrRep();
            for (int i = 0; rep != null && i < rep.length; i++) {
                buf.append(rep[i]).append('\n');
            }
        }
        return buf;
    }
}

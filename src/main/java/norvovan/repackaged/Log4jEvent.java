package norvovan.repackaged;

import com.norvovan.connector.LoggingEvent;

/**
 * Adapts a log4j event to the connector's LoggingEvent. Every getter reads the wrapped event,
 * except the offset, which is held only in this object.
 */
public class Log4jEvent implements LoggingEvent {

	private static final long serialVersionUID = 1L;

	private org.apache.log4j.spi.LoggingEvent event;

	/**
	 * Stays 0 until setOffsetTime is called.
	 */
	private int offset;

	/**
	 * Create new instance of the event.
	 */
	protected Log4jEvent(org.apache.log4j.spi.LoggingEvent event) {
		// Rejecting null here lets every getter use the wrapped event without a null check.
		if (event == null) {
			throw new IllegalArgumentException("Event argument can not be null.");
		}
		this.event = event;
	}
	

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norvovan.connector.LoggingEvent#getLoggerName()
	 */
	public String getLoggerName() {
		return event.getLoggerName();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norvovan.connector.LoggingEvent#getLevel()
	 */
	public String getLevel() {
		return event.getLevel().toString();
	}
	
	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norvovan.connector.LoggingEvent#getLevelAsInt()
	 */
	public int getLevelAsInt() {
		// Log4j levels are reduced to LogLevel ordinals. Any value other than the five listed,
		// such as TRACE or a custom level, is reported as TRACE.
		switch(event.getLevel().toInt()) {
		case org.apache.log4j.Priority.DEBUG_INT: return LoggingEvent.LogLevel.DEBUG.ordinal();
		case org.apache.log4j.Priority.INFO_INT: return LoggingEvent.LogLevel.INFO.ordinal();
		case org.apache.log4j.Priority.WARN_INT: return LoggingEvent.LogLevel.WARN.ordinal();
		case org.apache.log4j.Priority.ERROR_INT: return LoggingEvent.LogLevel.ERROR.ordinal();
		case org.apache.log4j.Priority.FATAL_INT: return LoggingEvent.LogLevel.FATAL.ordinal();
		default: return LoggingEvent.LogLevel.TRACE.ordinal();
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norvovan.connector.LoggingEvent#getMessage()
	 */
	public String getMessage() {
		Object message = event.getMessage();
		// A null message stays null instead of becoming the text "null".
		return message != null ? message.toString() : null;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norvovan.connector.LoggingEvent#getNode()
	 */
	public String getNode() {
		return null; // log4j framework does not provide this
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norvovan.connector.LoggingEvent#getThreadName()
	 */
	public String getThreadName() {
		return event.getThreadName();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norvovan.connector.LoggingEvent#hasThrowable()
	 */
	public boolean hasThrowable() {
		// Reports a throwable only when log4j can supply its string form.
		return event.getThrowableStrRep() != null;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norvovan.connector.LoggingEvent#getThrowableStrRep()
	 */
	public String[] getThrowableStrRep() {
		return event.getThrowableStrRep();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norvovan.connector.LoggingEvent#getTimeStamp()
	 */
	public long getTimeStamp() {
		return event.timeStamp;
	}

	/**
	 * Set offset time of this event.
	 * @param offset
	 */
	public void setOffsetTime(int offset) {
		this.offset = offset;
	}

	/**
	 * Returns the offset time set by {@link #setOffsetTime(int)}.
	 */
	public int getOffsetTime() {
		return offset;
	}
}

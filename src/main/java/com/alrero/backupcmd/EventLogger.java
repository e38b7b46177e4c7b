package com.alrero.backupcmd;

/**
 * Forwards events to an event log and to a listener.
 */
public class EventLogger extends BaseEventListener implements LogEventListener {
	private EventLog eventLog;
	private LogListener listener;
	private String logName;

	public EventLogger(EventLog eventLog, LogListener listener, String logName) {
		this.eventLog = eventLog;
		this.listener = listener;
		this.logName = logName;
	}

	/**
	 * Passing null stops listener notifications without error.
	 */
	public final void setListener(LogListener listener) {
		this.listener = listener;
	}

	/**
	 * Called during information event trigger with minimum logging level.
	 * @param event setting event trigger signal in Event class.
	 */
	public final void infoEvent(com.ixdaria.afc.event.EventMessage event) {
		// Events that are not CategoryEvent are logged with an empty category.
		String category = "";
		if (event instanceof CategoryEvent) {
			category = ((CategoryEvent) event).getCategory();
		}

		writeLog(category, event.toString(), "INFO");
	}

	/**
	 * Called during warning event trigger with moderate logging level.
	 * 
	 * @param event setting event trigger signal in Event class.
	 */
	public void warnEvent(com.ixdaria.afc.event.EventMessage event) {
		String category = "";
		if (event instanceof CategoryEvent) {
			category = ((CategoryEvent) event).getCategory();
		}
		
		writeLog(category, event.toString(), "WARN");
	}

	/**
	 * Called during error event trigger with maximum logging level.
	 * 
	 * @param event setting event trigger signal in Event class.
	 */
	public void errorEvent(com.ixdaria.afc.event.EventMessage event) {
		String category = "";
		if (event instanceof CategoryEvent) {
			category = ((CategoryEvent) event).getCategory();
		}
		
		writeLog(category, event.toString(), "ERROR");
	}

	/**
	 * Event listener to log detail events with available category and level.
	 */
	public final void categorizedEvent(com.ixdaria.afc.event.EventMessage event) {
		// Events that are not CategoryEvent get an empty category and an empty level.
		String category = "";
		String level = "";
		if (event instanceof CategoryEvent) {
			category = ((CategoryEvent) event).getCategory();
			level = ((CategoryEvent) event).getLevel();
		}
		writeLog(category, event.toString(), level);
	}

	/**
	 * Logs the event with its category at INFO level.
	 */
	public final void logEvent(com.ixdaria.afc.event.EventMessage event) {
		String category = "";
		if (event instanceof CategoryEvent) {
			category = ((CategoryEvent) event).getCategory();
		}
		writeLog(category, event.toString(), "INFO");
	}

	/**
	 * Passes the event only to the listener, at INFO level.
	 */
	public final void logMessage(com.ixdaria.afc.event.EventMessage event) {
		// This message never reaches eventLog, only the listener.
		notifyListener(event.toString(), "INFO");
	}

	/**
	 * eventLog may be null. The listener is still notified whether or not eventLog is set.
	 */
	private void writeLog(String category, String message, String level) {
		if (eventLog != null) {
			eventLog.write(category, message, level, logName);
		}

		notifyListener(message, level);
	}

	private void notifyListener(String message, String level) {
		if (listener != null) {
			listener.onLog(message, level);
		}
	}
}

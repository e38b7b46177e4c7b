/*
 * Holds the outcome of one operation: the constructor sets a label, an optional exception and
 * identifying values, and setDetails can attach operation details later. toString joins whichever
 * of these are non-null into one line for logging.
 */
package com.alrero.backupcmd;

public final class OperationResult {
	private String label;
	private Exception error;

	private String instanceId;
	private String name;
	private String[] arguments;
	private String status;
	private boolean succeeded;
	
	private String operation;
	private String target;
	private ArrayUtil[] items;
	private int count;
	private boolean retryable;

	/**
	 * Fields not passed in here start as null, false or 0, so toString skips them until setDetails
	 * fills them.
	 */
	public OperationResult(String l, Exception err, String id, String n,
			String[] ags) {
		status = null;
		succeeded = false;
		operation = null;
		target = null;
		items = null;
		count = 0;
		retryable = false;
		
		label = l;
		error = err;
		instanceId = id;
		name = n;
		arguments = ags;
	}

	public final String getLabel() {
		return label;
	}

	public final String getInstanceId() {
		return instanceId;
	}

	public final String getName() {
		return name;
	}
	public final String[] getArguments() {
		return arguments;
	}
	
	/**
	 * Replaces all five detail fields at once. A null operate hides the whole detail part of
	 * toString.
	 */
	public final void setDetails(String operate, String tag, ArrayUtil[] items2,
			int time, boolean back) {
		operation = operate;
		target = tag;
		items = items2;
		count = time;
		retryable = back;
	}
	
	
	public final String getTarget() {
		return target;
	}

	
	public final ArrayUtil[] getItems() {
		return items;
	}

	
	public final int getCount() {
		return count;
	}
	public final boolean isRetryable() {
		return retryable;
	}

	@Override
	public final String toString() {
		String s = "";
		if (label != null) {
			s = s + "[" + label + "]";
		}
		if (error != null) {
			s = s + " E: " + error.getClass().getName();
			// When a cause exists, its text is shown instead of the message. Its stack trace is
			// also printed to standard error every time toString runs.
			if (error.getCause() != null) {
				s = s + " (Cause: " + error.getCause().toString() + ")";
				error.getCause().printStackTrace();
			} else if (error.getMessage() != null) {
				s = s + " (Fault: " + error.getMessage() + ")";
			}
		}
		if (instanceId != null) {
			s = s + ", I: " + instanceId;
		}
		if (name != null) {
			s = s + ", N: " + name;
		}
		if (arguments != null) {
			s = s + ", M";
			String[] strings = arguments;int i = strings.length;
			for (int j = 0; j < i; j++) {
				String arg = strings[j];
				s = s + ": " + arg + " ";
			}
		}
		if (status != null) {
			s = s + ", R: " + status + " (" + succeeded + ")";
		}
		if (operation != null) {
			s = s + ", Q: " + operation;
			// Target, count, retry flag and items are written only when both target and items are
			// non-null. For example, with operation "copy" but null items, the output ends at ",
			// Q: copy".
			if ((target != null) && (items != null)) {
				s = s + " - " + target + " (" + count + " , " + retryable
						+ ")";
				
				for (ArrayUtil item : items) {
					s = s + ": " + item.toString() + " ";
				}
			}
		}
		return s;
	}
}

/*
 * Sends a report for any uncaught exception, then passes it to the default handler that was
 * installed when this object was created.
 */
package com.braravel.comm;

class ReportExceptionHandler implements Thread.UncaughtExceptionHandler {
	final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Tracert.reportError("uncaughtException", ex);
		if (previous != null)
			previous.uncaughtException(thread, ex);
	}

}

package com.braravel.comm;

class ReportExceptionHandler implements Thread.UncaughtExceptionHandler {

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Tracert.reportError("uncaughtException", ex);
	}

}

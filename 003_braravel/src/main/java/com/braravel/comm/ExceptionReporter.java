/*
 * Runs on its own thread to build a text report holding the throwable's message and stack trace,
 * then posts it under the tag through Tracert.doReport. A network failure while posting only
 * prints that failure's stack trace.
 */
package com.braravel.comm;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

final class ExceptionReporter implements Runnable {
	final Throwable throwable;
	final String tag;

	ExceptionReporter(Throwable throwable, String tag) {
		this.throwable = throwable;
		this.tag = tag;
	}

	@Override
	public void run() {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			pw.write("exception message:");
			// String.valueOf writes the text "null" for a throwable without a message instead of
			// throwing.
			pw.write(String.valueOf(throwable.getMessage()));
			pw.write("\r\n");
			pw.write("stack:");
			throwable.printStackTrace(pw);

			Tracert.doReport(tag, sw.toString());

		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

}

/*
 * Groups three static concerns: leveled logging to the Android log, mirrored to an optional
 * callback and silent unless logEnable is set; running statistics for encode durations; and
 * posting error reports over HTTP. handleException and reportError start a thread running
 * ExceptionReporter, which calls doReport to post the tag, a device description and the message as
 * a form. init installs the uncaught-exception handler once, so crashes take the same reporting
 * path.
 */
package com.braravel.comm;

import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Tracert {

	public static final int LEVEL_INFO = 0;
	public static final int LEVEL_WARN = 1;
	public static final int LEVEL_ERROR = 2;

	public static boolean logEnable = false;
	public static boolean REPORT_ERROR = true;

	private static TracertCallback _callback;

	public static int lastH264EncodeDuration = 0;
	public static int meanH264EncodeDuration = 0;
	public static int allH264EncodeTime = 0;

	public static void reset() {
		lastH264EncodeDuration = 0;
		meanH264EncodeDuration = 0;
		allH264EncodeTime = 0;
		allH264EncodeCount = 0;
	}

	private static int allH264EncodeCount = 0;

	/**
	 * Keeps a running sum and count, and the mean is their integer quotient: durations 10 and 15
	 * give total 25, count 2, mean 12.
	 */
	public static void updateLastH264EncodeDuration(int duration) {
		lastH264EncodeDuration = duration;
		allH264EncodeCount++;
		allH264EncodeTime += duration;
		meanH264EncodeDuration = allH264EncodeTime / allH264EncodeCount;

		Log.i("X264 Encode", String.format("current=%d ms,mean=%d ms, total=%d",
				duration, meanH264EncodeDuration, allH264EncodeTime));
	}

	public static void setCallback(TracertCallback callback) {
		_callback = callback;
	}

	public static void i(String tag, String msg) {
		println(LEVEL_INFO, tag, msg);
	}

	public static void e(String tag, String msg) {
		println(LEVEL_ERROR, tag, msg);
	}

	public static void w(String tag, String msg) {
		println(LEVEL_WARN, tag, msg);
	}

	public static void println(int level, String tag, String msg) {
		// While disabled, the callback is skipped as well, not just the Android log.
		if (!logEnable)
			return;
		switch (level) {
		case LEVEL_WARN:
			Log.w(tag, msg);
			break;
		case LEVEL_ERROR:
			Log.e(tag, msg);
			break;
		case LEVEL_INFO:
		// Any level other than warn or error, including unknown values, logs as info.
		default:
			Log.i(tag, msg);
			break;
		}

		if (_callback != null) {
			_callback.println(level, tag, msg);
		}
	}

	/**
	 * Where reports are posted: the system property braravel.report.url, read once.
	 */
	static final String REPORT_URL = System.getProperty("braravel.report.url",
			"http://203.0.113.10:18090/LogService/report");

	static void doReport(String tag, String msg) throws IOException {
		// A new client is made for each report, and its connection manager is shut down in finally
		// even when execute throws.
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(REPORT_URL);
		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		nvp.add(new BasicNameValuePair("tag", tag));
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("model:%s\r\n",Build.MODEL));
		sb.append(String.format("sdk:%s\r\n",Build.VERSION.SDK));
		sb.append(String.format("release:%s\r\n",Build.VERSION.RELEASE));
		sb.append(String.format("model:%s\r\n",Build.MODEL));
		sb.append("msg:\r\n");
		sb.append(msg);
		
		nvp.add(new BasicNameValuePair("msg", sb.toString()));
		// Both fields are form-encoded as UTF-8; the response is never read.
		post.setEntity(new UrlEncodedFormEntity(nvp, "UTF-8"));
		try {
			client.execute(post);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	public static void reportError(String tag, Throwable throwable) {
		new Thread(new ExceptionReporter(throwable, tag)).start();
	}

	private static ReportExceptionHandler s_ReportExceptionHandler;

	/**
	 * Synchronized with the null check, so concurrent calls install only one handler. The handler
	 * records the previous default in its field initializer, so it is built before it replaces
	 * that default. Any exception from installing it is ignored.
	 */
	public synchronized static void init() {
		try {
			if (s_ReportExceptionHandler == null) {
				s_ReportExceptionHandler = new ReportExceptionHandler();
				Thread.setDefaultUncaughtExceptionHandler(s_ReportExceptionHandler);
			}
		} catch (Exception ex) {

		}
	}

	/**
	 * The stack trace is always printed; the network report is sent only while REPORT_ERROR is
	 * true.
	 */
	public static void handleException(String tag, Exception ex) {
		ex.printStackTrace();
		if (REPORT_ERROR) {
			reportError(tag, ex);
		}
	}
}

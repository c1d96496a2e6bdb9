/*
 * Sends log messages to Android's Log by level and then to an optional callback, both only while
 * logEnable is true. It also keeps running H.264 encode timing figures in static fields: the last
 * duration, the total and an integer mean. All state is static, so every caller shares one switch,
 * one callback and one set of figures.
 */
package com.braravel.comm;

import android.util.Log;

public class Tracert {
	public final static int LEVEL_INFO = 0;
	public final static int LEVEL_WARN = 1;
	public final static int LEVEL_ERROR = 2;
	/**
	 * When false, println returns before both the Android log and the callback.
	 */
	public static boolean logEnable = true;
	public static int lastH264EncodeDuration = 0;
	public static int meanH264EncodeDuration = 0;
	public static int allH264EncodeTime = 0;
	private static int allH264EncodeCount = 0;
	
	public interface TracertCallback {
		void println(int level, String tag, String msg);
	}
	
	public static void reset() {
		lastH264EncodeDuration = 0;
		meanH264EncodeDuration = 0;
		allH264EncodeTime = 0;
		// The count is cleared too, so the next mean is taken over new durations only.
		allH264EncodeCount = 0;
	}
	
	public static void updateLastH264EncodeDuration(int value) {
		lastH264EncodeDuration = value;
		// The count rises before the division, so it is never zero there; durations 30 then 51
		// give total 81 and mean 40 by integer division.
		allH264EncodeCount++;
		allH264EncodeTime += value;
		meanH264EncodeDuration = allH264EncodeTime / allH264EncodeCount;
		Log.i("X264 Encode", String.format("current=%d ms,mean=%d ms, total=%d", lastH264EncodeDuration, meanH264EncodeDuration, allH264EncodeTime));
	}
	
	private static TracertCallback _callback;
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
		if (!logEnable) {
			return;
		}
		switch (level) {
		    // Any level other than warn or error logs as info, yet the callback still gets the
		    // level as passed.
		    default:
		        Log.i(tag, msg);
		        break;
		    case LEVEL_WARN:
		    	Log.w(tag, msg);
		    	break;
		    case LEVEL_ERROR:
		    	Log.e(tag, msg);
		    	break;
		}		
		// The callback runs after the Android log call, on the caller's thread.
		if (_callback != null) {
			_callback.println(level, tag, msg);
		}
	}
}

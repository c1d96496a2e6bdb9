package com.braravel.comm;

/**
 * Receives every line Tracert logs while logging is enabled.
 */
public interface TracertCallback {
	void println(int level, String tag, String msg);
}

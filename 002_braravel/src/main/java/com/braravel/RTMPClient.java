/*
 * Wraps one native RTMP session named by an integer handle, with each instance method forwarding
 * that handle to a static native function. The static block loads the native library before any of
 * these run. The expected order is prepare, then setupURL and options such as setLinkFlag or
 * enableWrite, then connect and connectStream, then read, write or sendPacket, and last close or
 * release. _handle and _closed record what teardown is still due.
 */
package com.braravel;

import android.util.Log;

import com.braravel.comm.RtmpException;

import java.io.IOException;

public class RTMPClient {

	static {
		System.loadLibrary("MediaKit");
	}
	
	/**
	 * Starts true because nothing is connected yet; connect clears it and close sets it again, so
	 * release calls close only for an open session.
	 */
	private boolean _closed = true;
	/**
	 * Zero means no session is allocated, so prepare must run before setupURL or any setter, which
	 * would otherwise pass 0.
	 */
	private int _handle;
	private String _url;
	public final static int RTMP_LF_LIVE = 0x0002;

	public int handle() {
		return _handle;
	}

	public void setupURL(String url) {
		_url = url;
		RTMPSetupURL(_handle, url);
	}

	public void prepare() {
		// Re-preparing closes and frees the earlier session before allocating a new one, so the
		// old native session is not left behind.
		if (_handle != 0) {
			RTMPClose(_handle);
			RTMPFree(_handle);
		}
		// Alloc and then Init must both run on the new handle before a URL or option is set.
		_handle = RTMPAlloc();
		RTMPInit(_handle);
	}

	public void enableWrite() {
		RTMPEnableWrite(_handle);
	}

	public void setLinkFlag(int flag) {
		RTMPSetLinkFlag(_handle, flag);
	}

	public void setLinkTimeoutS(int seconds) {
		RTMPSetLinkTimeoutS(_handle, seconds);
	}

	public void SetBufferMS(int ms) {
		RTMPSetBufferMS(_handle, ms);
	}

	public void connect() throws IOException {
		// A native result of 0 means failure; the stored URL goes into the message, and it reads
		// null if setupURL was never called.
		if (RTMPConnect(_handle) == 0) {
			throw new IOException("cannot connect to:" + _url);
		}
		// Only a successful connect marks the session open, which is what release checks before
		// closing.
		_closed = false;
	}

	public boolean connected() {
		return RTMPIsConnected(_handle);
	}

	public int read(byte[] bytes, int offset, int count) {
		return RTMRead(_handle, bytes, offset, count);
	}

	public int write(byte[] buffer, int offset, int count) {
		return RTMPWrite(_handle, buffer, offset, count);
	}

	public void connectStream() throws RtmpException {
		// Same zero-means-failure rule as connect, reported as RtmpException; _closed is not
		// changed here.
		if (RTMPConnectStream(_handle) == 0) {
			throw new RtmpException("Connect Stream error!");
		}
	}

	public void sendPacket(int packetType, byte[] data, int offset, int size, int timestamp) {
		RTMPWritePacket(_handle, packetType, data, offset, size, timestamp);
	}
	
	public void release() {
		// A second release does nothing because the first one set _handle to 0.
		if (_handle != 0) {
			if (!_closed) {
				close();
			}
			RTMPFree(_handle);
			// Zeroing after the free keeps close and a later release from passing the freed handle
			// on.
			_handle = 0;
		}
	}

	public void close() {
		// close leaves the handle allocated, so prepare or release must still free it.
		if (_handle != 0) {
			RTMPClose(_handle);
			_closed = true;
		}
	}
	
	private void test() {
		int handle = RTMPAlloc();
		RTMPInit(handle);
		RTMPSetupURL(handle, "rtmp://192.168.56.1/live/abc");
		RTMPConnect(handle);
		byte[] bs = new byte[2048];
		int ret = RTMPConnectStream(handle);
		Log.i("dd", String.format("%d", ret));
		ret = RTMRead(handle, bs, 0, bs.length);
		Log.i("dd", String.format("%d", ret));
		Log.i("dd", String.format("%d", ret));
	}
	
	/**
	 * Static bindings that take a handle from RTMPAlloc; ElapsedTimer also calls RTMPGetTime from
	 * here as its clock.
	 */
	public native static int RTMPAlloc();
	public native static int RTMPFree(int handle);
	public native static int RTMPInit(int handle);
	public native static int RTMPClose(int handle);
	public native static int RTMPGetTime();
	public native static int RTMPSetupURL(int handle, String url);
	public native static void RTMPEnableWrite(int handle);
	public native static void RTMPSetLinkFlag(int handle, int flag);
	public native static void RTMPSetLinkTimeoutS(int handle, int seconds);
	public native static void RTMPSetBufferMS(int handle, int ms);
	public native static int RTMPConnect(int handle);
	public native static int RTMPConnectStream(int handle);
	public native static boolean RTMPIsConnected(int handle);
	public native static int RTMPWrite(int handle, byte[] bytes, int offset, int count);
	public native static int RTMRead(int handle, byte[] bytes, int offset, int count);
	public native static int RTMPWritePacket(int handle, int packetType, byte[] data, int offset, int size, int timestamp);
	public native static int Test();
}

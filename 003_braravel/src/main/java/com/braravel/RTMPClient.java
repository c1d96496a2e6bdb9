/*
 * Wraps one native RTMP session, identified only by the int handle from RTMPAlloc, and forwards
 * each call to a static native function in the MediaKit library. The expected order is prepare,
 * then setupURL and the link options, then connect and connectStream, then read, write or
 * sendPacket, and finally close or release. A private state field goes from closed to connected to
 * streaming, so close issues the native close only once per opened session.
 */
package com.braravel;

import android.util.Log;

import com.braravel.comm.RtmpException;

import java.io.IOException;

public class RTMPClient {
	public final static int RTMP_LF_LIVE = 0x0002;
	private String _url;
	/**
	 * Zero means no native session is held; prepare and release check it to decide whether
	 * anything must be closed or freed.
	 */
	private int _handle;
	
	private int STATE_CLOSED = 0;
	private int STATE_CONNECTED = 1;
	private int STATE_STREAMING = 2;
	private int _state = STATE_CLOSED;

	public RTMPClient() {
	}

	public int handle() {
		return _handle;
	}

	public void setupURL(String url) {
		_url = url;
		RTMPSetupURL(_handle, _url);
	}

	public void prepare() {
		// Calling prepare again closes and frees any earlier session first, so repeated connection
		// attempts replace the old handle.
		if (_handle != 0) {
			RTMPClose(_handle);
			RTMPFree(_handle);
		}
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
	
	public void SetBufferMS(int millis) {
		RTMPSetBufferMS(_handle, millis);
	}

	public void connect() throws IOException {

		// A native result of zero counts as failure; any other value counts as success.
		if (RTMPConnect(_handle) == 0) {
			throw new IOException("cannot connect to:" + _url);
		}
		
		_state= STATE_CONNECTED;
	}

	public boolean connected() {
		return RTMPIsConnected(_handle);
	}
	
	public int read(byte[] data,int off,int len){
	   return RTMRead(_handle,data,off,len);
	}
	
	public int write(byte[] data,int off,int len) {
		return RTMPWrite(_handle,data,off,len);
	}

	public void connectStream() throws RtmpException {

		if (RTMPConnectStream(_handle) == 0) {
			throw new RtmpException("Connect Stream error!");
		}
		
		_state = STATE_STREAMING;
	}
	
	public void sendPacket(int packetType,byte[] data,int off,int len,int timestamp){
	    RTMPWritePacket(_handle, packetType, data,off, len, timestamp);
	}

	public void release() {
		// After freeing, the handle is set to zero, so a second release does nothing.
		if (_handle != 0) {
			close();
			RTMPFree(_handle);
			_handle = 0;
		}
	}

	public void close() {
		// The state check keeps a later release from closing a session that close already ended.
		if (_handle == 0 || _state== STATE_CLOSED) return;
		
		RTMPClose(_handle);
		
		_state= STATE_CLOSED;

	}

	private void test() {
		int handle = RTMPAlloc();
		RTMPInit(handle);
		String url = "rtmp://192.168.56.1/live/abc";
		RTMPSetupURL(handle, url);
		RTMPConnect(handle);
		byte[] buffer = new byte[2048];
		int hr = RTMPConnectStream(handle);
		Log.i("dd", String.format("%d", hr));
		int count = RTMRead(handle, buffer, 0, buffer.length);
		Log.i("dd", String.format("%d", count));
		Log.i("dd", String.format("%d", count));
	}

	public static native int RTMPAlloc();

	public static native int RTMPFree(int handle);

	public static native int RTMPInit(int handle);

	public static native int RTMPClose(int handle);

	public static native int RTMPGetTime();

	public static native int RTMPSetupURL(int handle, String url);

	public static native void RTMPEnableWrite(int handle);
	
	public static native void RTMPSetLinkFlag(int handle,int flag);
	
	public static native void RTMPSetLinkTimeoutS(int handle,int seconds);
	
	public static native void RTMPSetBufferMS(int handle,int millis);

	public static native int RTMPConnect(int handle);

	public static native int RTMPConnectStream(int handle);

	public static native boolean RTMPIsConnected(int handle);

	public static native int RTMPWrite(int handle, byte[] buf, int offset,
			int count);

	public static native int RTMRead(int handle, byte[] buf, int offset,
			int count);

	public static native int RTMPWritePacket(int handle, int type,
			byte[] body, int offset, int size, int timestamp);

	public static native int Test();

	static {
		System.loadLibrary("MediaKit");
	}
}

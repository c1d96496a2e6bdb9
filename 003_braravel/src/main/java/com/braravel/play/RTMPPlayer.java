/*
 * Runs one playback session on its own thread. startPlay starts a thread running a PlayRunnable,
 * and runPlayer wraps playSession, which connects with retries, reads FLV from the RTMP client and
 * routes audio and video tags to the two renderers. Status changes are posted as notifier tasks to
 * a Handler created with the player, so listener callbacks run on the constructing thread's
 * looper. The volatile playing flag is the stop signal shared between threads: stopPlay clears it,
 * closes the client and waits briefly. playSession's finally block always stops both renderers,
 * releases the client and posts the stopped notice.
 */
package com.braravel.play;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.braravel.RTMPClient;
import com.braravel.comm.AudioTag;
import com.braravel.comm.FlvFlags;
import com.braravel.comm.FlvHeader;
import com.braravel.comm.MediaTag;
import com.braravel.comm.RtmpException;
import com.braravel.comm.ScriptTag;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.comm.VideoTag;
import com.braravel.stream.FlvInputStream;

import java.io.IOException;
import java.util.HashMap;

public class RTMPPlayer {

	final String tag = RTMPPlayer.class.getSimpleName();
	final int retryCount = 3;
	RTMPClient client;
	String url;
	volatile boolean playing = false;
	Thread playThread;
	SurfaceHolder surfaceHolder;
	Context context;
	Handler handler = new Handler();
	PlayerListener listener;
	VideoRender videoRenderer;
	AudioRenderer audioRenderer;
	PlaybackClock clock = new PlaybackClock();

	private boolean screenOnWhilePlaying = true;

	/**
	 * Milliseconds of media the renderers buffer before playing; setBufferTime never lets it go
	 * below 2000.
	 */
	int bufferTime = 2000;

	public RTMPPlayer(Context context) {
		this.context = context;

		Tracert.init();

		videoRenderer = new VideoRender(this);
		audioRenderer = new AudioRenderer(this);
	}

	public void setSurface(SurfaceHolder surface) {
		this.surfaceHolder = surface;
	}

	public SurfaceHolder getSurface() {
		return this.surfaceHolder;
	}

	public void setVolume(float volume) {
		audioRenderer.setVolume(volume);
	}

	public void setBufferTime(int value) {
		if (value < 2000)
			value = 2000;
		bufferTime = value;
	}

	private MediaTag readTag(FlvInputStream in) throws IOException {
		MediaTag tag = null;
		// In FLV, each tag comes after the four-byte size of the tag before it.
		int previousTagSize = in.readInt();
		// No data after the size field is an I/O error, and the read loop treats it as a dropped
		// link when the client is no longer connected.
		if (in.available == 0)
			throw new IOException("没有可读数据");
		byte type = in.readByte();

		// FLV tag types: 8 audio, 9 video, 18 script data
		switch (type) {
		case 8:
			tag = new AudioTag();
			break;
		case 9:
			tag = new VideoTag();
			break;
		case 18:
			tag = new ScriptTag();
			break;
		default:
			tag = new MediaTag();
			break;
		}

		tag.prevTagSize = previousTagSize;
		tag.type = type;
		// Tag header order follows FLV: 24-bit data size, 24-bit timestamp, one extended timestamp
		// byte, 24-bit stream id; sampleTime starts equal to timestamp.
		tag.size = in.readInt24();
		tag.sampleTime = tag.timestamp = in.readInt24();
		tag.timestampExt = in.readByte();
		tag.streamId = in.readInt24();

		tag.allocate(tag.size);

		// The body is read into the buffer allocated from the declared size, starting at the tag's
		// data offset.
		in.read(tag.getArray(), tag.getDataOffset(), tag.size);

		tag.parse();

		Tracert.i(this.tag, String.format(
				"recv tag type:%d,size:%d, timestamp:%d", tag.type, tag.size,
				tag.timestamp));

		return tag;
	}

	private void playStream() throws IOException {

		clock.begin();
		client.handle();
		FlvInputStream reader = new FlvInputStream(client);
		postPlaying();
		// Scans byte by byte for the three-byte FLV signature and discards what comes before it;
		// after a partial match the scan resumes with the next byte read.
		while (isPlaying()) {
			byte b0 = reader.readByte();

			if (b0 == FlvHeader.signature[0]) {
				byte b1 = reader.readByte();
				if (b1 == FlvHeader.signature[1]) {
					byte b2 = reader.readByte();
					if (b2 == FlvHeader.signature[2])
						break;
				}
			}
		}

		FlvHeader header = new FlvHeader();

		// If playback stops during the scan, no header is read and the session ends.
		if (!isPlaying())
			return;

		header.flags = new FlvFlags();
		header.flags.version = reader.readByte();
		header.flags.flagBits = reader.readByte();
		header.flags.audioFlag = (header.flags.flagBits & 32) != 0;
		header.flags.videoFlag = (header.flags.flagBits & 128) != 0;
		header.flags.dataOffset = reader.readInt();

		MediaTag tag = null;

		audioRenderer.source = header;
		videoRenderer.source = header;

		tag = readTag(reader);

		// A leading script tag sets the video size before the renderers start; any other first tag
		// goes to its renderer after they start, with every non-audio type sent to video.
		if (tag.type == 18) {
			handleMetaData((ScriptTag) tag);
			videoRenderer.start();
			audioRenderer.start();
		} else {
			videoRenderer.start();
			audioRenderer.start();
			if (tag.type == 8) {
				audioRenderer.pushData(header, tag);
			} else {
				videoRenderer.pushData(header, tag);
			}

		}
		try {
			while (isPlaying()) {

				try {

					tag = readTag(reader);

					// Tags of other types are read and then dropped.
					switch (tag.type) {
					case 9:
						videoRenderer.pushData(header, tag);
						break;
					case 8:
						audioRenderer.pushData(header, tag);
						break;
					case 18:
						handleMetaData((ScriptTag) tag);
						break;
					}

				} catch (IOException ex) {
					ex.printStackTrace();
					if (!client.connected()) {
						throw new IOException("连线已经断开");
					} else {
						throw ex;
					}
				} catch (Exception ex) {
					ex.printStackTrace();

					postError(ex);
				}
			}
		} finally {
			// These stops run as soon as reading ends, before playSession's finally stops the
			// renderers again.
			audioRenderer.stop();
			videoRenderer.stop();
		}

	}

	protected void handleMetaData(ScriptTag st) {
		HashMap<String, Object> dict = st.getMetaData();
		if (dict == null)
			return;

		Object h = dict.get("height");
		// Metadata numbers are expected as Double; a missing key counts as zero, and a size of
		// zero or less leaves the renderer's dimension unchanged.
		double d = h == null ? 0 : (Double) h;
		if (d > 0) {
			if (videoRenderer.height != d) {
				videoRenderer.height = (int) d;
			}
		}

		Object w = dict.get("width");
		d = w == null ? 0 : (Double) w;
		if (d > 0) {
			if (videoRenderer.width != d) {
				videoRenderer.width = (int) d;
			}
		}
	}

	private void postStarting() {
		handler.post(new StartingNotifier(this));
	}

	private void postConnecting() {
		handler.post(new ConnectingNotifier(this));
	}

	private void postConnected() {
		handler.post(new ConnectedNotifier(this));
	}

	protected void postVideoStart(VideoParam video) {
		handler.post(new VideoStartNotifier(this, video));

	}

	private void postPlaying() {
		handler.post(new PlayingNotifier(this));
	}

	private void postStopped() {
		handler.post(new StoppedNotifier(this));
	}

	void postError(Exception ex) {
		handler.post(new ErrorNotifier(this, ex));
	}

	private void connectWithRetry() throws RtmpException, IOException,
			InterruptedException {

		int count = 0;
		// When playing is cleared, the loop exits without a connection and without throwing.
		while (isPlaying()) {
			try {

				// Each attempt rebuilds the native session and sets the URL, live flag, 30 s
				// timeout and 2000 ms buffer before connecting; a failure at any step releases the
				// session.
				client.prepare();
				client.setupURL(url);
				client.setLinkFlag(RTMPClient.RTMP_LF_LIVE);
				client.setLinkTimeoutS(30);
				client.SetBufferMS(2000);
				client.connect();
				client.connectStream();

				break;
			} catch (Exception ex) {
				ex.printStackTrace();
				client.release();

				count++;
				// With retryCount 3, the waits after failures 1, 2 and 3 are 2, 4 and 8 seconds,
				// and the fourth failure is rethrown.
				if (count > retryCount) {
					// 超过重试次数
					throw ex;
				} else {
					// 按照尝试次数延迟重试
					Thread.sleep(1000 * (int) Math.pow(2, count));
				}
			}
		}
	}

	final void runPlayer() {
		try {
			playSession();
		} catch (Exception ex) {
			Tracert.handleException("palyer error", ex);
			postError(ex);
		}
	}

	private void playSession() throws RtmpException, IOException,
			InterruptedException {
		// Each session gets a new client; it is null between sessions, and stopPlay checks that
		// before closing.
		client = new RTMPClient();
		try {
			clock.reset();
			postConnecting();
			connectWithRetry();
			postConnected();
			playStream();
		} finally {
			audioRenderer.stop();
			videoRenderer.stop();
			client.release();
			client = null;
			postStopped();
		}
	}

	public boolean isPlaying() {
		// Thread.interrupted also clears the calling thread's interrupt status, so only one check
		// sees a given interrupt.
		return playing && !Thread.interrupted();
	}

	public void setListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void startPlay(String url) {
		this.url = url;
		playing = true;

		playThread = new Thread(new PlayRunnable(this));
		playThread.start();
		postStarting();
	}

	void setKeepScreen(boolean flag) {
		if (surfaceHolder != null) {
			// The screen stays on only when both the flag passed in and the screenOnWhilePlaying
			// setting are true.
			surfaceHolder.setKeepScreenOn(screenOnWhilePlaying && flag);
		}
	}

	public void stopPlay() {
		if (playing) {
			playing = false;
			try {
				if (client != null) {
					client.close();
				}
				// join waits at most three seconds, so stopPlay can return while the play thread
				// is still finishing.
				if (playThread != null)
					playThread.join(3000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public void setScreenOnWhilePlaying(boolean on) {
		screenOnWhilePlaying = on;
	}

}

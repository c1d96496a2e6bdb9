/*
 * Drives RTMP playback: startPlay spawns a thread running runSession, which connects through
 * RTMPClient with retries, after which playLoop reads the FLV byte stream tag by tag, queuing
 * audio tags on the AudioRenderer and video tags on the VideoRenderer while script tags update the
 * video size. The volatile playing flag is the shared stop signal checked by the connect loop, the
 * signature scan and the read loop; stopPlay clears it and closes the client. Listener callbacks
 * are posted through a Handler so they run on the thread that created the player, not on the play
 * thread.
 */
package com.braravel.play;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.braravel.RTMPClient;
import com.braravel.comm.AudioTag;
import com.braravel.comm.FlvHeader;
import com.braravel.comm.FlvTag;
import com.braravel.comm.ScriptTag;
import com.braravel.comm.TagInfo;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.comm.VideoTag;
import com.braravel.comm.RtmpException;
import com.braravel.stream.FlvInputStream;

import java.io.IOException;
import java.util.HashMap;

public class RTMPPlayer {

    final String logTag = RTMPPlayer.class.getSimpleName();

    RTMPClient client;
    String url;
    volatile boolean playing = false;
    Thread playThread;
    PlayerListener listener;
    Context context;
    Handler handler = new Handler();
    boolean screenOnWhilePlaying = true;
    /**
     * Failed connect attempts allowed before the error is rethrown; with 3, the fourth failure
     * ends the session.
     */
    final int maxRetries = 3;
    SurfaceHolder surfaceHolder;
    MediaRenderer audioRenderer;
    VideoRenderer videoRenderer;
    /**
     * Passed to the client as its buffer length on each connect attempt.
     */
    int bufferTimeMs = 5000;

    public RTMPPlayer(Context context) {
        this.context = context;
        videoRenderer = new VideoRenderer(this);
        audioRenderer = new AudioRenderer();
    }

    public void setSurface(SurfaceHolder sh) {
        this.surfaceHolder = sh;
    }

    public SurfaceHolder getSurface() {
        return this.surfaceHolder;
    }

    public void setBufferTime(int milli) {
        this.bufferTimeMs = milli;
    }

    /**
     * Reads one tag: first the 4-byte previous-tag size, then the type byte, 24-bit data size,
     * 24-bit timestamp, extended timestamp byte and 24-bit stream id, then a body of dataSize
     * bytes that the tag parses itself.
     */
    private FlvTag readTag(FlvInputStream is) throws IOException {
        FlvTag tag = null;
        int previousTagSize = is.readInt();
        // No bytes left after the size field is reported as an IOException, which the caller's
        // read loop handles.
        if (is.available == 0) {
            throw new IOException("没有可读数据");
        }
        byte tagType = is.readByte();

        // Types 8, 9 and 18 become audio, video and script tags; any other type stays a plain
        // FlvTag, which the main read loop ignores.
        switch (tagType) {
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
                tag = new FlvTag();
                break;
        }
        tag.previousTagSize = previousTagSize;
        tag.tagType = tagType;
        tag.dataSize = is.readInt24();
        tag.timestamp = is.readInt24();
        tag.timestampExtended = is.readByte();
        tag.streamId = is.readInt24();
        int len = tag.dataSize;
        tag.allocate(len);
        is.read(tag.getBuffer().array(), 0, len);
        tag.parse();
        Tracert.i(logTag, String.format("recv tag type:%d,size:%d", tag.tagType, tag.dataSize));
        return tag;
    }

    private void playLoop() throws IOException {
        client.handle();
        FlvInputStream fis = new FlvInputStream(client);
        notifyPlaying();
        // skip bytes until the FLV signature is found
        while (isPlaying()) {
            if (fis.readByte() == FlvHeader.SIGNATURE[0] &&
                    fis.readByte() == FlvHeader.SIGNATURE[1] &&
                    fis.readByte() == FlvHeader.SIGNATURE[2])
                break;
        }
        FlvHeader header = new FlvHeader();
        if (!isPlaying()) {
            return;
        }
        // After the signature come a version byte, a flags byte and a 4-byte data offset; the next
        // read, in readTag, is the first previous-tag size.
        header.info = new TagInfo();
        header.info.version = fis.readByte();
        header.info.flags = fis.readByte();
        header.info.keyframe = (header.info.flags & 0x20) != 0;
        header.info.valid = (header.info.flags & 0x80) != 0;
        header.info.dataOffset = fis.readInt();
        FlvTag firstTag = null;
        audioRenderer.header = header;
        videoRenderer.header = header;
        firstTag = readTag(fis);
        // Metadata in the first tag is applied before the renderers start, so the video decoder is
        // configured with the stream's width and height instead of the 640x480 defaults.
        if (firstTag.tagType == 18) {
            onMetaData((ScriptTag) firstTag);
            videoRenderer.start();
            audioRenderer.start();
        } else {
            videoRenderer.start();
            audioRenderer.start();
            if (firstTag.tagType == 8) {
                audioRenderer.handleTag(header, firstTag);
            } else {
                videoRenderer.handleTag(header, firstTag);
            }
        }
        // The inner catches keep reading past bad tags: an IOException ends playback only once the
        // client reports it is disconnected, and any other exception is reported to the listener
        // and skipped.
        try {
            while (playing) {
                try {
                    FlvTag tag = readTag(fis);
                    switch (tag.tagType) {
                        case 8:
                            audioRenderer.handleTag(header, tag);
                            break;
                        case 9:
                            videoRenderer.handleTag(header, tag);
                            break;
                        case 18:
                            onMetaData((ScriptTag) tag);
                            break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!client.connected()) {
                        throw new IOException("连线已经断开");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyError(e);
                }
            }
        } finally {
            audioRenderer.stop();
            videoRenderer.stop();
        }
    }

    /**
     * AMF numbers arrive as Double; a missing or non-positive value leaves that dimension
     * unchanged. VideoRenderer reads these fields when it configures its decoder at start.
     */
    protected void onMetaData(ScriptTag tag) {
        HashMap<String, Object> values = tag.getValues();
        if (values == null) {
            return;
        }
        boolean bSizeChanged = false;
        Object h = values.get("height");
        double height = h == null ? 0 : (Double) h;
        if (height > 0 && videoRenderer.videoHeight != height) {
            videoRenderer.videoHeight = (int) height;
            bSizeChanged = true;
        }
        Object w = values.get("width");
        double width = w == null ? 0 : (Double) w;
        if (width > 0 && videoRenderer.videoWidth != width) {
            videoRenderer.videoWidth = (int) width;
            bSizeChanged = true;
        }
    }

    private void notifyStarting() {
        // Posted so keep-screen-on and the listener run on the Handler's thread; listener is read
        // when the Runnable runs, so a listener set after posting still receives it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                setKeepScreenOn(true);
                if (listener == null) {
                    return;
                }
                listener.onStarting();
            }
        });
    }

    private void notifyConnecting() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onConnecting();
            }
        });
    }

    private void notifyConnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onConnected();
            }
        });
    }

    /**
     * Called from VideoRenderer's thread when the decoder reports its output size.
     */
    protected void notifyVideoStart(final VideoParam param) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onVideoStart(param);
                }
            }
        });
    }

    private void notifyPlaying() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onPlaying();
            }
        });
    }

    private void notifyStopped() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setKeepScreenOn(false);
                if (listener == null) {
                    return;
                }
                listener.onStopped();
            }
        });
    }

    /**
     * Shared by the play thread and VideoRenderer, so errors from either reach the listener on the
     * Handler's thread.
     */
    void notifyError(final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                listener.onError(e);
            }
        });
    }


    /**
     * Each attempt repeats the full client setup (prepare, URL, live flag, 30 s timeout, buffer
     * time), and a failed attempt releases the client first. The wait doubles per failure: 2 s
     * after the first, 4 s after the second, 8 s after the third; the fourth failure rethrows. If
     * playing is cleared, the loop ends without connecting.
     */
    private void connectStream() throws RtmpException, IOException, InterruptedException {
        int retries = 0;
        while (isPlaying()) {
            try {
                client.prepare();
                client.setupURL(url);
                client.setLinkFlag(RTMPClient.RTMP_LF_LIVE);
                client.setLinkTimeoutS(30);
                client.SetBufferMS(bufferTimeMs);
                client.connect();
                client.connectStream();
                break;
            } catch (Exception e) {
                e.printStackTrace();
                client.release();
                retries++;
                if (retries > maxRetries) {
                    throw e;
                }
                // exponential back-off before the next attempt
                Thread.sleep(1000 * (int) Math.pow(2, retries));
            }
        }
    }

    /**
     * Each session gets a new client; the finally block stops both renderers, releases the client,
     * nulls it so stopPlay finds none to close, and posts onStopped however the session ended.
     */
    final void runSession() {
        client = new RTMPClient();
        try {
            notifyConnecting();
            connectStream();
            notifyConnected();
            playLoop();
        } catch (Exception e) {
            e.printStackTrace();
            notifyError(e);
        } finally {
            audioRenderer.stop();
            videoRenderer.stop();
            client.release();
            client = null;
            notifyStopped();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void startPlay(String url) {
        this.url = url;
        notifyStarting();
        // Set before the thread starts so connectStream's loop sees playing as true on its first
        // check.
        playing = true;
        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runSession();
            }
        });
        playThread.start();
    }

    /**
     * The screen stays on only when both the caller's preference and the requested state are true.
     */
    private void setKeepScreenOn(boolean on) {
        if (surfaceHolder != null) {
            surfaceHolder.setKeepScreenOn(screenOnWhilePlaying && on);
        }
    }

    public void stopPlay() {
        if (!playing) {
            return;
        }
        // Clearing the flag ends the loops at their next check; the client is then closed and the
        // caller waits up to 3 s for the play thread, returning anyway if it takes longer.
        playing = false;
        try {
            if (client != null) {
                client.close();
            }
            if (playThread != null) {
                playThread.join(3000);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setScreenOnWhilePlaying(boolean on) {
        this.screenOnWhilePlaying = on;
    }
}

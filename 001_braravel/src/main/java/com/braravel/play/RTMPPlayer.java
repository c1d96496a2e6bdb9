/*
 * Plays a live RTMP stream carrying FLV data. startPlay starts a background thread that connects
 * with retries, scans for the FLV header, then reads tags in a loop. Audio tags go to
 * AudioRenderer, video tags to VideoRenderer and script tags to handleMetadata, and each renderer
 * decodes on its own worker thread. State changes reach the listener through notifier runnables
 * posted to a Handler bound to the thread that created the player, in the order starting,
 * connecting, connected, playing, then any error and stopped. stopPlay clears the volatile playing
 * flag that every loop checks, closes the client and waits up to three seconds.
 */
package com.braravel.play;

import android.content.Context;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.braravel.RTMPClient;
import com.braravel.comm.AudioTag;
import com.braravel.comm.RtmpException;
import com.braravel.comm.FlvTag;
import com.braravel.comm.ScriptTag;
import com.braravel.comm.TagInfo;
import com.braravel.comm.FlvHeader;
import com.braravel.comm.Tracert;
import com.braravel.comm.VideoParam;
import com.braravel.comm.VideoTag;
import com.braravel.stream.FlvInputStream;

import java.io.IOException;
import java.util.HashMap;

public class RTMPPlayer {

    final String TAG = RTMPPlayer.class.getSimpleName();
    /**
     * Retries after the first failure; with 3, connectWithRetry tries at most four connects.
     */
    final int retryLimit = 3; //重试链接次数

    Context context;
    SurfaceHolder surfaceHolder;
    RTMPClient client;
    Thread playThread;
    String url;
    PlayerListener listener;
    /**
     * Volatile because stopPlay writes it on the caller's thread while the session and renderer
     * threads read it.
     */
    volatile boolean playing = false;
    VideoRenderer videoRenderer;
    AudioRenderer audioRenderer;
    boolean screenOnWhilePlaying = true;

    Handler handler = new Handler();
    PlayClock clock = new PlayClock();
    /**
     * Given to the client as its buffer length on each connect attempt, so it must be set before
     * startPlay.
     */
    int bufferTimeMs = 5000;

    public RTMPPlayer(Context context) {
        this.context = context;
        videoRenderer = new VideoRenderer(this);
        audioRenderer = new AudioRenderer(this);
    }

    public void setSurface(SurfaceHolder surfaceHolder){
        this.surfaceHolder = surfaceHolder;
    }

    public SurfaceHolder getSurface(){
        return this.surfaceHolder;
    }

    public void setVolume(float volume){
        audioRenderer.setVolume(volume);
    }

    public void setBufferTime(int bufferMs){
        bufferTimeMs = bufferMs;
    }

    /**
     * Reads the 4-byte PreviousTagSize, then the 11-byte FLV tag header (type, 24-bit size, 24-bit
     * timestamp, extended timestamp byte, 24-bit stream id), then the payload into a buffer of
     * that size, which the tag subclass then parses.
     */
    private FlvTag readTag(FlvInputStream reader)throws IOException{
        int previousTagSize = 0;
        FlvTag tag = null;
        previousTagSize = reader.readInt();  //PreviousTagSize
        // A zero available count after the size field is treated as the end of data.
        if(reader.available==0) {
            throw new IOException("没有可读数据");
        }
        byte type = reader.readByte();
        // As in FLV, 8 is audio, 9 is video and 18 is script data; other types become a plain
        // FlvTag that the read loop ignores.
        switch (type) {
            case 8: tag = new AudioTag(); break;
            case 9: tag = new VideoTag(); break;
            case 18: tag = new ScriptTag(); break;
            default: tag = new FlvTag();break;
        }
        tag.previousTagSize = previousTagSize;
        tag.type = type;
        tag.dataSize = reader.readInt24();  //PayloadLength
        if(tag.dataSize < 0) {
            throw new IOException("无效的数据长度:" + tag.dataSize);
        }
        tag.timestamp = reader.readInt24();  //PTS
        tag.timestampExtended = reader.readByte();  //PTSExp
        tag.streamId = reader.readInt24();  //StreamID
        tag.allocate(tag.dataSize);
        reader.read(tag.getBuffer().array(), 0, tag.dataSize);
        tag.parse();
        Tracert.i(TAG, String.format("recv tag type:%d,size:%d, timestamp:%d", tag.type, tag.dataSize, tag.timestamp));
        return tag;
    }

    private void startStreamLoop() throws IOException {
        // Restarting the clock for each session measures delays from this stream's first tag.
        clock.reset();
        client.handle();
        FlvInputStream reader = new FlvInputStream(client);
        postPlaying();
        // 逐字节查找流头标识
        while (isPlaying() && (reader.readByte() != FlvHeader.SIGNATURE[0]
                || reader.readByte() != FlvHeader.SIGNATURE[1]
                || reader.readByte() != FlvHeader.SIGNATURE[2])) {
        }
        // The search above has consumed the three signature bytes, so the reads below start at the
        // header's version byte.
        FlvHeader streamHeader = new FlvHeader();

        // A stop during the search ends the session here.
        if(!isPlaying())
            return;

        streamHeader.info = new TagInfo();
        streamHeader.info.version= reader.readByte();
        streamHeader.info.flags= reader.readByte();
        streamHeader.info.keyframe = (streamHeader.info.flags & 0x20) != 0;
        streamHeader.info.valid = (streamHeader.info.flags & 0x80) != 0;
        streamHeader.info.dataOffset = reader.readInt();

        FlvTag tag = null;

        // Both renderers get the same header, which they pass along with each tag.
        audioRenderer.streamHeader = streamHeader;
        videoRenderer.streamHeader = streamHeader;

        // When the first tag is metadata, its width and height are applied before the video
        // renderer starts and builds its decoder from them. Otherwise decoding starts at the
        // default size and the first tag is queued: audio to the audio renderer, anything else to
        // the video renderer.
        tag = readTag(reader);    //读取1个tag

        if(tag.type==18){
            handleMetadata((ScriptTag)tag);
            videoRenderer.start();
            audioRenderer.start();
        }else {//第一个包不是metadata时直接开始解码
            videoRenderer.start();
            audioRenderer.start();
            if(tag.type==8){
                audioRenderer.onTag(streamHeader, tag);
            }else {
                videoRenderer.onTag(streamHeader, tag);
            }
        }

        try {
            while (isPlaying()) {
                try {
                    tag = readTag(reader);
                    switch (tag.type) {
                        case 8: audioRenderer.onTag(streamHeader, tag); break;
                        case 9: videoRenderer.onTag(streamHeader, tag); break;
                        case 18: handleMetadata((ScriptTag)tag); break;
                        default:break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(!client.connected()){
                        throw new IOException("连线已经断开");
                    }
                }
            }
        } finally {
            // The renderers are stopped here and again in runSession's finally block.
            audioRenderer.stop();
            videoRenderer.stop();
        }
    }

    protected void handleMetadata(ScriptTag tag){
        HashMap<String, Object> meta = tag.getValues();
        if(meta!=null){
            boolean updated = false;
            Object h = meta.get("height");
            // Metadata numbers arrive as doubles; a positive height that differs from the current
            // one replaces it, truncated to int, so 720.0 becomes 720.
            if(h!=null && ((double)h)>0 && videoRenderer.height!=(double)h){
                videoRenderer.height = (int)((double)h);
                updated=true;
            }
            Object w = meta.get("width");
            if(w!=null && ((double)w)>0 && videoRenderer.width!=(double)w){
                videoRenderer.width = (int)((double)w);
                updated=true;
            }
        }
    }

    /**
     * Each post queues a notifier on the handler's thread, so listener callbacks run in the order
     * they are posted.
     */
    private void postStarting() { handler.post(new StartingNotifier(this)); }
    private void postConnecting() { handler.post(new ConnectingNotifier(this)); }
    private void postConnected() { handler.post(new ConnectedNotifier(this)); }

    protected void postVideoStart(VideoParam param){
        handler.post(new VideoStartNotifier(this, param));
    }

    private void postPlaying() { handler.post(new PlayingNotifier(this)); }
    private void postStopped() { handler.post(new StoppedNotifier(this)); }
    void postError(Exception ex) { handler.post(new ErrorNotifier(this, ex));}

    /**
     * Each attempt sets the client up again from the URL with the live flag, a 30-second link
     * timeout and the buffer time. A failure releases the client and sleeps 2^count seconds, so
     * the waits are 2, 4 and 8 s before the fourth failure is rethrown. A stop ends the loop
     * without an exception.
     */
    private void connectWithRetry()throws RtmpException, IOException, InterruptedException{
        int count = 0;
        while (isPlaying()){
            try{
                client.prepare();
                client.setupURL(url);
                client.setLinkFlag(RTMPClient.RTMP_LF_LIVE);
                client.setLinkTimeoutS(30);
                client.SetBufferMS(bufferTimeMs);
                client.connect();
                client.connectStream();
                break;
            }
            catch(Exception ex) {
                ex.printStackTrace();
                client.release();
                if(++count>retryLimit)
                    throw  ex;
                Thread.sleep(1000 * (int)Math.pow(2, count));
            }
        }
    }

    /**
     * Runs on the play thread. The finally block stops both renderers, releases the client and
     * posts the stopped notice, so the listener gets onStopped after any onError.
     */
    final void runSession(){

        client = new RTMPClient();

        try {
            postConnecting();
            connectWithRetry();
            postConnected();

            startStreamLoop();
        }
        catch(Exception ex){
            ex.printStackTrace();
            postError(ex);
        }
        finally {
            audioRenderer.stop();
            videoRenderer.stop();
            client.release();
            client = null;
            postStopped();
        }
    }

    public boolean isPlaying(){
        // Thread.interrupted also clears the calling thread's interrupt flag, so one interrupt is
        // reported by this check only once.
        return playing && !Thread.interrupted();
    }

    public void setListener(PlayerListener listener){
        this.listener = listener;
    }

    /**
     * playing is set before the thread starts so the session's first isPlaying check passes.
     */
    public void startPlay(String url){
        this.url = url;
        playing = true;

        playThread = new Thread(new PlayerRunner(this));
        playThread.start();

        postStarting();
    }

    void setKeepScreenOn(boolean keepScreenOn){
        if(surfaceHolder!=null) {
            // When screenOnWhilePlaying is false, the flag is cleared whatever is asked.
            surfaceHolder.setKeepScreenOn(screenOnWhilePlaying?keepScreenOn:false);
        }
    }

    public void stopPlay(){
         // Only the first call after startPlay performs the shutdown; later calls return at once.
         if(playing!=false) playing = false;
         else return;

        try {
            if (client != null) {
                // Closing the client ends any blocking read so the play thread can see the cleared
                // flag; the join waits at most 3 seconds and can return while the thread is still
                // running.
                client.close();
            }
            if (playThread != null) {
                playThread.join(3000);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 设置是否在播放的时候屏幕处于常亮状态
     * @param keepOn
     */
    public void setScreenOnWhilePlaying(boolean keepOn){ screenOnWhilePlaying = keepOn;}
}

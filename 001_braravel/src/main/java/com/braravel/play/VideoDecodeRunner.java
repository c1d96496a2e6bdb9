/*
 * Runnable for the video renderer's second thread, which drains decoded frames from the codec; any
 * exception there is printed and ends only that thread.
 */
package com.braravel.play;

class VideoDecodeRunner implements Runnable {

    final VideoRenderer renderer;
    VideoDecodeRunner(VideoRenderer renderer){
        this.renderer = renderer;
    }

    @Override
    public void run() {
        try {
            renderer.decodeOutputLoop();
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
}

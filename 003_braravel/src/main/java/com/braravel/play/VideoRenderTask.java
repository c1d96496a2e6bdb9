/*
 * Runs a VideoRender's outputLoop as the body of its own thread, logging any exception so the
 * thread just ends.
 */
package com.braravel.play;

import com.braravel.comm.Tracert;

class VideoRenderTask implements Runnable {
    final VideoRender renderer;

    VideoRenderTask(VideoRender renderer) {
        this.renderer = renderer;
    }

    @Override
    public void run() {
        try {
            renderer.outputLoop();
        } catch (Exception e) {
            Tracert.handleException("VideoRender error", e);
        }
    }
}

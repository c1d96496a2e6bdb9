package com.braravel.publish;

/**
 * Takes a source's start, stop and each captured frame; the encoders implement it.
 */
public interface StreamDelegate {
    void start();

    void stop();

    void onFrame(BaseStream stream, byte[] buffer, int offset, int length);
}

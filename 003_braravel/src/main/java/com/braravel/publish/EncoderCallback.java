/*
 * Bridges VideoCodec's output callback to VideoStream: each encoded buffer goes to handleEncoded,
 * and an IOException while sending is logged and passed to the stream's onException.
 */
package com.braravel.publish;

import com.braravel.codecs.VideoCodec.VideoCodecCallback;
import com.braravel.comm.Tracert;

import java.io.IOException;

/**
 * Encoder Callback
 *
 */
class EncoderCallback implements VideoCodecCallback {
    final VideoStream stream;
    final byte[] buffer;

    EncoderCallback(VideoStream stream, byte[] buffer) {
        this.stream = stream;
        this.buffer = buffer;
    }

    @Override
    public void callback(byte[] outBuffer, int length) {
        try {
            stream.handleEncoded(outBuffer, length);
            // The size check only logs, and it runs after the buffer has already been handled.
            if (length > buffer.length) {
                Tracert.e(VideoStream.logTag, "Memory error");
            }
        } catch (IOException e) {
            Tracert.handleException("video decode error", e);
            stream.onException(e);
        }
    }
}

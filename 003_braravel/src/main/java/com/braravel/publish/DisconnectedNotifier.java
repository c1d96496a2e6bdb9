package com.braravel.publish;

/**
 * Posted to the publisher's handler; calls onDisconnected when a listener is set.
 */
class DisconnectedNotifier implements Runnable {
    final RTMPPublisher publisher;

    DisconnectedNotifier(RTMPPublisher publisher) {
        this.publisher = publisher;
    }

    @Override
    public void run() {
        if (publisher.listener == null)
            return;

        publisher.listener.onDisconnected();
    }
}

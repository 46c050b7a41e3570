// Stand-in for the host platform: publishes messages to a queue.
package kd.bos.mq;

public class MessagePublisher {

    public void publishInDbTranscation(String dbRoute, Object message) {
        throw new UnsupportedOperationException("MessagePublisher.publishInDbTranscation");
    }

    /** Releases the publisher; this stand-in holds no connection. */
    public void close() {
    }
}

// Stand-in for the host platform: publishes messages to a queue; a plain stand-in whose messages the host runner prints.
package kd.bos.mq;

import com.alibaba.fastjson.JSONObject;
import kd.bos.host.Host;
import kd.bos.host.Json;

public class MessagePublisher {

    private final String region;
    private final String queue;
    private boolean closed;

    MessagePublisher(String region, String queue) {
        this.region = region;
        this.queue = queue;
    }

    /** Publishes the message with the transaction of the database route: it is printed with the step. */
    public void publishInDbTranscation(String dbRoute, Object message) {
        if (closed) {
            throw new IllegalStateException("The publisher to " + queue + " is closed");
        }
        JSONObject what = new JSONObject(true);
        what.put("region", region);
        what.put("queue", queue);
        what.put("route", dbRoute);
        what.put("message", Json.toJson(message));
        Host.get().emit("mq", what);
    }

    /** Releases the publisher. */
    public void close() {
        closed = true;
    }
}

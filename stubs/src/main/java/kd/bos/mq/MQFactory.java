// Stand-in for the host platform: gives message queue publishers.
package kd.bos.mq;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        throw new UnsupportedOperationException("MQFactory.createSimplePublisher");
    }
}

/*
 * Builds one Properties object naming a producer and a consumer, both called "jobs", on the
 * job-request topic, then initializes the manager, submits each id and waits until the consumer
 * has put every id on the shared queue. JobRequestProducer sends a message as its id bytes and
 * PrintingConsumer turns them back into text, prints it and queues it. Shutdown runs last whatever
 * happens.
 */
package com.mivaza.foundations.example;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.JobRequestMessage;
import com.mivaza.foundations.messaging.KafkaMessagingManager;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.MessagingTopic;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.foundations.messaging.kafka.MessageProduceHandlerBase;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The README's example: a worker that submits job requests through KafkaMessagingManager and prints
 * them as its consumer receives them. Settings: -Dzookeeper.connect (default 127.0.0.1:2181) and
 * -Dbroker.list (default 127.0.0.1:9092).
 */
public class JobRequestExample {

    /**
     * Filled by the consume handler and drained by main, which blocks on it with a timeout instead
     * of sleeping.
     */
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    public static class JobRequestProducer extends MessageProduceHandlerBase<JobRequestMessage> {
        public JobRequestProducer(MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
            super(JobRequestMessage.class, manager, messagingCfg, handlerCfg, topicName);
        }

        @Override
        protected Object handleInternal(JobRequestMessage data) {
            // Only the id goes on the wire, as UTF-8 bytes; PrintingConsumer decodes them with the
            // same charset to recover it.
            return data.getId().getBytes(StandardCharsets.UTF_8);
        }
    }

    public static class PrintingConsumer extends MessageConsumeHandlerBase<byte[]> {
        public PrintingConsumer(MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
            super(manager, messagingCfg, handlerCfg, topicName);
        }

        @Override
        protected void handleInternal(byte[] data) {
            String id = new String(data, StandardCharsets.UTF_8);
            System.out.println("received job request " + id + " on topic " + getTopicName());
            received.add(id);
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> ids = args.length > 0 ? Arrays.asList(args) : Arrays.asList("job-1", "job-2");
        String topic = MessagingTopic.JOB_REQ.getName();
        Properties props = new Properties();
        // Each name listed in kafka.producer.names or kafka.consumer.names gets its own
        // kafka.<role>.<name>. keys: the topic, the handler class and, under .prop., Kafka client
        // settings such as the broker list or ZooKeeper address.
        props.setProperty("kafka.producer.names", "jobs");
        props.setProperty("kafka.producer.jobs.topic.name", topic);
        props.setProperty("kafka.producer.jobs.handler", JobRequestProducer.class.getName());
        props.setProperty("kafka.producer.jobs.prop.metadata.broker.list", System.getProperty("broker.list", "127.0.0.1:9092"));
        props.setProperty("kafka.consumer.names", "jobs");
        props.setProperty("kafka.consumer.jobs.topic.name", topic);
        props.setProperty("kafka.consumer.jobs.handler", PrintingConsumer.class.getName());
        props.setProperty("kafka.consumer.jobs.prop.zookeeper.connect", System.getProperty("zookeeper.connect", "127.0.0.1:2181"));
        props.setProperty("kafka.consumer.jobs.prop.group.id", "job-request-example");
        // "smallest" starts a new consumer group at the earliest offset, so requests written
        // before the consumer joins are still read.
        props.setProperty("kafka.consumer.jobs.prop.auto.offset.reset", "smallest");

        KafkaMessagingManager manager = new KafkaMessagingManager();
        manager.setProperties(props);
        manager.init();
        try {
            for (String id : ids) {
                manager.submit(MessagingTopic.JOB_REQ, new JobRequestMessage(id));
                System.out.println("submitted job request " + id);
            }
            // The set drops duplicate ids, and each id leaves it once received; a poll that times
            // out returns null, and removing null or an unknown id changes nothing.
            Set<String> missing = new HashSet<String>(ids);
            long deadline = System.currentTimeMillis() + 60000;
            while (!missing.isEmpty() && System.currentTimeMillis() < deadline) {
                missing.remove(received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS));
            }
            if (!missing.isEmpty()) {
                throw new IllegalStateException("not received within a minute: " + missing);
            }
        } finally {
            // Shutting down in finally stops the producer and consumer even when a request never
            // arrives or a submit throws.
            manager.shutDown();
        }
    }
}

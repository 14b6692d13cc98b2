/*
 * Runs KafkaMessagingManager against the real broker and ZooKeeper of LocalKafka, started once for
 * the class together with a shared manager holding producers job, tenant, status and sanity and
 * Collector consumers on three of their topics. Produce handlers send a message as its id, plus
 * "/STATUS" for responses, and each Collector appends "topic:text" to the static queue, so tests
 * submit and then wait in awaitReceived for the entries they expect. Other tests build their own
 * managers from Properties through initialized() and shut them down; failures are checked by the
 * error code in the exception's text.
 */
package com.mivaza.foundations.messaging;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.exceptions.MessagingError;
import com.mivaza.foundations.messaging.exceptions.MessagingException;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.foundations.messaging.kafka.MessageProduceHandlerBase;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class KafkaMessagingManagerTest {

    /** Everything the consume handlers receive, as "topic:text". */
    static final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

    private static LocalKafka kafka;
    private static KafkaMessagingManager manager;

    /** The caller's produce handler: a message to "id" or, for a response, "id/STATUS". */
    public static class TextProducer extends MessageProduceHandlerBase<LmsMessage> {
        public TextProducer(MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
            super(LmsMessage.class, manager, messagingCfg, handlerCfg, topicName);
        }

        @Override
        protected Object handleInternal(LmsMessage data) {
            // A response becomes id/STATUS, so job-4 with SUCCESS is sent as "job-4/SUCCESS"; any
            // other message is sent as its bare id.
            String status = data instanceof LmsResponseMessage ? "/" + ((LmsResponseMessage) data).getStatus() : "";
            return (data.getId() + status).getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Used for the sanity topic, where every conversion fails; the status test expects that
     * failure back as an ERROR response on the status topic.
     */
    public static class FailingProducer extends TextProducer {
        public FailingProducer(MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
            super(manager, messagingCfg, handlerCfg, topicName);
        }

        @Override
        protected Object handleInternal(LmsMessage data) {
            throw new IllegalStateException("cannot convert " + data.getId());
        }
    }

    /** Fails to load on its first construction only, as a handler whose resources come up late. */
    public static class LateProducer extends TextProducer {
        /**
         * Static and shared by every instance, so only the first construction in the JVM throws,
         * and the retry test reads it afterwards to prove the failing try happened.
         */
        static final AtomicBoolean failed = new AtomicBoolean();

        public LateProducer(MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
            super(manager, messagingCfg, handlerCfg, topicName);
            if (failed.compareAndSet(false, true)) {
                throw new IllegalStateException("not yet");
            }
        }
    }

    /**
     * Prefixing the text with its topic lets one queue serve every consumer, as in
     * "job-req:job-1".
     */
    public static class Collector extends MessageConsumeHandlerBase<byte[]> {
        public Collector(MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
            super(manager, messagingCfg, handlerCfg, topicName);
        }

        @Override
        protected void handleInternal(byte[] data) {
            received.add(getTopicName() + ":" + new String(data, StandardCharsets.UTF_8));
        }
    }

    /** Not ready once shut down, as a handler that releases what it reads with. */
    public static class StoppingCollector extends Collector {
        /**
         * Volatile, since shutdown and isReady may be called from different threads.
         */
        private volatile boolean stopped;

        public StoppingCollector(MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
            super(manager, messagingCfg, handlerCfg, topicName);
        }

        @Override
        public boolean isReady() {
            return !stopped;
        }

        @Override
        public void shutdown() {
            stopped = true;
        }
    }

    /** Fails to start the first time only. */
    public static class LateStartingCollector extends StoppingCollector {
        /**
         * As in LateProducer, static, so only the first start in the JVM fails and the test can
         * confirm it did.
         */
        static final AtomicBoolean failed = new AtomicBoolean();

        public LateStartingCollector(MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
            super(manager, messagingCfg, handlerCfg, topicName);
        }

        @Override
        public void start() {
            if (failed.compareAndSet(false, true)) {
                throw new IllegalStateException("not yet");
            }
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        kafka = new LocalKafka();
        Properties props = new Properties();
        // Names are comma-separated; each needs the per-name keys that producer() and consumer()
        // set below.
        props.setProperty("kafka.producer.names", "job,tenant,status,sanity");
        producer(props, "job", "job-req", TextProducer.class);
        producer(props, "tenant", "job-req-acme", TextProducer.class);
        producer(props, "status", "lms-status", TextProducer.class);
        // The sanity topic gets the always-failing producer and no consumer.
        producer(props, "sanity", "mq-sanity", FailingProducer.class);
        props.setProperty("kafka.consumer.names", "job,tenant,status");
        consumer(props, "job", "job-req");
        consumer(props, "tenant", "job-req-acme");
        consumer(props, "status", "lms-status");
        // reportStatus and failed submits arrive on this topic, whose producer and consumer are
        // the "status" entries above.
        props.setProperty("kafka.status.topic.name", "lms-status");
        manager = initialized(props);
    }

    private static void producer(Properties props, String name, String topic, Class<?> handler) {
        String prefix = "kafka.producer." + name;
        props.setProperty(prefix + ".topic.name", topic);
        props.setProperty(prefix + ".handler", handler.getName());
        // metadata.broker.list is the broker address the Kafka producer connects to; consumers get
        // the ZooKeeper address instead.
        props.setProperty(prefix + ".prop.metadata.broker.list", kafka.brokerList);
    }

    private static void consumer(Properties props, String name, String topic) {
        String prefix = "kafka.consumer." + name;
        props.setProperty(prefix + ".topic.name", topic);
        props.setProperty(prefix + ".handler", Collector.class.getName());
        props.setProperty(prefix + ".prop.zookeeper.connect", kafka.zkConnect);
        // A group id per consumer name makes each consumer read every message of its topic on its
        // own, even when two share a topic as in startFails; "smallest" starts a new group at the
        // earliest offset, so messages sent before it joined are still delivered.
        props.setProperty(prefix + ".prop.group.id", "test-" + name);
        props.setProperty(prefix + ".prop.auto.offset.reset", "smallest");
    }

    @AfterClass
    public static void stop() throws Exception {
        // The manager is shut down before the broker and ZooKeeper it is connected to.
        manager.shutDown();
        kafka.stop();
    }

    /** Waits, bounded, until each expected entry has been received. */
    static void awaitReceived(String... expected) throws InterruptedException {
        // A list rather than a set, so an entry expected twice must be received twice.
        List<String> missing = new ArrayList<String>();
        for (String entry : expected) {
            missing.add(entry);
        }
        long deadline = System.currentTimeMillis() + 60000;
        while (!missing.isEmpty() && System.currentTimeMillis() < deadline) {
            // poll returns null once time runs out, and removing null or an entry left by another
            // test changes nothing, so stray entries are drained and skipped; each test uses its
            // own ids so none can satisfy another.
            String entry = received.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            missing.remove(entry);
        }
        assertTrue("not received: " + missing, missing.isEmpty());
    }

    static void assertCode(MessagingError error, Throwable e) {
        // The exception text reads "code-0008, key:..., message:..." as LookupsTest shows, so the
        // comma ends the code and one code cannot match the start of a longer one.
        assertTrue(e.toString(), e.toString().contains("code-" + error.getCode() + ","));
    }

    @Test
    public void submittedJobRequestsReachTheConsumer() throws Exception {
        assertTrue(manager.isReady());
        manager.submit(MessagingTopic.JOB_REQ, new JobRequestMessage("job-1"));
        manager.submit(MessagingTopic.JOB_REQ, new JobRequestMessage("job-2"));
        awaitReceived("job-req:job-1", "job-req:job-2");
    }

    @Test
    public void submitWithTenantGoesToTheTenantTopic() throws Exception {
        // The tenant is appended to the topic name: "job-req" with "acme" reaches the
        // "job-req-acme" consumer.
        manager.submit(MessagingTopic.JOB_REQ, "acme", new JobRequestMessage("job-3"));
        awaitReceived("job-req-acme:job-3");
    }

    @Test
    public void statusAndFailedSubmitsAreReportedOnTheStatusTopic() throws Exception {
        manager.reportStatus(new LmsResponseMessage("job-4", null, MessageStatus.SUCCESS, "done"));
        // submit does not throw here although the sanity producer fails; the failure arrives
        // instead as an ERROR response for job-5 on the status topic.
        manager.submit(MessagingTopic.MESSAGE_QUEUE_SANITY, new JobRequestMessage("job-5"));
        awaitReceived("lms-status:job-4/SUCCESS", "lms-status:job-5/ERROR");
    }

    @Test
    public void submitToATopicWithoutProducerFails() {
        try {
            // The shared manager has no producer for the audit topic.
            manager.submit(MessagingTopic.AUDIT, new JobRequestMessage("job-6"));
            fail();
        } catch (MessagingException e) {
            assertCode(MessagingError.PRODUCER_NOT_FOUND, e);
        }
    }

    @Test
    public void producerAndConsumerAddedAtRunTimeCarryAMessage() throws Exception {
        Properties props = new Properties();
        props.setProperty("kafka.consumer.added.prop.group.id", "test-added");
        props.setProperty("kafka.consumer.added.prop.auto.offset.reset", "smallest");
        LmsConfiguration cfg = new LmsConfiguration(props);
        String topic = MessagingTopic.ACTIVATION_TOP_UP.getName();
        manager.addProducer("added", cfg, new TextProducer(manager, cfg, cfg, topic));
        manager.addConsumer("added", cfg, new Collector(manager, cfg, cfg, topic), 1);
        // The topic is "activation-topup", as the expected entry shows; the added group starts at
        // the earliest offset, so the message is read even if sent before the consumer is
        // assigned.
        manager.submit(MessagingTopic.ACTIVATION_TOP_UP, new JobRequestMessage("job-7"));
        awaitReceived("activation-topup:job-7");
    }

    @Test
    public void produceHandlerRefusesAnObjectOfAnotherType() throws Exception {
        LmsConfiguration cfg = new LmsConfiguration(new Properties());
        try {
            // handle accepts any object, but this handler was given LmsMessage as its type, so a
            // String is refused.
            new TextProducer(manager, cfg, cfg, "job-req").handle("not a message");
            fail();
        } catch (MessagingException e) {
            assertCode(MessagingError.UNEXPECTED_TYPE, e);
        }
    }

    @Test
    public void aManagerWithProducersOnlyTakesAnAddedProducerAndRefusesSubmitsOnceShutDown() throws Exception {
        Properties props = new Properties();
        props.setProperty("kafka.producer.names", "job");
        producer(props, "job", "job-req", TextProducer.class);
        KafkaMessagingManager other = initialized(props);
        assertTrue(other.isReady());
        LmsConfiguration cfg = new LmsConfiguration(new Properties());
        // Adding a producer works on a manager that has no consumers.
        other.addProducer("added", cfg, new TextProducer(other, cfg, cfg, "fota-status"));
        other.shutDown();
        assertFalse(other.isReady());
        try {
            other.submit(MessagingTopic.JOB_REQ, new JobRequestMessage("job-8"));
            fail();
        } catch (MessagingException expected) {
        }
    }

    /** Init tries of at most 5 s, 100 ms apart. */
    private static Properties retrying() {
        Properties props = new Properties();
        props.setProperty("messaging.manager.init.timeout", "5000");
        props.setProperty("messaging.manager.init.retry.interval", "100");
        return props;
    }

    private static KafkaMessagingManager initialized(Properties props) {
        KafkaMessagingManager other = new KafkaMessagingManager();
        // Properties must be set before init, which builds and starts the handlers.
        other.setProperties(props);
        other.init();
        return other;
    }

    @Test
    public void initRetriesWithWhatAFailedTryBuiltDropped() throws Exception {
        // create fails: a producer handler loads late, after a consumer was built
        Properties createFails = retrying();
        createFails.setProperty("kafka.producer.names", "late");
        producer(createFails, "late", "sps-cmd-req", LateProducer.class);
        createFails.setProperty("kafka.consumer.names", "late");
        consumer(createFails, "late", "sps-cmd-req");
        // StoppingCollector turns not ready once shut down, so a consumer from the failed try that
        // was shut down but kept would show in the isReady check below.
        createFails.setProperty("kafka.consumer.late.handler", StoppingCollector.class.getName());
        // start fails: the second consumer of a topic starts late, after the first one started
        Properties startFails = retrying();
        startFails.setProperty("kafka.consumer.names", "first,second");
        consumer(startFails, "first", "sps-cmd-res");
        consumer(startFails, "second", "sps-cmd-res");
        // Both consumers read the same topic in separate groups; the second throws on its first
        // start only.
        startFails.setProperty("kafka.consumer.second.handler", LateStartingCollector.class.getName());
        for (Properties props : Arrays.asList(createFails, startFails)) {
            KafkaMessagingManager other = initialized(props);
            assertTrue(other.isReady());
            other.shutDown();
        }
        // These prove each failure path ran, so a pass cannot come from a first try that simply
        // succeeded.
        assertTrue(LateProducer.failed.get());
        assertTrue(LateStartingCollector.failed.get());
    }

    @Test
    public void aConsumerKeepsReadingAfterItsStreamTimesOut() throws Exception {
        Properties props = new Properties();
        props.setProperty("kafka.producer.names", "idle");
        producer(props, "idle", "lms-audit", TextProducer.class);
        props.setProperty("kafka.consumer.names", "idle");
        consumer(props, "idle", "lms-audit");
        // consumer.timeout.ms makes the Kafka consumer stream give up after 200 ms without a
        // message; the 1 s sleep lets several such timeouts pass before anything is sent.
        props.setProperty("kafka.consumer.idle.prop.consumer.timeout.ms", "200");
        KafkaMessagingManager other = initialized(props);
        Thread.sleep(1000);
        other.submit(MessagingTopic.AUDIT, new JobRequestMessage("job-10"));
        awaitReceived("lms-audit:job-10");
        other.shutDown();
    }

    @Test
    public void initFailsWithoutConfiguration() {
        try {
            initialized(new Properties());
            fail();
        } catch (MessagingException e) {
            assertCode(MessagingError.MISSING_CONFIGURATION, e);
        }
    }

    @Test
    public void initGivesUpOnAMissingHandlerClassAfterItsTimeout() {
        Properties props = new Properties();
        props.setProperty("kafka.producer.names", "job");
        producer(props, "job", "job-req", TextProducer.class);
        // Replaces the class name producer() set with one that does not exist, so every try fails
        // to load the handler.
        props.setProperty("kafka.producer.job.handler", "com.mivaza.NoSuchHandler");
        props.setProperty("messaging.manager.init.timeout", "500");
        props.setProperty("messaging.manager.init.retry.interval", "100");
        long start = System.currentTimeMillis();
        try {
            initialized(props);
            fail();
        } catch (MessagingException e) {
            // Tries go on for the full 500 ms before init gives up, and the loading error is kept
            // as the cause of the exception thrown.
            assertTrue(System.currentTimeMillis() - start >= 500);
            assertCode(MessagingError.HANDLER_LOADING, e.getCause());
        }
    }
}

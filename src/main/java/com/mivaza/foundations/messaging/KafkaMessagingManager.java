/*
 * Builds Kafka producers and consumers from flat properties, loading one handler class per entry
 * by reflection, and sends each submitted message to the producer registered for its topic name.
 * init runs create and then start, retrying as a pair. create builds consumers, then producers,
 * creates the producer topics through ZooKeeper when any consumer exists, and picks the status
 * producer; start starts every consumer. The producer and consumer maps, the handler list and the
 * two connection strings are shared by this configured path and by addProducer/addConsumer. Those
 * two methods reuse the first configured broker list and ZooKeeper string. submit needs a
 * completed init, and a MessagingException from a producer is reported as an ERROR status message.
 */
package com.mivaza.foundations.messaging;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.exceptions.MessagingException;
import com.mivaza.foundations.messaging.kafka.KafkaConsumer;
import com.mivaza.foundations.messaging.kafka.KafkaProducer;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.foundations.messaging.kafka.MessageHandler;
import com.mivaza.foundations.messaging.kafka.MessageProduceHandlerBase;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.annotation.PostConstruct;

import kafka.admin.AdminUtils;
import kafka.utils.ZKStringSerializer$;
import kafka.utils.ZkUtils;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.ZkConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.mivaza.foundations.messaging.exceptions.MessagingError.*;

public class KafkaMessagingManager implements MessagingManager {

	/**
	 * Milliseconds, used when the matching property is absent.
	 */
	private static final long DEFAULT_INITIALIZATION_TIMEOUT = 60 * 1000;
	private static final long DEFAULT_INITIALIZATION_RETRY_INTERVAL = 10 * 1000;
	
	/**
	 * Both values go through Long.parseLong outside the retry loop, so a non-numeric value fails
	 * init at once with NumberFormatException and no retries.
	 */
	private static final String PROP_INITIALIZATION_TIMEOUT = "messaging.manager.init.timeout";
	private static final String PROP_INITIALIZATION_RETRY_INTERVAL = "messaging.manager.init.retry.interval";
	
	private static final String PROP_TENANT_NAME = "worker.tenant.name";

    /**
     * For each name N listed in kafka.consumer.names or kafka.producer.names, the entry is read
     * from keys such as kafka.consumer.N.topic.name, .handler, .handler.config.* and .prop.*;
     * consumers also read .threads.number.
     */
    private static final String KAFKA_CONSUMER_PREFIX = "kafka.consumer";
    private static final String KAFKA_PRODUCER_PREFIX = "kafka.producer";
    private static final String KAFKA_CONSUMER_NAMES_PROP = KAFKA_CONSUMER_PREFIX + ".names";
    private static final String KAFKA_PRODUCER_NAMES_PROP = KAFKA_PRODUCER_PREFIX + ".names";
    private static final String KAFKA_STATUS_TOPIC_NAME = "kafka.status.topic.name";
    private static final String KAFKA_TOPIC_PARTITIONS_NUMBER = "kafka.topic.partitions.number";
    private static final String KAFKA_PARTITION_REPLICATIONS_NUMBER = "kafka.partition.replications.number";
    
    /**
     * These are read from each entry's .prop subset. Only the first value seen is kept in
     * zkConnectionStr or brokersConnectionStr, for reuse by addConsumer, addProducer and topic
     * creation.
     */
    private static final String ZOOKEEPER_CONNECTION_STR_PROP = "zookeeper.connect";
    private static final String KAFKA_BROKERS_CONNECTION_STR_PROP = "metadata.broker.list";

    private static final Logger logger = LoggerFactory.getLogger(KafkaMessagingManager.class);
    /**
     * Keyed by full topic name, so there is one producer per topic; a later entry for the same
     * topic replaces the earlier one in the map.
     */
    private final Map<String, KafkaProducer> producers = new HashMap<String, KafkaProducer>();
    /**
     * Several consumers may share one topic, each appended to that topic's list.
     */
    private final Map<String, List<KafkaConsumer>> consumers = new HashMap<String, List<KafkaConsumer>>();
    /**
     * Filled by loadHandler for both producer and consumer handlers.
     */
    private final List<MessageHandler> messageHandlers = new ArrayList<MessageHandler>(); //to make sure we start up only after all handlers are ready
    private Properties properties = null;
    /**
     * Cleared once init succeeds, so a second init does nothing. Setting it false before init
     * skips all setup and leaves initialized false, so submit then throws.
     */
    private boolean shouldInitialize = true;
    private LmsConfiguration messagingConfig = null;
    /**
     * Stays null when the status topic property is absent; reportStatus then throws.
     */
    private KafkaProducer statusProducer = null;
    /**
     * Set only while null and never reset by shutDown, so the value from the first successful read
     * survives later retries.
     */
    private String brokersConnectionStr = null;
    private String zkConnectionStr = null;
    /**
     * Set true at the end of create and false by shutDown; submit and isReady check it.
     */
    private boolean initialized = false;

    public KafkaMessagingManager() {
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }


    public void setShouldInitialize(boolean shouldInit) {
        this.shouldInitialize = shouldInit;
    }


    /**
     * Retries create and start until they succeed or the timeout passes; an interrupt during the
     * wait between tries ends them with the last error, the interrupt kept. Each failed try sleeps
     * for the retry interval, so the last try can begin up to one interval after the timeout. With
     * the defaults of 60 s and 10 s that gives about seven tries.
     */
    @PostConstruct
    public void init() {
        if (shouldInitialize) {
            // Missing configuration fails immediately instead of entering the retry loop.
            if (properties == null || properties.isEmpty()) {
                throw new MessagingException(MISSING_CONFIGURATION, "Messaging manager cannot be created with empty configuration");
            }

            messagingConfig = new LmsConfiguration(properties);
            
            String initTOCfg = messagingConfig.getValue(PROP_INITIALIZATION_TIMEOUT);
            long initTO = initTOCfg == null ? DEFAULT_INITIALIZATION_TIMEOUT : Long.parseLong(initTOCfg);
            
            String initRetryIntervalCfg = messagingConfig.getValue(PROP_INITIALIZATION_RETRY_INTERVAL);
            long initRetryInterval = initRetryIntervalCfg == null ? DEFAULT_INITIALIZATION_RETRY_INTERVAL : Long.parseLong(initRetryIntervalCfg);
            
            logger.info("Initializing messaging manager. initialization timeout:" + initTO + ", initialization retry interval:" + initRetryInterval);
            
            long initStartTime = System.currentTimeMillis();
            // Used only in log messages.
            int numberOfInitTries = 1;
            while(shouldInitialize){
	            try{
	                create();
	                start();
	                // Cleared only after both create and start return, which also ends the loop.
	                shouldInitialize = false;
	                logger.info("Messaging manager initialized");
	            }
	            catch(Throwable t){
	            	//if not timed-out - continue trying to initialize
	            	if(System.currentTimeMillis() - initStartTime <= initTO){
	            		logger.error("error initializing messagging manager (try number=" + numberOfInitTries + "):" + t.getMessage());
	            		
	            		numberOfInitTries += 1;
	            		try {
							Thread.sleep(initRetryInterval);
						} catch (InterruptedException e) {
							Thread.currentThread().interrupt();
							throw t;
						}
	            	}
	            	else{
	            		logger.error("*** Messaging manager initialization has timed-out!!! ***");
	            		throw t;
	            	}
	            	
	            }
            }
            
        }
    }

    /**
     * Consumers are created first because createConsumer sets the ZooKeeper connection string that
     * topic creation needs. On any failure, whatever was built so far is shut down, and its
     * consumers and handlers dropped so that the next try builds them anew, before the error is
     * rethrown.
     */
    private void create() {
        logger.info("Creating messaging entities according to configuration");

        try {
            createConsumers();
            createProducers();
            // A non-empty consumers map means createConsumer has set zkConnectionStr, which
            // createZkClient needs.
            if (!consumers.isEmpty()) {
                // Only producer topic names are passed.
                createTopicsIfNotExists(producers.keySet());
            }
            // Must follow createProducers because it looks the status producer up by topic name
            // among them.
            setStatusProducer();
            // start checks this flag; it is set only after every step above succeeds.
            initialized = true;
        } catch (Exception e) {
            logger.error("Messaging manager creation error", e);
            dropFailedTry();
            throw new MessagingException(CREATION_ERROR, "error creating at least one configured consumer/producer", e);
        }
    }

    /**
     * Shuts down whatever a failed init try built and drops its consumers and handlers, so that the
     * next try builds them anew.
     */
    private void dropFailedTry() {
        try {
            // An exception from shutDown is logged and swallowed, so the caller still receives the
            // original error.
            shutDown();
        } catch (Exception e1) {
            logger.error("Shutdown error", e1);
        }
        // Producers stay in the map. On the next try createProducer puts new ones under the same
        // topic keys.
        consumers.clear();
        messageHandlers.clear();
    }

    /**
     * Called with the producer topics; consumer-only topics are not created here.
     */
    private void createTopicsIfNotExists(Collection<String> topicNames) {
        logger.info("Creating non existing topics");
        // The client is closed in the finally block even when creating a topic throws.
        ZkClient zkClient = createZkClient();
        try {
            ZkUtils zkUtils = createZkUtils(zkClient);
            for (String messagingTopic : topicNames) {
                createTopicIfNotExists(zkUtils, messagingTopic);
            }
            logger.info("All topics created");
        } finally {
            zkClient.close();
        }
    }

    private void createTopicIfNotExists(ZkUtils zkUtils, String messagingTopic) {
        // Both counts default to "1" and are re-read for each topic; a non-numeric value throws
        // NumberFormatException out of create.
        int partitions = Integer.parseInt(messagingConfig.getValue(KAFKA_TOPIC_PARTITIONS_NUMBER, "1"));
        int replication = Integer.parseInt(messagingConfig.getValue(KAFKA_PARTITION_REPLICATIONS_NUMBER, "1"));
        Properties topicConfig = new Properties();
        // The existence check and the creation are separate calls. An empty topicConfig leaves all
        // per-topic settings to the cluster defaults.
        if (!AdminUtils.topicExists(zkUtils, messagingTopic)) {
            logger.info("creating kafka topic '" + messagingTopic + "'; partitions #:" +
                    partitions + "; replications #:" + replication);
            AdminUtils.createTopic(zkUtils, messagingTopic, partitions, replication, topicConfig);
        }
        else {
            logger.info("kafka topic '" + messagingTopic + "' already exists");

        }
    }

    private ZkClient createZkClient() {
        // Timeouts in milliseconds.
        int sessionTimeoutMs = 10000;
        int connectionTimeoutMs = 8000;
        return new ZkClient(zkConnectionStr, sessionTimeoutMs, connectionTimeoutMs, ZKStringSerializer$.MODULE$);
    }

    private ZkUtils createZkUtils(ZkClient zkClient) {
        boolean isSecureKafkaCluster = false;
        return new ZkUtils(zkClient, new ZkConnection(zkConnectionStr), isSecureKafkaCluster);
    }

    private void setStatusProducer() {
        String statusTopicName = messagingConfig.getValue(KAFKA_STATUS_TOPIC_NAME);
        if (statusTopicName == null) {
            logger.info("Status topic property(" + KAFKA_STATUS_TOPIC_NAME + ") was not set. reporting status via messaging manager will result with error");
        } else {
            // The status topic must match the topic of a configured producer, otherwise create
            // fails and init retries.
            statusProducer = producers.get(statusTopicName);
            if (statusProducer == null) {
                throw new MessagingException(PRODUCER_NOT_FOUND, "status producer was not found for topic:" + statusTopicName);
            }
        }
    }

    @Override
    public String getTenantName() {
        // Returns null when the tenant property is absent.
        return messagingConfig.getValue(PROP_TENANT_NAME, null);
    }

    @Override
    public void reportStatus(LmsMessage message) {
        if (statusProducer == null) {
            throw new MessagingException(MISSING_CONFIGURATION, "Status producer property (" + KAFKA_STATUS_TOPIC_NAME + ") was not set");
        }
        statusProducer.produce(message);
    }

    /**
     * When a consumer fails to start, everything is shut down and the consumers and handlers
     * dropped, as in create, so that the next try starts anew.
     */
    private void start() {
        try {
            // Only reached after create returned normally, which sets initialized. The else branch
            // covers a start that follows shutDown.
            if (initialized) {
                startConsumers();
            } else {
                logger.error("Messaging manager was not successfully initialized. cannot be started");
            }
        } catch (Exception e) {
            dropFailedTry();
            throw new MessagingException(START_ERROR, "could not start messaging manager", e);
        }
    }

    @Override
    public boolean isReady() {
        // With no handlers loaded, readiness depends only on initialized.
        return initialized && areAllHandlersReady();
    }

    private boolean areAllHandlersReady() {
        for (MessageHandler handler : messageHandlers) {
            if (!handler.isReady()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void submit(MessagingTopic topic, LmsMessage message) {
        submit(topic, null, message);
    }

    @Override
    public void submit(MessagingTopic topic, String tenantName, LmsMessage message) {
        if (!initialized) {
            throw new MessagingException(CREATION_ERROR, "Messaging manager was not successfully initialized");
        }
        // For example, AUDIT with tenant "t1" gives "lms-audit-t1"; a null tenant gives just
        // "lms-audit".
        String topicName = getTopicName(topic, tenantName);

        logger.debug("Submitting message (id=" + message.getId() + ") to topic '" + topicName + "'");

        // A tenant topic needs its own producer under that exact name, either configured or added
        // with addProducer.
        KafkaProducer producer = producers.get(topicName);
        if (producer == null) {
            throw new MessagingException(PRODUCER_NOT_FOUND, "producer not found for topic '" + topicName + "'");
        }
        try {
            producer.produce(message);
        } catch (MessagingException e) {
            logger.error("Exception producing lms message(IV=" + message.getId() + "). error status will be reported", e);
            reportStatus(new LmsResponseMessage(message.getId(), message.getDestination(),
                    MessageStatus.ERROR, e.getMessage()));
        }
    }

    private String getTopicName(MessagingTopic topic, String tenantName) {
        return tenantName == null ? topic.getName() : topic.getName() + "-" + tenantName;
    }

    /**
     * Lets startConsumers and shutDown share the same walk over every consumer of every topic.
     */
    private interface ConsumerOperation {
        void exec(KafkaConsumer consumer) throws Exception;
    }

    private void startConsumers() throws Exception {
        logger.info("Starting messaging consumers");
        execConsumersOperation(new ConsumerOperation() {
            @Override
            public void exec(KafkaConsumer consumer) throws Exception {
                try {
                    consumer.start();
                } catch (Exception e) {
                    // The first consumer that fails aborts the walk, so later consumers are not
                    // started.
                    throw new MessagingException(CONSUMER_ERROR, "Could not start consumer '" + consumer.getName() + "'", e);
                }
                logger.info("Consumer '" + consumer.getName() + "' was started");
            }
        });
    }

    @Override
    public void shutDown() throws Exception {
        logger.info("Shutting down kafka consumers");
        execConsumersOperation(new ConsumerOperation() {
            @Override
            public void exec(KafkaConsumer consumer) throws Exception {
                try {
                    consumer.shutdown();
                } catch (Exception e) {
                    throw new MessagingException(CONSUMER_ERROR, "Could not shutdown consumer '" + consumer.getName() + "'", e);
                }
                logger.info("Consumer '" + consumer.getName() + "' was shutdown");

            }
        });
        logger.info("Shutting down kafka producers");
        for (KafkaProducer producer : producers.values()) {
            producer.shutdown();
            logger.info("Producers '" + producer.getName() + "' was shutdown");
        }

        //print message counters of handlers - debug purposes
        StringBuilder sb = new StringBuilder("Message count per handler:\n");
        for (MessageHandler handler : messageHandlers) {
            sb.append("* ").append(handler.getClass()).append("->").append("topic:").append(handler.getTopicName()).append(", count:").append(handler.getMessageCount()).append("\n");
        }
        logger.info(sb.toString());
        initialized = false;
    }

    /**
     * Topics are visited in HashMap order, which is not fixed; consumers within one topic are
     * visited in the order they were added.
     */
    private void execConsumersOperation(ConsumerOperation op) throws Exception {
        for (List<KafkaConsumer> topicConsumers : consumers.values()) {
            for (KafkaConsumer consumer : topicConsumers) {
                op.exec(consumer);
            }
        }
    }


    private MessageProduceHandlerBase loadProducerHandler(String className, String topicName, LmsConfiguration handlerConfig) {
        // A class that is not a MessageProduceHandlerBase throws ClassCastException here, which
        // loadHandler does not catch; create's catch still handles it.
        return (MessageProduceHandlerBase) loadHandler(className, topicName, handlerConfig);
    }

    private MessageConsumeHandlerBase loadConsumerHandler(String className, String topicName, LmsConfiguration handlerConfig) {
        return (MessageConsumeHandlerBase) loadHandler(className, topicName, handlerConfig);
    }

    private MessageHandler loadHandler(String className, String topicName, LmsConfiguration handlerConfig) {
        ClassLoader classLoader = getClass().getClassLoader();
        try {
            Class cls = classLoader.loadClass(className);
            // The handler class needs a public constructor taking this manager, the whole
            // configuration, the handler's own config subset and the topic name, in that order.
            Constructor constructor = cls.getConstructor(MessagingManager.class, LmsConfiguration.class, LmsConfiguration.class, String.class);
            constructor.setAccessible(true);
            MessageHandler messageHandler = ((MessageHandler) constructor.newInstance(this, messagingConfig, handlerConfig, topicName));
            // Added before its consumer or producer is built, so the handler stays in the list
            // after a later failure until dropFailedTry clears the list.
            messageHandlers.add(messageHandler);
            return messageHandler;
        } catch (ClassNotFoundException e) {
            throw new MessagingException(HANDLER_LOADING, "Handler class '" + className + "' was not found", e);
        } catch (InstantiationException e) {
            throw new MessagingException(HANDLER_LOADING, "Handler class '" + className + "' instantiation error", e);
        } catch (IllegalAccessException e) {
            throw new MessagingException(HANDLER_LOADING, "Handler class '" + className + "' illegal access error", e);
        } catch (NoSuchMethodException e) {
            throw new MessagingException(HANDLER_LOADING, "Handler class '" + className + "' does not have expected constructor", e);
        } catch (InvocationTargetException e) {
            throw new MessagingException(HANDLER_LOADING, "Handler class '" + className + "' construction exception", e);
        }
    }

    private List<String> tokenizeNameList(String namesStr) {
        List<String> nameList = new ArrayList<String>();
        // Empty items are skipped and spaces are kept: "a,,b" gives [a, b], while "a, b" gives "a"
        // and " b".
        StringTokenizer st = new StringTokenizer(namesStr, ",");
        while (st.hasMoreTokens()) {
            nameList.add(st.nextToken());
        }
        return nameList;
    }

    private void createProducers() {
        logger.info("Creating messaging producers");

        String namesStr = messagingConfig.getValue(KAFKA_PRODUCER_NAMES_PROP);
        if (namesStr == null) {
            logger.warn("No configured producers were found in properties");
        }
        else {
            List<String> namesList = tokenizeNameList(namesStr);
            for (String name : namesList) {
                createProducer(name);
            }
        }
    }

    /**
     * Uses the brokers string captured from the first configured producer. If no producer was
     * configured at init, that string is null. If no consumer was configured at init, there is no
     * ZooKeeper connection string and the topic is not created here, as in create.
     */
    @Override
    public void addProducer(String producerName, LmsConfiguration cfg, MessageProduceHandlerBase handler) {
        LmsConfiguration producerCfg = cfg.getConfigurationSubSet(KAFKA_PRODUCER_PREFIX + "." + producerName + ".prop");
        // Overwrites any broker list in the caller's config with the one taken from the first
        // configured producer.
        producerCfg.setValue(KAFKA_BROKERS_CONNECTION_STR_PROP, brokersConnectionStr);
        
        String topicName = handler.getTopicName();
        
        KafkaProducer producer = new KafkaProducer(producerName, producerCfg, topicName, handler);
        logger.info("Adding producer for topic '" + topicName + "'");
        // Replaces any producer already registered for this topic.
        producers.put(topicName, producer);
        if (zkConnectionStr != null) {
            createTopicsIfNotExists(Collections.singleton(topicName));
        }
    }

    @Override
    public void addConsumer(String consumerName, LmsConfiguration cfg, MessageConsumeHandlerBase handler, int threadNumber) {
        LmsConfiguration consumerCfg = cfg.getConfigurationSubSet(KAFKA_CONSUMER_PREFIX + "." + consumerName + ".prop");
        consumerCfg.setValue(ZOOKEEPER_CONNECTION_STR_PROP, zkConnectionStr);
        String topicName = handler.getTopicName();
        KafkaConsumer consumer = new KafkaConsumer(consumerName, consumerCfg, topicName, handler, threadNumber);
        logger.info("Adding consumer for topic '" + topicName + "'");
        addConsumerToTopic(topicName, consumer);
        try {
            // Unlike the configured path, the consumer starts at once; only IOException is
            // wrapped, and the consumer stays registered even if its start fails.
            consumer.start();
        } catch (IOException e) {
            throw new MessagingException(CONSUMER_ERROR, "Could not start consumer '" + consumer.getName() + "'", e);
        }
    }

    private void createProducer(String name) {
        String topicName = messagingConfig.getRequiredValue(KAFKA_PRODUCER_PREFIX + "." + name + ".topic.name");
        String handlerClassName = messagingConfig.getRequiredValue(KAFKA_PRODUCER_PREFIX + "." + name + ".handler");
        LmsConfiguration handlerConfig = messagingConfig.getConfigurationSubSet(KAFKA_PRODUCER_PREFIX + "." + name + ".handler.config");
        MessageProduceHandlerBase messageProduceHandlerBase = loadProducerHandler(handlerClassName, topicName, handlerConfig);
        LmsConfiguration producerConfig = messagingConfig.getConfigurationSubSet(KAFKA_PRODUCER_PREFIX + "." + name + ".prop");
        // Each configured producer keeps its own broker list in its config; only the first one is
        // saved for addProducer.
        String kafkaBrokersConnectionStr = producerConfig.getRequiredValue(KAFKA_BROKERS_CONNECTION_STR_PROP);
        if (brokersConnectionStr == null) {
            brokersConnectionStr = kafkaBrokersConnectionStr;
        }
        KafkaProducer producer = new KafkaProducer(name, producerConfig, topicName, messageProduceHandlerBase);
        logger.info("Created producer for topic '" + topicName + "'");
        producers.put(topicName, producer);
    }

    private void createConsumers() {
        logger.info("Creating messaging consumers");

        String namesStr = messagingConfig.getValue(KAFKA_CONSUMER_NAMES_PROP);
        if (namesStr == null) {
            logger.warn("No configured consumers were found in properties");
        }
        else {
            List<String> namesList = tokenizeNameList(namesStr);
            for (String name : namesList) {
                createConsumer(name);
            }
        }
    }

    private void createConsumer(String name) {
        String topicName = messagingConfig.getRequiredValue(KAFKA_CONSUMER_PREFIX + "." + name + ".topic.name");
        String handlerClassName = messagingConfig.getRequiredValue(KAFKA_CONSUMER_PREFIX + "." + name + ".handler");
        // Defaults to one thread. Integer.valueOf runs inside the try below, so a non-numeric
        // value is reported as a CONSUMER_ERROR.
        String numberOfThreads = messagingConfig.getValue(KAFKA_CONSUMER_PREFIX + "." + name + ".threads.number", "1");
        LmsConfiguration handlerConfig = messagingConfig.getConfigurationSubSet(KAFKA_CONSUMER_PREFIX + "." + name + ".handler.config");
        // The handler is built before the consumer, so it is shut down if consumer construction
        // fails.
        MessageConsumeHandlerBase handler = loadConsumerHandler(handlerClassName, topicName, handlerConfig);
        LmsConfiguration consumerConfig = messagingConfig.getConfigurationSubSet(KAFKA_CONSUMER_PREFIX + "." + name + ".prop");
        String consumerZKConnectionStr = consumerConfig.getRequiredValue(ZOOKEEPER_CONNECTION_STR_PROP);
        if (zkConnectionStr == null) {
            zkConnectionStr = consumerZKConnectionStr;
        }
        KafkaConsumer consumer;
        try {
            consumer = new KafkaConsumer(name, consumerConfig, topicName, handler, Integer.valueOf(numberOfThreads));
        } catch (Exception e) {
            // The cause goes to standard error. The thrown exception carries the consumer name,
            // the topic and the config.
            e.printStackTrace();
            handler.shutdown();
            throw new MessagingException(CONSUMER_ERROR, "Error creating consumer name '" + name + "' for topic '" + topicName + "' config:" + consumerConfig);
        }
        logger.info("Created consumer for topic '" + topicName + "'");
        addConsumerToTopic(topicName, consumer);

    }

    private void addConsumerToTopic(String topicName, KafkaConsumer consumer) {
        // Creates the topic's list the first time the topic is seen.
        List<KafkaConsumer> topicConsumers = consumers.get(topicName);
        if (topicConsumers == null) {
            topicConsumers = new ArrayList<KafkaConsumer>();
            consumers.put(topicName, topicConsumers);
        }
        topicConsumers.add(consumer);
    }
}

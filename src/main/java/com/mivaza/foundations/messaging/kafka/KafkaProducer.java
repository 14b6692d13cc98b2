/*
 * Sends application messages to one Kafka topic with the old Kafka producer. produce first lets
 * the produce handler check and convert the message, then sends whatever object it returns to the
 * topic without a key. The producer is built once in the constructor and is released by shutdown.
 */
package com.mivaza.foundations.messaging.kafka;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.LmsMessage;
import com.mivaza.foundations.messaging.exceptions.MessagingError;
import com.mivaza.foundations.messaging.exceptions.MessagingException;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaProducer {

    private static final Logger logger = LoggerFactory.getLogger(KafkaProducer.class);
    private final String name;
    private final MessageProduceHandlerBase handler;
    private final Producer<String, Object> producer;
    private String topicName = null;

    public KafkaProducer(String name, LmsConfiguration configuration, String topicName, MessageProduceHandlerBase handler  ) {
        this.name = name;
        this.handler = handler;
        this.topicName = topicName;
        // Defaults must be written before ProducerConfig reads the properties; only keys the
        // caller left unset are filled, and the caller's configuration object is changed in place.
        setDefaultConfiguration(configuration);
        ProducerConfig config = new ProducerConfig(configuration.getProperties());
        producer = new Producer<String, Object>(config);
    }

    private void setDefaultConfiguration(LmsConfiguration configuration) {
        if (configuration.getValue("request.required.acks") == null) {
            configuration.setValue("request.required.acks", "1");
        }
        if (configuration.getValue("producer.type") == null) {
            configuration.setValue("producer.type", "sync");
        }
    }

    public String getName() {
        return name;
    }

    public String getTopicName() {
        return topicName;
    }

    public void produce(LmsMessage message) throws MessagingException {
        Object data = null;
        try {
            // Each step is wrapped separately so the log and the MessagingException say whether
            // conversion or sending failed; both become PRODUCER_ERROR and the original error is
            // only logged.
            data = handler.handle(message);
        } catch (Throwable e) {
            String msg = "Error handling message (id=" + message.getId() + ") in producer '" + name;
            logger.error(msg, e);
            throw new MessagingException(MessagingError.PRODUCER_ERROR, msg);
        }

        try {
            produce(data);
        } catch (Throwable e) {
            String msg = "Error sending message (id=" + message.getId() + ") in producer '" + name;
            logger.error(msg, e);
            throw new MessagingException(MessagingError.PRODUCER_ERROR, msg);
        }
    }

    private void produce(Object data) {
        logger.debug("Producing message to '" + topicName + "' :" + data);
        // The message has no key, only topic and payload; how the payload becomes bytes is left to
        // the serializer set in the configuration.
        KeyedMessage<String, Object> keyedMessage = new KeyedMessage<String, Object>(topicName, data);
        this.producer.send(keyedMessage);
    }

    public void shutdown() {
        producer.close();
    }

}

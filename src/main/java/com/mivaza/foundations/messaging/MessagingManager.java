/*
 * Contract that KafkaMessagingManager implements. Messages are submitted by topic, with an
 * optional tenant suffix, and status replies go to the status topic. Producers and consumers can
 * also be registered while running, and each loaded handler receives the manager in its
 * constructor.
 */
package com.mivaza.foundations.messaging;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.kafka.MessageConsumeHandlerBase;
import com.mivaza.foundations.messaging.kafka.MessageProduceHandlerBase;

public interface MessagingManager {

    boolean isReady();

    void reportStatus(LmsMessage statusMessage);

    String getTenantName();

    public void addProducer(String producerName, LmsConfiguration cfg, MessageProduceHandlerBase handler);

    public void addConsumer(String consumerName, LmsConfiguration cfg, MessageConsumeHandlerBase handler, int threadNumber);

    void submit(MessagingTopic topic, LmsMessage message);

    void submit(MessagingTopic topic, String tenantName, LmsMessage message);

    void shutDown() throws Exception;
}

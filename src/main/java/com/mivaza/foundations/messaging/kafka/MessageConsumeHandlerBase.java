/*
 * Base for consume handlers: each message from KafkaConsumerTask goes through handle, which counts
 * it and passes it to the subclass's handleInternal; start, shutdown and isReady are default
 * hooks.
 */
package com.mivaza.foundations.messaging.kafka;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessagingManager;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessageConsumeHandlerBase<T> extends MessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(MessageConsumeHandlerBase.class);
    private final AtomicInteger messageCounter = new AtomicInteger(0);

    public MessageConsumeHandlerBase(MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
        super(manager, messagingCfg, handlerCfg, topicName);
    }

    public final void handle(Object data) throws Exception {
        // The count rises before handleInternal runs, so failed messages are counted too; the cast
        // is unchecked, so a wrong type only fails where the subclass uses T.
        logger.info("Consuming message number " + messageCounter.incrementAndGet() + " in topic '" + getTopicName());
        handleInternal((T) data);
    }

    @Override
    public int getMessageCount() {
        return messageCounter.get();
    }

    protected abstract void handleInternal(T data) throws Exception;

    @Override
    public boolean isReady() {
        return true;
    }

    public void start() {
    }

    public void shutdown() {
    }
}

/*
 * Shared base of the consume and produce handlers, holding the messaging manager, both
 * configurations and the topic name; its constructor is package-private, so only classes in this
 * package can extend it directly.
 */
package com.mivaza.foundations.messaging.kafka;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessagingManager;

public abstract class MessageHandler {

    protected final MessagingManager messagingManager;
    protected final LmsConfiguration messagingCfg;
    protected final LmsConfiguration handlerCfg;
    private final String topicName;

    MessageHandler(MessagingManager messagingManager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
        this.messagingManager = messagingManager;
        this.messagingCfg = messagingCfg;
        this.handlerCfg = handlerCfg;
        this.topicName = topicName;
    }

    public String getTopicName() {
        return topicName;
    }


    public abstract int getMessageCount();

    /**
     * KafkaConsumerTask checks isReady before taking each message.
     */
    public abstract boolean isReady();

}

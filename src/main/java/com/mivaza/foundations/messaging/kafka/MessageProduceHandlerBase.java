/*
 * Base for produce handlers that KafkaProducer calls to turn an outgoing object into the payload
 * it sends, checking the object's type first and counting each call.
 */
package com.mivaza.foundations.messaging.kafka;

import com.mivaza.foundations.LmsConfiguration;
import com.mivaza.foundations.messaging.MessagingManager;
import com.mivaza.foundations.messaging.exceptions.MessagingError;
import com.mivaza.foundations.messaging.exceptions.MessagingException;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MessageProduceHandlerBase<T> extends MessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(MessageProduceHandlerBase.class);
    /**
     * Kept because T is erased at run time; it is the only way handle can check the argument's
     * type.
     */
    private final Class<T> subjectType;
    private final AtomicInteger messageCounter = new AtomicInteger(0);

    public MessageProduceHandlerBase(Class<T> subjectType, MessagingManager manager, LmsConfiguration messagingCfg, LmsConfiguration handlerCfg, String topicName) {
        super(manager, messagingCfg, handlerCfg, topicName);
        this.subjectType = subjectType;
    }

    public Object handle(Object object) throws Exception {
        logger.info("Producing message number " + messageCounter.incrementAndGet() + " for topic '" + getTopicName());
        // For example, with subjectType String.class an Integer argument is rejected as
        // UNEXPECTED_TYPE naming java.lang.Integer; the counter has already risen, so rejected
        // objects count too.
        if (!subjectType.isInstance(object)) {
            throw new MessagingException(MessagingError.UNEXPECTED_TYPE, "unexpected object type - '" + object.getClass().getName() + "'. expected - '" + subjectType.getName());
        }
        return handleInternal((T) object);
    }

    protected abstract Object handleInternal(T data) throws Exception;

    @Override
    public int getMessageCount() {
        return messageCounter.get();
    }

    @Override
    public boolean isReady() {
        return true;
    }

}

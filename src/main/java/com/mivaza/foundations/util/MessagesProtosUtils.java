package com.mivaza.foundations.util;

import com.google.protobuf.Extension;
import com.google.protobuf.ExtensionRegistry;
import com.mivaza.foundations.messaging.exceptions.MessagingError;
import com.mivaza.foundations.messaging.exceptions.MessagingException;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common utils for generating messages
 */
public class MessagesProtosUtils {
    private static final Logger logger = LoggerFactory.getLogger(MessagesProtosUtils.class);

    /**
     * Generates an extension registry given an extension message
     *
     * @param extension extension to register
     */
    public static ExtensionRegistry generateExtensionRegistry(Extension<?, ?> extension) {
        // Each call creates a new registry holding only this extension, so parsing with it
        // recognizes no other extensions.
        final ExtensionRegistry registry = ExtensionRegistry.newInstance();
        registry.add(extension);
        return registry;
    }

    /**
     * Verifies that message type was the expected. Throws exception if not
     *
     * @param requiredType  Type required
     * @param currentType Type received
     */
    public static void verifyMessageType(final MessagesProtos.MessagingResponse.Type requiredType,
            final MessagesProtos.MessagingResponse.Type currentType) {
        // Enum constants are singletons, so a reference comparison is exact.
        if (requiredType != currentType) {
            logger.error("response type was different from{}, (received type{})", requiredType, currentType);
            // Unchecked, so callers need no throws clause; the message text is the same whatever
            // type was required.
            throw new MessagingException(MessagingError.UNEXPECTED_TYPE, "Expected Raw data message");
        }
    }

}

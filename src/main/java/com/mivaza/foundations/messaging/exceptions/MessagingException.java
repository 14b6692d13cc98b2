/*
 * Unchecked exception carrying a MessagingError beside its message, so toString can report the
 * error's code and key.
 */
package com.mivaza.foundations.messaging.exceptions;

public class MessagingException extends RuntimeException {

    private final MessagingError messagingError;

    public MessagingException(MessagingError messagingError, String message) {
        super(message);
        this.messagingError = messagingError;
    }

    public MessagingException(MessagingError messagingError, String message, Throwable cause) {
        super(message, cause);
        this.messagingError = messagingError;
    }

    @Override
    public String toString() {
        // Renders as class name, code, key and message; the error must be non-null or this throws.
        return getClass().getName() + ":code-" + messagingError.getCode() + ", key:" + messagingError.getKey()
                + ", message:" + getMessage();
    }

}

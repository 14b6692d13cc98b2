/*
 * Enumerates messaging failure kinds, each pairing a four-digit code with a short text; codes
 * starting 00 are shared by the whole messaging layer and codes starting 01 belong to message
 * handlers.
 */
package com.mivaza.foundations.messaging.exceptions;

public enum MessagingError {

    //common
    NOT_INITIALIZED("0001", "Messaging manager is not initialized"),
    HANDLER_LOADING("0002", "Message handler loading error"),
    CREATION_ERROR("0003", "Creation error"),
    START_ERROR("0004", "Creation error"),
    CONFIGURATION_ERROR("0005", "Configuration error"),
    MISSING_CONFIGURATION("0006", "Missing Configuration"),
    CONSUMER_ERROR("0007", "Consumer error"),
    PRODUCER_ERROR("0008", "Producer error"),

    //handler
    UNEXPECTED_TYPE("0100", "Unexpected type"),
    MESSAGE_ERROR("0101", "Message error"),
    PRODUCER_NOT_FOUND("0102", "Producer not found");

    /**
     * Code and key are read by MessagingException.toString when it renders the error.
     */
    private final String code;
    private final String key;

    MessagingError(String code, String key) {
        this.code = code;
        this.key = key;
    }

    public String getCode() { return this.code; }

    public String getKey() { return this.key; }
}

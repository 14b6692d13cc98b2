/*
 * Status reply that carries the original message's id and destination, a MessageStatus, a text and
 * an optional map of string pairs. The fields are set only by the constructors and have no
 * setters. KafkaMessagingManager.submit builds one with ERROR and the exception text when
 * producing fails.
 */
package com.mivaza.foundations.messaging;

import java.util.Map;

public class LmsResponseMessage implements LmsMessage {

    private String id;
    private String destination;
    private MessageStatus status;
    private String message;
    private Map<String, String> payloadTuples;

    /**
     * Leaves every field null, so every getter returns null.
     */
    public LmsResponseMessage() {}

    public LmsResponseMessage(String id, String destination, MessageStatus status, String message) {
        // Leaves payloadTuples null rather than empty.
        this(id, destination, status, message, null);
    }

    public LmsResponseMessage(String id, String destination, MessageStatus status, String message, Map<String, String> payloadTuples) {
        this.id = id;
        this.destination = destination;
        this.status = status;
        this.message = message;
        this.payloadTuples = payloadTuples;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDestination() {
        return destination;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getPayloadTuples() {
        return payloadTuples;
    }
}

/*
 * Stages and outcomes a message can report; submit reports ERROR.
 */
package com.mivaza.foundations.messaging;

public enum MessageStatus {
    ENQUEUE,
    DEQUEUE,
    SERIALIZED,
    ACK_RECEIVED,
    DRP,
    DESERIALIZED,
    SUCCESS,
    ERROR,
    FAILURE,
    ABORT
}

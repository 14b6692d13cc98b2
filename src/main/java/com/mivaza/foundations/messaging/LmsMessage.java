/*
 * Minimal message contract: an id and a destination, used in logs and status replies.
 */
package com.mivaza.foundations.messaging;

public interface LmsMessage {
    public String getId();
    public String getDestination();
}

/*
 * Checks the lookups from codes, numbers and names to FotaStatusMessage, FotaStatus and
 * MessagingTopic constants, and the text form of MessagingException.
 */
package com.mivaza.foundations.messaging;

import com.mivaza.foundations.messaging.exceptions.MessagingError;
import com.mivaza.foundations.messaging.exceptions.MessagingException;

import org.junit.Test;

import static org.junit.Assert.*;

public class LookupsTest {

    @Test
    public void fotaStatusMessagesAreFoundByCode() {
        assertEquals(FotaStatusMessage.NOT_FOUND, FotaStatusMessage.fromCode((short) 404));
        // An unknown code falls back to UNKNOWN_ERROR rather than null.
        assertEquals(FotaStatusMessage.UNKNOWN_ERROR, FotaStatusMessage.fromCode((short) 999));
        assertTrue(FotaStatusMessage.DOWNLOAD_FAILED.isNegative());
        assertFalse(FotaStatusMessage.UPGRADE_DONE.isNegative());
    }

    @Test
    public void fotaStatusIsFoundByNumber() {
        assertEquals(FotaStatus.DOWNLOADING, FotaStatus.fromName(3));
        // Unlike the code lookup, an unknown number gives null.
        assertNull(FotaStatus.fromName(6));
    }

    @Test
    public void topicsAreFoundByNameIgnoringCase() {
        assertEquals(MessagingTopic.SPS_CMD_RES_RAW, MessagingTopic.fromName("SPS-cmd-res-raw"));
        assertNull(MessagingTopic.fromName("no-such-topic"));
    }

    @Test
    public void exceptionShowsItsCodeKeyAndMessage() {
        // The code is zero-padded to four digits and followed by the error's key text and the
        // given message.
        assertEquals(MessagingException.class.getName() + ":code-0008, key:Producer error, message:broker down",
                new MessagingException(MessagingError.PRODUCER_ERROR, "broker down").toString());
    }
}

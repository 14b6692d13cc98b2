/*
 * Checks MessagesProtosUtils: parsing a RAW_DATA response with a registry built for the rawData
 * extension, and refusing a message whose type differs from the expected one.
 */
package com.mivaza.foundations.util;

import com.google.protobuf.ByteString;
import com.mivaza.foundations.messaging.exceptions.MessagingException;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos;
import com.mivaza.messaging.worker.messages.v2_1.MessagesProtos.MessagingResponse;

import org.junit.Test;

import static org.junit.Assert.*;

public class MessagesProtosUtilsTest {

    @Test
    public void rawDataSurvivesARoundTripWithTheExtensionRegistry() throws Exception {
        byte[] bytes = MessagingResponse.newBuilder()
                .setType(MessagingResponse.Type.RAW_DATA)
                .setExtension(MessagesProtos.rawData, ByteString.copyFromUtf8("payload"))
                .build().toByteArray();
        MessagingResponse parsed = MessagingResponse.parseFrom(bytes,
                MessagesProtosUtils.generateExtensionRegistry(MessagesProtos.rawData));
        // Passes without effect when the parsed type matches.
        MessagesProtosUtils.verifyMessageType(MessagingResponse.Type.RAW_DATA, parsed.getType());
        assertEquals("payload", parsed.getExtension(MessagesProtos.rawData).toStringUtf8());
    }

    @Test(expected = MessagingException.class)
    public void anotherTypeIsRefused() {
        MessagesProtosUtils.verifyMessageType(MessagingResponse.Type.RAW_DATA, MessagingResponse.Type.STATUS);
    }
}

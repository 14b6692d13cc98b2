/*
 * Drains one Kafka stream on a pool thread, passing each message's bytes to the shared consume
 * handler until the stream's iterator reports no more messages.
 */
package com.mivaza.foundations.messaging.kafka;

import com.google.common.base.MoreObjects;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.KafkaStream;
import kafka.message.MessageAndMetadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KafkaConsumerTask implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(KafkaConsumerTask.class);
    private final KafkaStream stream;
    private final int threadNumber;
    private final MessageConsumeHandlerBase handler;


    public KafkaConsumerTask(KafkaStream<byte[], byte[]> stream, int threadNumber, MessageConsumeHandlerBase handler) {
        this.threadNumber = threadNumber;
        this.stream = stream;
        this.handler = handler;
    }

    @Override
    public void run() {
        ConsumerIterator<byte[], byte[]> it = stream.iterator();

        while (it.hasNext()) {
            // While the handler is not ready, the task polls once a second without calling next,
            // so no message is taken until it can be handled.
            if (!handler.isReady()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException expected) {
                }
                continue;
            }
            MessageAndMetadata<byte[], byte[]> messageAndMetadata = it.next();
            byte[] bytes = messageAndMetadata.message();
            try {
                // A handler failure is logged with its offset and the loop moves on, so one bad
                // message does not stop the stream; errors from the iterator itself escape run and
                // make the executor resubmit the task.
                handler.handle(bytes);
            } catch (Exception e) {
                logger.error("Failed to handle message(offset=" + messageAndMetadata.offset() + "). bytes:" + bytes, e);
            }
        }

        logger.debug("Shutting down Thread: " + threadNumber);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("threadNumber", threadNumber)
                .add("stream", stream)
                .add("handler", handler.getTopicName())
                .toString();
    }

}

/*
 * Reads one topic with the old Kafka high-level consumer and hands each message to a shared
 * consume handler on a fixed pool of threads. The constructor builds the connector from the given
 * configuration; start then opens numberOfThreads streams for the topic and runs one
 * KafkaConsumerTask per stream, so tasks and threads match one to one. The inner executor wraps
 * each submission in a ConsumerFutureTask that remembers its task, which lets it log that task and
 * resubmit it when it fails. shutdown stops the connector, then the pool, then the handler.
 */
package com.mivaza.foundations.messaging.kafka;

import com.mivaza.foundations.LmsConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumer {

    private final String name;
    private final ConsumerConnector consumer;
    private final String topic;
    private final MessageConsumeHandlerBase handler;
    private final int numberOfThreads;
    private ConsumerThreadPoolExecutor executor;

    public KafkaConsumer(String name, LmsConfiguration consumerConfig, String topic, MessageConsumeHandlerBase handler, int numberOfThreads) {
        this.name = name;
        this.topic = topic;
        this.handler = handler;
        this.numberOfThreads = numberOfThreads;
        this.consumer =
                Consumer.createJavaConsumerConnector(
                        new ConsumerConfig(consumerConfig.getProperties()));
    }

    public String getName() {
        return this.name;
    }

    public String getTopic() {
        return topic;
    }

    public void start() throws IOException {

        // The handler is started before any stream exists, so it is set up before the first
        // message can reach it.
        handler.start();
        Map<String, Integer> topicCountMap = new HashMap<String, Integer>();
        // Asking for numberOfThreads streams, for example 3, yields three streams, numbered 0 to 2
        // below, and the pool has three threads, so no task waits in the queue.
        topicCountMap.put(topic, numberOfThreads);
        Map<String, List<KafkaStream<byte[], byte[]>>> consumerMap = consumer.createMessageStreams(topicCountMap);
        List<KafkaStream<byte[], byte[]>> streams = consumerMap.get(topic);

        // now create an object to consume the messages
        executor = new ConsumerThreadPoolExecutor();
        int threadNumber = 0;
        for (final KafkaStream stream : streams) {
            executor.submit(new KafkaConsumerTask(stream, threadNumber, handler));
            threadNumber++;
        }
    }

    public void shutdown() {
        if (consumer != null) {
            // The connector is shut down first so the stream iterators end and the tasks leave
            // their loops; the pool's shutdown only refuses new tasks and does not interrupt
            // running ones.
            consumer.shutdown();
        }
        if (executor != null) {
            executor.shutdown();
        }

        if (handler != null) {
            handler.shutdown();
        }
    }

    private class ConsumerThreadPoolExecutor extends ThreadPoolExecutor {

        private final Logger logger = LoggerFactory.getLogger(ConsumerThreadPoolExecutor.class);

        private ConsumerThreadPoolExecutor() {
            super(numberOfThreads, numberOfThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        }

        @Override
        protected <T> ConsumerFutureTask newTaskFor(Runnable runnable, T value) {
            return new ConsumerFutureTask<>(runnable, value);
        }

        @Override
        public void execute(Runnable command) {
            super.execute(command);
            // The cast holds because submit wraps every task through newTaskFor below; logging
            // after super.execute means the task is already queued or running.
            KafkaConsumerTask task = (KafkaConsumerTask) ((ConsumerFutureTask) command).getTask();
            logger.info("Starting consumer task:" + task);
        }

        /**
         * A task that submit wrapped keeps its exception in the future, so it is read from there.
         * A failed task is resubmitted and goes on with the same stream.
         */
        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            if (t == null) {
                try {
                    ((ConsumerFutureTask) r).get();
                } catch (ExecutionException e) {
                    t = e.getCause();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            if (t != null) {
                KafkaConsumerTask task = (KafkaConsumerTask) ((ConsumerFutureTask) r).getTask();
                logger.error("Error in consumer task. consumer:" + name + ". task:" + task);
                submit(task);
            }
        }
    }

    /**
     * Keeps the Runnable that FutureTask does not expose, so afterExecute can log and resubmit the
     * same task.
     */
    public class ConsumerFutureTask<T> extends FutureTask<T> {
        private final Runnable myTask;

        public ConsumerFutureTask(Runnable runnable, T result) {
            super(runnable, result);
            myTask = runnable;
        }

        public Runnable getTask() {
            return this.myTask;
        }
    }

}

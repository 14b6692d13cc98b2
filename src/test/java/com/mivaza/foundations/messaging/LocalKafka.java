/*
 * Starts a ZooKeeper server and then a single Kafka broker registered with it, each on a free
 * loopback port with its data in one temporary folder, and exposes their addresses as zkConnect
 * and brokerList for client settings. stop() takes them down in reverse order and removes the
 * folder.
 */
package com.mivaza.foundations.messaging;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import kafka.server.KafkaConfig;
import kafka.server.KafkaServerStartable;

import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * The real ZooKeeper and Kafka broker of the kafka_2.11 dependency, started in-process on free
 * loopback ports in a temporary folder.
 */
class LocalKafka {

    final String zkConnect;
    final String brokerList;
    private final File dir;
    private final NIOServerCnxnFactory zkFactory;
    private final KafkaServerStartable broker;

    LocalKafka() throws Exception {
        dir = Files.createTempDirectory("local-kafka").toFile();
        int zkPort = freePort();
        // Snapshots and transaction log share the zk folder; the third argument is ZooKeeper's
        // tick time in milliseconds.
        ZooKeeperServer zk = new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 500);
        zkFactory = new NIOServerCnxnFactory();
        zkFactory.configure(new InetSocketAddress("127.0.0.1", zkPort), 50);
        zkFactory.startup(zk);
        zkConnect = "127.0.0.1:" + zkPort;

        int brokerPort = freePort();
        Properties props = new Properties();
        props.setProperty("broker.id", "0");
        props.setProperty("zookeeper.connect", zkConnect);
        props.setProperty("listeners", "PLAINTEXT://127.0.0.1:" + brokerPort);
        props.setProperty("log.dirs", new File(dir, "kafka").getPath());
        broker = new KafkaServerStartable(new KafkaConfig(props));
        broker.startup();
        brokerList = "127.0.0.1:" + brokerPort;
    }

    void stop() {
        broker.shutdown();
        // awaitShutdown blocks until the broker has stopped, so ZooKeeper stays up until the
        // broker is fully down.
        broker.awaitShutdown();
        zkFactory.shutdown();
        delete(dir);
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the system pick a free port, which is returned after the socket
        // closes.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file, which ends the recursion; children go first
        // because a folder must be empty to be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}

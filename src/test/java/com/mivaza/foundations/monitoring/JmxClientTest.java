/*
 * Starts a JMX connector server in the test's own JVM over an RMI registry on a free loopback port
 * and reads the Runtime MBean's Name through JmxClient, once with the connecting constructor and
 * once by adding an environment entry before connect.
 */
package com.mivaza.foundations.monitoring;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.util.HashMap;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

import static org.junit.Assert.*;

public class JmxClientTest {

    @Test
    public void readsAnAttributeOfAPlatformMBean() throws Exception {
        // RMI stubs carry this host name, so the client connects back over loopback.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        int port;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        LocateRegistry.createRegistry(port);
        String url = "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi";
        JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL(url), null, ManagementFactory.getPlatformMBeanServer());
        server.start();
        try {
            JmxClient client = new JmxClient(url, new HashMap<String, String[]>());
            assertEquals(ManagementFactory.getRuntimeMXBean().getName(), client.getMetric("java.lang:type=Runtime", "Name"));
            client.close();
            assertFalse(client.isConnected());

            JmxClient later = new JmxClient();
            // The server is built with no environment and so no authenticator, hence these
            // credentials are not checked.
            later.addEnvVariable("jmx.remote.credentials", new String[] {"monitor", "secret"});
            later.connect(url);
            assertEquals(ManagementFactory.getRuntimeMXBean().getName(), later.getMetric("java.lang:type=Runtime", "Name"));
            later.close();
        } finally {
            server.stop();
        }
    }
}

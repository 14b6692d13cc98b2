package com.mivaza.foundations.monitoring;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads MBean attributes over a JMX connection
 */
public class JmxClient {
    /**
     * Shared by all instances; only connection outcomes are logged.
     */
    private final static Logger logger = LoggerFactory.getLogger(JmxClient.class);

    private final Map<String, String[]> environment;
    private final AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * Assigned only by connect(); after the no-arg constructor, the caller adds its environment
     * entries and then calls connect(). getMetric() requires a connected instance.
     */
    private JMXConnector jmxConnector;

    public JmxClient(){
        this.environment = new HashMap<String, String[]>();
    }

    /**
     * The environment map is passed to the connector factory as is; entries added later through
     * addEnvVariable do not affect a connection that is already open.
     */
    public JmxClient(String connString, Map<String, String[]> environment) throws IOException {
        this.environment = environment;
        this.connect(connString);
    }

    /**
     * Check connection state
     */
    public boolean isConnected() {
        return isConnected.get();
    }

    /**
     * Gets a metric from JMX providing all the parameters
     */
    public String getMetric(String mbeanName, String attributeName) throws IOException, MalformedObjectNameException,
            AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException {

        MBeanServerConnection beanServerConnection = jmxConnector.getMBeanServerConnection();
        // The name may be a pattern. Only the first match in the set's iteration order is read,
        // and an empty result throws NoSuchElementException.
        Set<ObjectName> objectNames = beanServerConnection.queryNames(ObjectName.getInstance(mbeanName), null);
        ObjectName objectName = objectNames.iterator().next();
        Object attributeValue = beanServerConnection.getAttribute(objectName, attributeName);
        return attributeValue.toString();
    }

    /**
     * Close connection
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // compareAndSet closes the connector at most once, even under concurrent or repeated
        // calls; an instance that never connected skips it.
        if (this.isConnected.compareAndSet(true, false)) {
            jmxConnector.close();
        }
    }

    /**
     * Add environment parameters before connecting
     * @param key
     * @param values
     */
    public void addEnvVariable(String key, String[] values){
        environment.put(key, values);
    }

    /**
     * Gets a connection from the jmx connection string
     * @param jmxConnectionString
     * @throws IOException
     */
    public void connect(String jmxConnectionString) throws IOException {
        JMXServiceURL serviceUrl = new JMXServiceURL(jmxConnectionString);
        this.jmxConnector = JMXConnectorFactory.connect(serviceUrl, this.environment);
        logger.info("Successfully connected to:" + jmxConnectionString);
        // Set only after the factory returns, so a failed connect leaves the flag false.
        this.isConnected.set(true);
    }
}

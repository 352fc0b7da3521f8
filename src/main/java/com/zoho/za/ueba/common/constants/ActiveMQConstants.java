/*
 * Holds ActiveMQ settings: the property key for the broker port, a port range from 61616 to 61626,
 * the queue name, and the names of the users and JMX password files.
 */
package com.zoho.za.ueba.common.constants;

public class ActiveMQConstants
{
    public static final String ACTIVEMQ_PORT = "activemq.port";

    public static final int ACTIVEMQ_PORT_RANGE_START = 61616;
    public static final int ACTIVEMQ_PORT_RANGE_END = ACTIVEMQ_PORT_RANGE_START + 10;

    public static final String UEBA_QUEUE = "UEBA_Queue";

    public static final String USERS_PROPERTIES_FILE = "users.properties";
    public static final String JMX_PASSWORD_FILE = "jmx.password";
}

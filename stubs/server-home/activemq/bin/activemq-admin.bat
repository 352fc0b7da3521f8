#!/bin/bash
# Stand-in for ActiveMQ 5's bin/activemq-admin.bat: runs the launcher class host.servers.ActiveMQBroker,
# which holds the real ActiveMQ 5.17 broker from the Maven jars.
#   activemq-admin.bat start   runs the broker in this process as activemq/conf/activemq.xml says and
#                              prints "Apache ActiveMQ <version> (<name>, <id>) started" when it is up
#   activemq-admin.bat stop --jmxuser <user> --jmxpassword <password>   stops it over JMX
# The ActiveMQ home is the folder above bin; server.home is the folder above that. The class path is
# read from <server.home>/lib/classpath.txt; java comes from JAVA_HOME when set.
ACTIVEMQ_HOME=$(cd "$(dirname "$0")/.." && pwd)
SERVER_HOME=$(dirname "$ACTIVEMQ_HOME")
CLASSPATH_FILE="$SERVER_HOME/lib/classpath.txt"
if [ ! -r "$CLASSPATH_FILE" ]; then
	echo "ERROR: class path file $CLASSPATH_FILE is missing" >&2
	exit 1
fi
ACTIVEMQ_CLASSPATH=$(tr -d '\r\n' < "$CLASSPATH_FILE")
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ]; then
	JAVA="$JAVA_HOME/bin/java"
else
	JAVA=java
fi
if [ "$1" = "start" ]; then
	ACTIVEMQ_OPTS=${ACTIVEMQ_OPTS:--Xms64M -Xmx1G}
else
	ACTIVEMQ_OPTS=${ACTIVEMQ_OPTS:--Xmx128M}
fi
exec "$JAVA" $ACTIVEMQ_OPTS -Djava.awt.headless=true \
	-Dactivemq.home="$ACTIVEMQ_HOME" -Dactivemq.base="$ACTIVEMQ_HOME" \
	-Dactivemq.conf="$ACTIVEMQ_HOME/conf" -Dactivemq.data="$ACTIVEMQ_HOME/data" \
	-Dserver.home="$SERVER_HOME" \
	-cp "$ACTIVEMQ_CLASSPATH" host.servers.ActiveMQBroker "$@"

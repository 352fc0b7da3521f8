#!/bin/bash
# Stand-in for Elasticsearch 6.8.23's bin/elasticsearch.bat: runs the real node, embedded in the
# launcher class host.servers.ElasticsearchNode, with the given -E options and -p pid file.
# As the distribution's script does, it runs from the Elasticsearch home (the folder above bin),
# takes the configuration folder from ES_PATH_CONF (default <home>/config), uses the JVM options
# of <config>/jvm.options followed by ES_JAVA_OPTS, and java from JAVA_HOME when set.
# The class path is read from <server.home>/lib/classpath.txt (server.home = the folder above the
# Elasticsearch home).
ES_HOME=$(cd "$(dirname "$0")/.." && pwd)
SERVER_HOME=$(dirname "$ES_HOME")
ES_PATH_CONF=${ES_PATH_CONF:-$ES_HOME/config}
CLASSPATH_FILE="$SERVER_HOME/lib/classpath.txt"
if [ ! -r "$CLASSPATH_FILE" ]; then
	echo "ERROR: class path file $CLASSPATH_FILE is missing" >&2
	exit 1
fi
ES_CLASSPATH=$(tr -d '\r\n' < "$CLASSPATH_FILE")
if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/java" ]; then
	JAVA="$JAVA_HOME/bin/java"
else
	JAVA=java
fi
JAVA_MAJOR=$("$JAVA" -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java\.specification\.version = \([0-9]*\).*/\1/p')

# jvm.options: one option a line; "#" starts a comment; "N:opt", "N-:opt" and "N-M:opt" apply only
# to those Java versions.
JVM_OPTIONS=()
if [ -r "$ES_PATH_CONF/jvm.options" ]; then
	while IFS= read -r line || [ -n "$line" ]; do
		line="${line%$'\r'}"
		case "$line" in ''|'#'*) continue ;; esac
		if [[ "$line" =~ ^([0-9]+)(-([0-9]*))?:(.*)$ ]]; then
			low=${BASH_REMATCH[1]}; dash=${BASH_REMATCH[2]}; high=${BASH_REMATCH[3]}; opt=${BASH_REMATCH[4]}
			if [ -z "$dash" ]; then high=$low; fi
			if [ "$JAVA_MAJOR" -lt "$low" ] || { [ -n "$high" ] && [ "$JAVA_MAJOR" -gt "$high" ]; }; then
				continue
			fi
			line=$opt
		fi
		JVM_OPTIONS+=("$line")
	done < "$ES_PATH_CONF/jvm.options"
fi

cd "$ES_HOME" || exit 1
# ES_JAVA_OPTS is split on blanks, as the distribution's script does.
exec "$JAVA" "${JVM_OPTIONS[@]}" $ES_JAVA_OPTS \
	-Des.path.home="$ES_HOME" -Des.path.conf="$ES_PATH_CONF" \
	-cp "$ES_CLASSPATH" host.servers.ElasticsearchNode "$@"

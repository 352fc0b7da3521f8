#!/bin/bash
# Start command of the server (stand-in for the product's bin/run.bat). Builds the project (unless
# SKIP_BUILD=1 and it is built), then runs the host launcher com.adventnet.mfw.Starter on the given
# server home (default <project>/target/server-home) with <server.home>/bin first on PATH: the
# application runs tools such as tasklist.exe, Taskkill.exe, systeminfo and restrictJMXPassword.bat
# by bare name, and a JVM cannot change its own PATH. The server runs in <server.home>/bin, as the
# product's does.
# JAVA_HOME is set from the java on PATH when unset.
# Usage: stubs/server-home/bin/run.sh [server-home]     JAVA_OPTS adds JVM options (e.g. -Dhttp.port=9090).
set -e
PROJECT=$(cd "$(dirname "$0")" && pwd)
while [ "$PROJECT" != "/" ] && [ ! -f "$PROJECT/pom.xml" ]; do
	PROJECT=$(dirname "$PROJECT")
done
if [ ! -f "$PROJECT/pom.xml" ]; then
	echo "ERROR: no pom.xml above $(dirname "$0")" >&2
	exit 1
fi
cd "$PROJECT"
SERVER_HOME=${1:-$PROJECT/target/server-home}
mkdir -p "$SERVER_HOME/bin"
SERVER_HOME=$(cd "$SERVER_HOME" && pwd)
# The maximum heap (MB) is wrapper.java.maxmemory of <server.home>/conf/wrapper.conf, which the memory
# setting and MemoryConfig write (there is no bin/run.bat here); before the first start, the shipped one.
WRAPPER_CONF="$SERVER_HOME/conf/wrapper.conf"
[ -f "$WRAPPER_CONF" ] || WRAPPER_CONF="$PROJECT/src/main/server-home/conf/wrapper.conf"
MAX_MEMORY=$(sed -n -E 's/^[[:space:]]*wrapper\.java\.maxmemory[[:space:]]*=[[:space:]]*([0-9]+).*$/\1/p' "$WRAPPER_CONF" 2>/dev/null | head -1)
JAVA_OPTS="${MAX_MEMORY:+-Xmx${MAX_MEMORY}m }$JAVA_OPTS"

if [ "$SKIP_BUILD" != "1" ] || [ ! -d target/classes ]; then
	mvn -q -B package -DskipTests
fi
if [ ! -s target/dependency-classpath.txt ] || [ pom.xml -nt target/dependency-classpath.txt ]; then
	mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/dependency-classpath.txt
fi

# The application hands JAVA_HOME to the programs it starts (Elasticsearch).
if [ -z "$JAVA_HOME" ]; then
	JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
	export JAVA_HOME
fi
CLASSPATH_LINE="$PROJECT/target/classes:$(cat target/dependency-classpath.txt)"
# the native directory reader stand-in (libNativeManager.so) that the build makes
JAVA_OPTS="-Djava.library.path=$PROJECT/target/native $JAVA_OPTS"
export PATH="$SERVER_HOME/bin:$PATH"
cd "$SERVER_HOME/bin"
exec java --add-exports java.management/sun.management=ALL-UNNAMED $JAVA_OPTS \
	-cp "$CLASSPATH_LINE" \
	-Dserver.home="$SERVER_HOME" com.adventnet.mfw.Starter "$SERVER_HOME"

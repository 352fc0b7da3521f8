#!/bin/bash
# Stand-in for the product's bin/restrictJMXPassword.bat, which lets only the given account
# (domain\account) read the ActiveMQ JMX password file: here the files jmx.password and jmx.access
# of <server.home>/activemq/conf are made readable and writable by their owner only (chmod 600).
# Prints icacls-style lines.
SERVER_HOME=$(cd "$(dirname "$0")/.." && pwd)
CONF="$SERVER_HOME/activemq/conf"
done=0
failed=0
for file in "$CONF/jmx.password" "$CONF/jmx.access"; do
	[ -e "$file" ] || continue
	if chmod 600 "$file"; then
		echo "processed file: $file"
		done=$((done + 1))
	else
		failed=$((failed + 1))
	fi
done
echo "Successfully processed $done files; Failed processing $failed files (account ${1:-$(id -un)})"
[ $failed -eq 0 ]

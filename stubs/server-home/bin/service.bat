#!/bin/bash
# Stand-in for the product's bin/service.bat (the service wrapper's control script). This machine
# has no Windows service manager, so the server never runs as a service: "-q" (query) reports the
# service as not installed. The service's name is wrapper.ntservice.displayname (or
# wrapper.ntservice.name) of <server.home>/conf/wrapper.conf.
SERVER_HOME=$(cd "$(dirname "$0")/.." && pwd)
name=$(sed -n -E 's/^[[:space:]]*wrapper\.ntservice\.displayname[[:space:]]*=[[:space:]]*(.*[^[:space:]])[[:space:]]*$/\1/p' "$SERVER_HOME/conf/wrapper.conf" 2>/dev/null | head -1)
[ -n "$name" ] || name=$(sed -n -E 's/^[[:space:]]*wrapper\.ntservice\.name[[:space:]]*=[[:space:]]*(.*[^[:space:]])[[:space:]]*$/\1/p' "$SERVER_HOME/conf/wrapper.conf" 2>/dev/null | head -1)
[ -n "$name" ] || name="The server"
case "${1,,}" in
	-q|/q|-query|--query)
		echo "$name Service is not installed."
		exit 1 ;;
	*)
		echo "Usage: service.bat -q" >&2
		exit 1 ;;
esac

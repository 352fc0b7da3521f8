#!/bin/bash
# Stand-in for the product's bin/UninstallService.bat: this machine has no Windows service
# manager, so the server is never installed as a service and there is nothing to remove. The name
# printed is wrapper.ntservice.displayname (or wrapper.ntservice.name) of
# <server.home>/conf/wrapper.conf.
SERVER_HOME=$(cd "$(dirname "$0")/.." && pwd)
name=$(sed -n -E 's/^[[:space:]]*wrapper\.ntservice\.displayname[[:space:]]*=[[:space:]]*(.*[^[:space:]])[[:space:]]*$/\1/p' "$SERVER_HOME/conf/wrapper.conf" 2>/dev/null | head -1)
[ -n "$name" ] || name=$(sed -n -E 's/^[[:space:]]*wrapper\.ntservice\.name[[:space:]]*=[[:space:]]*(.*[^[:space:]])[[:space:]]*$/\1/p' "$SERVER_HOME/conf/wrapper.conf" 2>/dev/null | head -1)
[ -n "$name" ] || name="The server"
echo "$name service is not installed." >&2
exit 1

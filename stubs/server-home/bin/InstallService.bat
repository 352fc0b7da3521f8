#!/bin/bash
# Stand-in for the product's bin/InstallService.bat: this machine has no Windows service manager,
# so installing the server as a service is refused on standard error. The name printed is
# wrapper.ntservice.displayname (or wrapper.ntservice.name) of <server.home>/conf/wrapper.conf.
SERVER_HOME=$(cd "$(dirname "$0")/.." && pwd)
name=$(sed -n -E 's/^[[:space:]]*wrapper\.ntservice\.displayname[[:space:]]*=[[:space:]]*(.*[^[:space:]])[[:space:]]*$/\1/p' "$SERVER_HOME/conf/wrapper.conf" 2>/dev/null | head -1)
[ -n "$name" ] || name=$(sed -n -E 's/^[[:space:]]*wrapper\.ntservice\.name[[:space:]]*=[[:space:]]*(.*[^[:space:]])[[:space:]]*$/\1/p' "$SERVER_HOME/conf/wrapper.conf" 2>/dev/null | head -1)
[ -n "$name" ] || name="The server"
echo "Unable to install the $name service: this machine has no Windows service manager." >&2
exit 1

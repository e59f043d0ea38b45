#!/usr/bin/env bash
# Builds the app and runs its tests against the server stand-in (stubs/server), started here on port 443
# with a fresh copy of its data; its hosts file and trust store land in target/server (see the pom's argLine).
# Extra arguments go to Maven, e.g. `bash tools/test.sh -Dtest=StartTest`.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
python3 stubs/server/server.py --port 443 --state target/server --reset > target/server.log 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for i in $(seq 1 120); do grep -q '^READY' target/server.log && break; kill -0 $pid || { cat target/server.log; exit 1; }; sleep 0.5; done
mvn -B test "$@"

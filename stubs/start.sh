#!/usr/bin/env bash
# Starts the app as a phone would, on this machine: the stand-in staff server (stubs/staff_server.py)
# in the background, then MainActivity under Robolectric on the stand-in device (stubs/device/StartApp.kt)
# pointed at it. Prints the first screen's texts and saves target/start-screen.png; stops the server on exit.
# Usage: bash stubs/start.sh [port]   (extra Maven flags via MVN_ARGS, e.g. MVN_ARGS=-o)
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${1:-$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')}
mkdir -p target
python3 stubs/staff_server.py "$PORT" > target/staff-server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
BASE="http://127.0.0.1:$PORT/software2025"
for _ in $(seq 50); do
    curl -sf -o /dev/null "$BASE/public/downloads/ObviVo.json" && break
    kill -0 $SERVER 2>/dev/null || { cat target/staff-server.log; exit 1; }
    sleep 0.2
done
echo "Stand-in staff server: $BASE/api/ (sign in as asha / asha123; log in target/staff-server.log)"
mvn -q ${MVN_ARGS:-} test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dobvivo.apiBase="$BASE/api/" -Dobvivo.updateManifest="$BASE/public/downloads/ObviVo.json"

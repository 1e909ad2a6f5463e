#!/usr/bin/env bash
# Starts the stand-in for the provider's servers (stubs/api_server.py, its data in
# stubs/state.json) and then the app, MainActivity hosted by Robolectric, pointed at it.
# The app reads its commands from standard input (see README.md).
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8765}
mvn -B -q test-compile < /dev/null
python3 stubs/api_server.py "$PORT" < /dev/null 2> target/api_server.log &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -B -q exec:java@start -Djad.port="$PORT"

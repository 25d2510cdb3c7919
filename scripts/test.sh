#!/usr/bin/env bash
# The test command: starts the Parse server stand-in (PostgreSQL + parse-server) and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
mvn -B test

#!/usr/bin/env bash
# The start command: starts the Parse server stand-in, then launches welcome.Launcher under
# Robolectric (src/test/java/com/jalrator/barolo/StartApp.java), printing each screen's activity and
# visible texts and writing PNGs under target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/parse-server/start.sh
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=false

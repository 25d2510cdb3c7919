#!/bin/sh
# Stand-in for the maker's Parse server: starts PostgreSQL and parse-server on 127.0.0.1:1337
# (app id barolo) with the cloud functions in cloud/main.js. Runs as root; safe to run again.
set -e

DIR=$(cd "$(dirname "$0")" && pwd)
SERVER_URL=http://127.0.0.1:1337/parse
APP_ID=barolo
MASTER_KEY=${PARSE_MASTER_KEY:-barolo-master-key}
DB_USER=barolo
DB_PASSWORD=barolo
DB_NAME=barolo
DATA_DIR=${PARSE_DATA_DIR:-/tmp/barolo-parse-server}
LOG=/tmp/barolo-parse-server.log

healthy() {
    node -e "fetch('$SERVER_URL/health', { signal: AbortSignal.timeout(3000) }).then(r => r.json()).then(j => process.exit(j.status === 'ok' ? 0 : 1), () => process.exit(1))"
}

if healthy; then
    echo "parse-server already answers at $SERVER_URL"
    exit 0
fi

# (1) PostgreSQL with the server's role and database
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y postgresql || { apt-get update && apt-get install -y postgresql; }
fi
PG_VERSION=$(ls /usr/lib/postgresql | sort -n | tail -1)
if ! pg_lsclusters -h | grep -q "^$PG_VERSION main "; then
    pg_createcluster "$PG_VERSION" main
fi
pg_ctlcluster "$PG_VERSION" main status >/dev/null 2>&1 || pg_ctlcluster "$PG_VERSION" main start

pg() {
    (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@")
}
if [ "$(pg -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" != 1 ]; then
    pg -c "CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'"
fi
if [ "$(pg -c "SELECT 1 FROM pg_database WHERE datname = '$DB_NAME'")" != 1 ]; then
    pg -c "CREATE DATABASE $DB_NAME OWNER $DB_USER"
fi

# (2) parse-server and the cloud code's packages
if [ ! -d "$DIR/node_modules/parse-server" ]; then
    (cd "$DIR" && npm ci --no-audit --no-fund)
fi

# (3) parse-server in the background; uploaded files go under $DATA_DIR/files
mkdir -p "$DATA_DIR"
cd "$DATA_DIR"
nohup "$DIR/node_modules/.bin/parse-server" \
    --appId "$APP_ID" \
    --masterKey "$MASTER_KEY" \
    --databaseURI "postgres://$DB_USER:$DB_PASSWORD@127.0.0.1:5432/$DB_NAME" \
    --serverURL "$SERVER_URL" \
    --publicServerURL "$SERVER_URL" \
    --appName Barolo \
    --host 127.0.0.1 \
    --port 1337 \
    --mountPath /parse \
    --cloud "$DIR/cloud/main.js" \
    --filesAdapter @parse/fs-files-adapter \
    --emailAdapter "$DIR/mail-adapter.js" \
    --allowClientClassCreation true \
    >"$LOG" 2>&1 &
echo $! >"$DATA_DIR/parse-server.pid"

# (4) wait until it answers
i=0
while ! healthy; do
    i=$((i + 1))
    if [ $i -ge 60 ] || ! kill -0 "$(cat "$DATA_DIR/parse-server.pid")" 2>/dev/null; then
        tail -n 30 "$LOG" >&2
        echo "parse-server did not answer at $SERVER_URL/health (log: $LOG)" >&2
        exit 1
    fi
    sleep 1
done
echo "parse-server answers at $SERVER_URL (log: $LOG)"

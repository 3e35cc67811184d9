#!/usr/bin/env bash
# Runs a Maven command against a throw-away PostgreSQL 15 that holds the scheduler schema:
#   ./with-postgres.sh mvn -B test
# The server lives in a temporary folder (its socket too) on a free local port; the command gets
# -Ddb.url, -Ddb.user and -Ddb.password, and the server is stopped and removed at the end.
set -euo pipefail
cd "$(dirname "$0")"
PATH="/usr/lib/postgresql/15/bin:$PATH"
if ! command -v initdb >/dev/null; then
    apt-get update -q && apt-get install -y -q postgresql-15
fi
dir=$(mktemp -d)
as_postgres() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
if [ "$(id -u)" = 0 ]; then chown postgres "$dir"; fi
trap 'as_postgres pg_ctl -D "$dir/data" -m fast stop >/dev/null 2>&1 || true; rm -rf "$dir"' EXIT
port=$((20000 + RANDOM % 20000))
while (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do port=$((port + 1)); done
as_postgres initdb -A trust -U postgres -D "$dir/data" >/dev/null
as_postgres pg_ctl -D "$dir/data" -l "$dir/log" -w -o "-p $port -k $dir -c listen_addresses=127.0.0.1" start >/dev/null
psql -q -v ON_ERROR_STOP=1 -h "$dir" -p "$port" -U postgres -d postgres -f src/main/resources/scheduler-schema.sql
"$@" -Ddb.url="jdbc:postgresql://127.0.0.1:$port/postgres" -Ddb.user=postgres -Ddb.password=postgres

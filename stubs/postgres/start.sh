#!/usr/bin/env bash
# Starts the stand-in PostgreSQL server (Debian's postgresql 15) on 127.0.0.1:5432 and creates the
# stand-in databases of the outside clinic product, each with its user and schema:
# prodoctor (prodoctor.sql) and prodoctorcorp (prodoctorcorp.sql). Safe to run twice.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
sed -i "s/^#\?listen_addresses.*/listen_addresses = '127.0.0.1'/" /etc/postgresql/15/main/postgresql.conf
pg_ctlcluster 15 main status >/dev/null || pg_ctlcluster 15 main start
for db in prodoctor prodoctorcorp; do
  if ! runuser -u postgres -- psql -tAc "select 1 from pg_database where datname = '$db'" | grep -q 1; then
    runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q -c "create user $db password '$db'" 2>/dev/null || true
    runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q -c "create database $db owner $db"
    PGPASSWORD=$db psql -h 127.0.0.1 -U $db -d $db -v ON_ERROR_STOP=1 -q -f $db.sql
  fi
done

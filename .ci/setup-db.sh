#!/usr/bin/env bash
# Creates role avmon, the databases avmon (the server's) and avmon_test (the tests') and their
# schema. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")/.."
PSQL="psql -h ${PGHOST:-127.0.0.1} -p ${PGPORT:-5432} -U ${PGUSER:-postgres} -v ON_ERROR_STOP=1 -q"
$PSQL -d postgres -c "do \$\$ begin if not exists (select 1 from pg_roles where rolname='avmon') then create role avmon login password 'avmon'; end if; end \$\$;"
for db in avmon avmon_test; do
  if [ -z "$($PSQL -d postgres -Atc "select 1 from pg_database where datname='$db'")" ]; then
    $PSQL -d postgres -c "create database $db owner avmon"
  fi
  PGPASSWORD=avmon psql -h ${PGHOST:-127.0.0.1} -p ${PGPORT:-5432} -U avmon -d $db -v ON_ERROR_STOP=1 -q \
    -f src/main/resources/avmon-schema.sql
done

#!/usr/bin/env bash
# Installs what is missing from Debian's packages, starts PostgreSQL and NATS (JetStream) on
# loopback, creates the database and user of the pool crdbPool and loads the schema.
# Safe to run again when everything is already installed and running.
set -euo pipefail
cd "$(dirname "$0")"

missing=()
compgen -G '/usr/lib/postgresql/*/bin/postgres' >/dev/null || missing+=(postgresql)
command -v nats-server >/dev/null || missing+=(nats-server)
if (( ${#missing[@]} )); then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}"
fi

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

# PostgreSQL: Debian's cluster listens on localhost only
listening 5432 || service postgresql start
for _ in $(seq 30); do listening 5432 && break; sleep 1; done

# NATS with JetStream, bound to loopback
if ! listening 4222; then
	mkdir -p /tmp/amf-nats
	nohup nats-server -js -a 127.0.0.1 -p 4222 -sd /tmp/amf-nats >/tmp/amf-nats/nats.log 2>&1 &
	for _ in $(seq 30); do listening 4222 && break; sleep 1; done
fi

# database and user of the pool crdbPool (stubs/src/main/resources/jdbc.properties); C collation
# so that '*' sorts below letters and digits, as SchedulerExec's rule order needs
psql_admin() { su postgres -c "psql -v ON_ERROR_STOP=1 -qtA $*"; }
[[ $(psql_admin "-c \"select 1 from pg_roles where rolname='amf'\"") == 1 ]] ||
	psql_admin "-c \"create user amf password 'amf'\""
[[ $(psql_admin "-c \"select 1 from pg_database where datname='amf'\"") == 1 ]] ||
	psql_admin "-c \"create database amf owner amf template template0 lc_collate 'C' lc_ctype 'C'\""
psql_amf() { PGPASSWORD=amf PGOPTIONS="-c client_min_messages=warning" psql -v ON_ERROR_STOP=1 -q -h localhost -U amf -d amf "$@"; }
psql_amf -f bpexec/src/main/resources/amf_schema.sql
# a database made when the profile parameters were jsonb, which sorts their keys; json keeps the
# order written, which SchedulerExec needs (OperatingSystem before RemoteFileName)
psql_amf -c "alter table amf_comm_profile alter column parameter type json"

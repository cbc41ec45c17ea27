#!/usr/bin/env bash
# Starts the server on this machine: the PostgreSQL database and user, a local master key store for
# the crypto service (made once, in config/), the build, then the stand-ins (stubs/) of the configuration
# service, SAAS, authcontrol and S3 on 127.0.0.1:8089, 8090, 8092, 8093 and the server on http://127.0.0.1:8080.
set -euo pipefail
cd "$(dirname "$0")"

pg() { psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -tAc "$1" 2>/dev/null || runuser -u postgres -- psql -v ON_ERROR_STOP=1 -tAc "$1"; }
[ "$(pg "select 1 from pg_roles where rolname='security'")" = 1 ] || pg "create role security login password 'security'"
[ "$(pg "select 1 from pg_database where datname='security'")" = 1 ] || pg "create database security owner security"
PGPASSWORD=security psql -h 127.0.0.1 -U security -d security -v ON_ERROR_STOP=1 -qc "create schema if not exists saas"

mvn -B -q -DskipTests package

mkdir -p config
# the master key store, and beside it (crypto.configstore.path) the config key store as the server's
# ConfigEncrypterKeyMgmt makes it (key cfg:1, password file beside it), both of which a migration backs up
for store in masterkeys configkeystore; do
  if [ ! -f config/$store.bcfks ]; then
    head -c 24 /dev/urandom | base64 | tr -d '/+=' > config/$store.pass
    unzip -o -q -j target/security-1.0.0-SNAPSHOT.jar 'BOOT-INF/lib/bc-fips-*.jar' -d config/
    keytool -genseckey -alias cfg:1 -keyalg AES -keysize 256 -storetype BCFKS -keystore config/$store.bcfks \
      -storepass "$(cat config/$store.pass)" -keypass "$(cat config/$store.pass)" -providerpath config/bc-fips-*.jar \
      -providerclass org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider
  fi
done

# the stand-in of the configuration service (cds) on 127.0.0.1:8089, stopped when the server exits
java -cp target/security-1.0.0-SNAPSHOT.jar -Dloader.main=stubs.cds.CdsStub \
  org.springframework.boot.loader.launch.PropertiesLauncher 8089 &
cds_pid=$!
# the stand-in of the SAAS server (sign-in service) on 127.0.0.1:8090, likewise
java -cp target/security-1.0.0-SNAPSHOT.jar -Dloader.main=stubs.saas.SaasStub \
  org.springframework.boot.loader.launch.PropertiesLauncher 8090 http://127.0.0.1:8080 &
saas_pid=$!
# the stand-ins of the authcontrol server (127.0.0.1:8092) and of S3 for migration reports (127.0.0.1:8093), likewise
java -cp target/security-1.0.0-SNAPSHOT.jar -Dloader.main=stubs.authcontrol.AuthControlStub \
  org.springframework.boot.loader.launch.PropertiesLauncher 8092 &
authcontrol_pid=$!
java -cp target/security-1.0.0-SNAPSHOT.jar -Dloader.main=stubs.s3.S3Stub \
  org.springframework.boot.loader.launch.PropertiesLauncher 8093 &
s3_pid=$!
trap 'kill $cds_pid $saas_pid $authcontrol_pid $s3_pid 2>/dev/null' EXIT

# the server's own service client (accesscontrol.auth.client.id): its secret is made once (config/acs-service.pass) and
# seeded at each start from a file that the server deletes once read
[ -f config/acs-service.pass ] || (umask 077; head -c 24 /dev/urandom | base64 | tr -d '/+=' > config/acs-service.pass)
service_secret=$(cat config/acs-service.pass)
(umask 077; printf '{"clients":[{"clientId":"acs-service","clientSecret":"%s","scopes":"admin system"}]}' "$service_secret" \
  > config/acs-seed-clients.json)
# the settings file an installed server keeps at this fixed path, whose two secrets a migration backs up: this start's
settings=/opt/vmware/idm/accesscontrol/config/application.properties
mkdir -p "$(dirname $settings)"
(umask 077; printf 'accesscontrol.auth.client.secret.encrypted=%s\ncrypto.masterKeyStorePwd=%s\n' "$service_secret" \
  "$(cat config/masterkeys.pass)" > $settings)

java -Dliquibase.should.run=true -Daws.accessKeyId=local -Daws.secretKey=local -jar target/security-1.0.0-SNAPSHOT.jar \
  --crypto.masterKeyStorePwd="$(cat config/masterkeys.pass)" \
  --acs.enable.seed.data=true --accesscontrol.seed.clients.path=config/acs-seed-clients.json \
  --accesscontrol.auth.client.secret.encrypted="$service_secret" \
  --crypto.configstore.path=config/ --vidb.fqdn="$(hostname)" "$@"

#!/usr/bin/env bash
# Starts the Smartsheet API stand-in (stubs/) and the JDBC host sqlline connected to it through the
# driver. PORT and TOKEN may be set; other arguments go to sqlline.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8089}
TOKEN=${TOKEN:-demo-token}
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP=target/classes:target/test-classes:$(cat target/classpath.txt)
java -cp "$CP" smartsheetstub.SmartsheetApiStub "$PORT" "$TOKEN" &
STUB=$!
trap 'kill $STUB' EXIT
sleep 1
java -cp "$CP" sqlline.SqlLine -d cdata.jdbc.smartsheet.SmartsheetDriver -n "" -p "" \
  -u "jdbc:smartsheet:OAuthAccessToken=$TOKEN;BaseURL=http://127.0.0.1:$PORT/2.0/" "$@"

#!/usr/bin/env bash
# Builds the launcher, lays out an install folder in target/install with the stand-ins of stubs/
# (the client's jar, the bundled runtime, the contact server) and starts the launcher there as a
# user does: java -jar lib/launcher-1.jar. The contact server stops when no launcher runs any more.
set -e
cd "$(dirname "$0")/.."
port=${CONTACT_PORT:-18080}
number=${CONTACT_TEL:-400-1234-567}

mvn -q package -DskipTests
install=target/install
mkdir -p "$install/lib" "$install/jre8/bin" target/stubs
cp src/main/dist/config "$install/config"
cp target/launcher-1.jar "$install/lib/"
cp stubs/jre8/bin/java "$install/jre8/bin/java"
chmod +x "$install/jre8/bin/java"
javac --release 8 -encoding UTF-8 -cp target/classes -d target/stubs stubs/CoolClient.java
jar cf "$install/lib/coolclient.jar" -C target/stubs com

java stubs/ContactServer.java "$port" "$number" &
server=$!
trap 'kill $server' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do kill -0 "$server"; sleep 0.2; done

# Every JVM that the launcher starts (its relaunch, its restarts) inherits the proxy settings.
export JAVA_TOOL_OPTIONS="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port"
cd "$install"
java -jar lib/launcher-1.jar || true
while pgrep -f 'lib/launcher-[0-9]+\.jar' > /dev/null; do sleep 1; done

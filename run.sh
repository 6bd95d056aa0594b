#!/usr/bin/env bash
# Builds the program and the stand-in game server, starts the stand-in in the background and
# opens the program in MicroEmulator's window. PORT (default 7000) and SEAT (default 0) choose
# the stand-in's port and the person's seat.
set -e
cd "$(dirname "$0")"
PORT=${PORT:-7000}
mvn -B -q -DskipTests package
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mvn -B -q -f stubs/pom.xml package
java -cp stubs/target/stand-in-server-1.0.jar stub.GameServer "$PORT" "${SEAT:-0}" > target/stand-in.log 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
java -Dgame.server="socket://localhost:$PORT" -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Main common.GameMIDlet

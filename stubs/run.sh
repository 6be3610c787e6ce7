#!/usr/bin/env bash
# Starts the gateway stand-in (stubs/Gateway.java, on 127.0.0.1:21001) and KQQMIDlet in a
# MicroEmulator window; stubs/kqq.jad points the MIDlet at the stand-in (KQQ-Server-URL).
# Java options for the emulator, such as -Dmicroedition.locale=zh-TW, go in JAVA_OPTS.
cd "$(dirname "$0")/.." || exit 1
[ -f target/kqq.jar ] && [ -f target/microemulator.jar ] || mvn -q -B package -DskipTests || exit 1
java stubs/Gateway.java 21001 stubs/accounts.txt &
gateway=$!
trap 'kill $gateway 2>/dev/null' EXIT
for i in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/21001) 2>/dev/null && break; sleep 0.2; done
java $JAVA_OPTS -cp target/microemulator.jar:target/kqq.jar org.microemu.app.Main \
  --appclassloader system --quit --propertiesjad stubs/kqq.jad KQQMIDlet

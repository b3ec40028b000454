#!/bin/bash
# Starts the stand-in server on a folder of forms, then the MIDlet from its JAD in MicroEmulator's
# window. Usage: stubs/run.sh [midp2|nokia|midp1] [FORMS-DIR]   (defaults: midp2, stubs/forms)
set -e
cd "$(dirname "$0")/.."
device=${1:-midp2}
forms=${2:-stubs/forms}
mvn -q -B package -Dmaven.test.skip=true
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp=$(cat target/classpath.txt)
javac -nowarn -d target/stubs/sms -cp "$cp" $(find stubs/sms -name '*.java')
javac -nowarn -d target/stubs/sound $(find stubs/sound -name '*.java')
cp -r stubs/sound/META-INF target/stubs/sound/
# The SMS stand-in comes before MicroEmulator's own sms connection.
stubs=target/stubs/sms:target/stubs/sound:stubs/devices
case $device in
    nokia) args="--device org/microemu/device/default/nokia6610.xml --appclasspath target/stubs/nokia" ;;
    midp1) args="--device org/microemu/device/default/midp10.xml" ;;
    *) args="" ;;
esac
java stubs/server/Server.java "$forms" 8765 &
trap "kill $! 2>/dev/null" EXIT
java -cp "$stubs:$cp" org.microemu.app.Main $args "file:$PWD/target/client.jad"

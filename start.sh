#!/bin/bash
# Starts the app under Robolectric, connected to the glasses stand-in. Type the wearer's input on
# standard input, one per line (README.md lists the lines); "quit" or end of input quits. An
# argument, usb, emulator or monitor, picks another way for the glasses to reach the app.
# BUILD_DIR (default target) names the build directory. Maven's output goes to standard error, so
# standard output holds only the start's lines.
set -e
cd "$(dirname "$0")"
BUILD_DIR=${BUILD_DIR:-target}
mvn -B -q -Dbuild.dir="$BUILD_DIR" test-compile >&2
mvn -B -q -Dbuild.dir="$BUILD_DIR" org.apache.maven.plugins:maven-dependency-plugin:2.8:build-classpath \
    -Dmdep.outputFile="$BUILD_DIR/test-classpath.txt" >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true --add-opens=java.base/java.io=ALL-UNNAMED \
    -cp "$BUILD_DIR/test-classes:$BUILD_DIR/classes:$(cat "$BUILD_DIR/test-classpath.txt")" start.Start "$@"

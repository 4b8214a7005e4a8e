#!/usr/bin/env bash
# Packs the stand-in application into target/container.jar: its jar app.jar, a data file and the
# empty index entry webstartex.remove.
set -e
cd "$(dirname "$0")/.."
rm -rf target/stub && mkdir -p target/stub/classes target/stub/container/data
javac --release 8 -d target/stub/classes stubs/StandInApplication.java
jar cfe target/stub/container/app.jar StandInApplication -C target/stub/classes .
echo "A data file shipped with the application." > target/stub/container/data/readme.txt
touch target/stub/container/webstartex.remove
jar cfM target/container.jar -C target/stub/container .

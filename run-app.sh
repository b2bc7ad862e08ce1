#!/usr/bin/env bash
# Start the app's launcher activity under Robolectric, outside any test run, and drive it:
#   ./run-app.sh                      interactive: type commands (README, "Start the app"; an unknown one lists them)
#   ./run-app.sh "type name Asha" "click submit" "png /tmp/shot.png"
#   APP_DATA=DIR ./run-app.sh         the app's data (databases, preferences, files, cache) is kept there; default .app-data/
#   DRIVE_URL=http://127.0.0.1:8765 ./run-app.sh   Drive calls go to the replacement (java stubs/drive/DriveServer.java 8765 FOLDER)
#   GOOGLE_ACCOUNT=asha@example.com ./run-app.sh    the account that Google sign-in (a stand-in) answers with; none: cancelled
#   CONTACT="Eve=0712345678" ./run-app.sh           the contact that the phone picker answers with; none: cancelled
#   PERMISSIONS=deny ./run-app.sh     permission requests are refused (default: allowed)
set -euo pipefail
data=$(realpath -m "${APP_DATA:-$(dirname "$0")/.app-data}")
cd "$(dirname "$0")"
if [ ! -f target/test-classpath.txt ] || [ ! -f target/test-classes/com/zenlelin/finance/run/AppRunner.class ]; then
  mvn -q test-compile
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx2g "-Dapp.data=$data" ${DRIVE_URL:+"-Ddrive.url=$DRIVE_URL"} ${GOOGLE_ACCOUNT:+"-Dgoogle.account=$GOOGLE_ACCOUNT"} \
  ${CONTACT:+"-Dcontact=$CONTACT"} ${PERMISSIONS:+"-Dpermissions=$PERMISSIONS"} \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.zenlelin.finance.run.AppRunner "$@"

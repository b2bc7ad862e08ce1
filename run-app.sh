#!/usr/bin/env bash
# Start the app's launcher activity under Robolectric, outside any test run, and drive it:
#   ./run-app.sh                      interactive: type commands (screen, type ID TEXT, click ID, select ID N, back, png FILE, quit)
#   ./run-app.sh "type name Asha" "click submit" "png /tmp/shot.png"
#   DRIVE_URL=http://127.0.0.1:8765 ./run-app.sh   Drive calls go to the replacement (java stubs/drive/DriveServer.java 8765 FOLDER)
#   GOOGLE_ACCOUNT=asha@example.com ./run-app.sh    the account that Google sign-in (a stand-in) answers with; none: cancelled
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/test-classpath.txt ] || [ ! -f target/test-classes/com/zenlelin/finance/run/AppRunner.class ]; then
  mvn -q test-compile
fi
exec java -Drobolectric.usePreinstrumentedJars=false -Xmx2g ${DRIVE_URL:+"-Ddrive.url=$DRIVE_URL"} ${GOOGLE_ACCOUNT:+"-Dgoogle.account=$GOOGLE_ACCOUNT"} \
  -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" \
  com.zenlelin.finance.run.AppRunner "$@"

#!/usr/bin/env bash
# The start command: starts the app under Robolectric as the host (src/test/kotlin/.../ui/AppDriver.kt)
# and carries out the commands given, one an argument, or read from stdin, one a line:
#   bash build/start.sh show 'tap Continue' show 'shot welcome.png'
# It compiles first when a source is newer than the last start. JAVA_OPTS go to the JVM (-Dmika.chatgpt.issuer=...).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ ! -f target/start.cp ] || [ -n "$(find src pom.xml -newer target/start.cp -print -quit)" ]; then
  mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/start.cp </dev/null >&2
  touch target/start.cp
fi
# shellcheck disable=SC2086
exec java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED ${JAVA_OPTS:-} -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/start.cp)" \
  com.pelberio.mika.ui.AppDriver "$@"

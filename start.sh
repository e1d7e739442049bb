#!/usr/bin/env bash
# Starts an Eclipse IDE with the plug-in and the stand-ins of stubs/ on the current display, with the met-jira
# and Jenkins stand-ins (ports JIRA_PORT, JENKINS_PORT) and the sample data: the workspace and the sample
# repository stay in target/ide between runs.
set -e
cd "$(dirname "$0")"
. .ci/setup.sh
JIRA_PORT=${JIRA_PORT:-8081}
JENKINS_PORT=${JENKINS_PORT:-8082}
IDE=$PWD/target/ide
mvn -B -q install -DskipTests
rm -rf "$IDE/deps" "$IDE/plugins" "$IDE/configuration"
mkdir -p "$IDE/plugins" "$IDE/configuration" "$IDE/data"
mvn -B -q -N dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$IDE/deps"
cp ui-sample/target/ui-sample-*.jar stubs/*/target/*-SNAPSHOT.jar "$IDE/deps/"
bundles=""
for jar in "$IDE"/deps/*.jar; do
	unzip -p "$jar" META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName || continue
	mv "$jar" "$IDE/plugins/"
	jar="$IDE/plugins/$(basename "$jar")"
	case "$jar" in
	*/org.eclipse.osgi-[0-9]*|*/org.eclipse.equinox.launcher-*) continue ;;
	*/org.apache.felix.scr-*|*/org.apache.aries.spifly.dynamic.bundle-*|*/org.eclipse.equinox.common-*|*/org.eclipse.equinox.event-*) start="@2\:start" ;;
	*/org.eclipse.core.runtime-*) start="@4\:start" ;;
	*) start="" ;;
	esac
	bundles="$bundles${bundles:+,}reference\:file\:$jar$start"
done
cat > "$IDE/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
osgi.install.area=file\:$IDE/
eclipse.application=org.eclipse.ui.ide.workbench
INI
rm -f "$IDE/data/mylyn.tasks"
java -cp "$(ls stubs/met.services/target/met.services-*.jar):$(ls wrap/ui-sample.libs/target/ui-sample.libs-*.jar)" \
	met.stubs.Main "$IDE/data" "$JIRA_PORT" "$JENKINS_PORT" &
trap "kill $!" EXIT
while [ ! -f "$IDE/data/mylyn.tasks" ]; do sleep 1; done
java "-Dmylyn.tasks=$(cat "$IDE/data/mylyn.tasks")" -Dosgi.framework=file:"$(ls "$IDE"/plugins/org.eclipse.osgi-[0-9]*.jar)" \
	-jar "$(ls "$IDE"/plugins/org.eclipse.equinox.launcher-*.jar)" -install "file:$IDE/" \
	-configuration "file:$IDE/configuration/" -data "$IDE/workspace" -consoleLog -clean "$@"

# Sourced by .ci/run, test.sh and start.sh: installs what the build needs where it is missing (Debian packages,
# Maven 3.9 for Tycho 4) and chooses the Temurin 25 JDK.
if ! command -v xvfb-run >/dev/null || ! command -v xauth >/dev/null || ! dpkg -s libgtk-3-0 >/dev/null 2>&1; then
	apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq xvfb xauth libgtk-3-0 >/dev/null
fi
MAVEN_HOME=$HOME/.m2/apache-maven-3.9.11
if [ ! -x "$MAVEN_HOME/bin/mvn" ]; then
	(cd /tmp && mvn -B -q dependency:copy -Dartifact=org.apache.maven:apache-maven:3.9.11:zip:bin \
		-DoutputDirectory="$HOME/.m2" && unzip -q -o "$HOME/.m2/apache-maven-3.9.11-bin.zip" -d "$HOME/.m2")
fi
export JAVA_HOME=/usr/lib/jvm/temurin-25-jdk-$(dpkg --print-architecture)
export PATH=$MAVEN_HOME/bin:$JAVA_HOME/bin:$PATH

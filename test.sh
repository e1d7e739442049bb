#!/usr/bin/env bash
# Builds everything and runs the tests inside a running Eclipse workbench (under Xvfb when there is no display).
set -e
cd "$(dirname "$0")"
. .ci/setup.sh
if [ -z "$DISPLAY" ]; then
	exec xvfb-run -a -s "-screen 0 1280x900x24" mvn -B verify "$@"
fi
exec mvn -B verify "$@"

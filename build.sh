#!/bin/sh
# Builds the app and runs all its tests from a clean clone (Maven, Java 17); first installs
# Debian's aapt and the API 29 framework-res.apk that the build's aapt step needs, when missing.
# Extra arguments go to Maven: sh build.sh -q -Pstart runs the start runner instead of the tests.
set -e
if ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  SUDO=; [ "$(id -u)" -ne 0 ] && SUDO=sudo
  $SUDO apt-get update -q && $SUDO apt-get install -y -q aapt android-framework-res
fi
cd "$(dirname "$0")"
exec mvn -B -ntp test "$@"

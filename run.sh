#!/bin/bash
# Starts the app's launcher activity under Robolectric: prints its view tree, saves a PNG of its window.
# usage: ./run.sh [screenshot.png]      (default target/MainActivity.png)
set -euo pipefail
cd "$(dirname "$0")"
exec mvn -q -B test -Dtest=ShowMain -Dtest.redirect=false -Dshot="$(realpath -m "${1:-target/MainActivity.png}")"

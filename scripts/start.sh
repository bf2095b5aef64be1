#!/usr/bin/env bash
# Builds the app, starts the stand-in cloud and opens the app's launcher under Robolectric (the
# host), printing what the first screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dredirect.output=false 2>&1 \
  | grep -vE '^(WARNING|\[INFO\])' || true

#!/usr/bin/env bash
# Starts the app under Robolectric with the stand-ins (see README): scripts/start.sh [e-mail password]
cd "$(dirname "$0")/.." && mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.email="${1:-}" -Dstart.password="${2:-}" -DtrimStackTrace=false

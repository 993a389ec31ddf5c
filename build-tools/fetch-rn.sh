#!/bin/bash
# Fetches react-native 0.70.15 from npm once; its package/android folder is a Maven repository
# (react-native-0.70.15-release.aar) that pom.xml names as the repository "rn-npm". Not committed.
set -euo pipefail
dir="$(cd "$(dirname "$0")/.." && pwd)/.rn"
[ -f "$dir/package/android/com/facebook/react/react-native/0.70.15/react-native-0.70.15-release.aar" ] && exit 0
mkdir -p "$dir" && cd "$dir"
npm pack --silent react-native@0.70.15 >/dev/null
tar xzf react-native-0.70.15.tgz package/android
rm -f react-native-0.70.15.tgz

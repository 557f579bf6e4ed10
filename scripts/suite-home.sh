#!/usr/bin/env bash
# Lays out a suite home from the built jars: suite.jar, the indexer, designer, provisioner and ai-integration jars,
# and release.json with each artifact's version, file, lowercase sha256 and changelog (ai-integration has none).
# Usage: scripts/suite-home.sh HOME   (after `mvn -B verify` or `mvn -B package -DskipTests`)
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
home=${1:?usage: suite-home.sh HOME}
version=1.0.0-SNAPSHOT
mkdir -p "$home"
cp "$root/021_suite/target/tdp-suite-$version.jar" "$home/suite.jar"
cp "$root/006_app/target/tdp-app-$version.jar" "$home/indexer.jar"
cp "$root/004_designer/target/tdp-designer-$version.jar" "$home/designer.jar"
cp "$root/stubs/provisioner/target/tdp-stub-provisioner-$version.jar" "$home/provisioner.jar"
cp "$root/stubs/ai-integration/target/tdp-stub-ai-integration-$version.jar" "$home/ai-integration.jar"
entry() {
  printf '"%s":{"version":"%s","file":"%s","sha256":"%s"' \
    "$1" "$version" "$2" "$(sha256sum "$home/$2" | cut -d' ' -f1)"
  if [ -n "${3:-}" ]; then printf ',"changelog":"%s"' "$3"; fi
  printf '}'
}
{
  printf '{"suiteVersion":"%s","sourceRevision":"%s","components":{' "$version" \
    "$(git -C "$root" rev-parse --short HEAD 2>/dev/null || echo unrecorded)"
  entry indexer indexer.jar db/changelog/tdp-catalog.yaml; printf ','
  entry designer designer.jar db/changelog/tdp-designer.yaml; printf ','
  entry provisioner provisioner.jar db/changelog/tdp-provisioner.yaml; printf ','
  entry ai-integration ai-integration.jar
  printf '}}\n'
} > "$home/release.json"
echo "suite home ready: $home"

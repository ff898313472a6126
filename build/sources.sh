#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources: copies src/main/java, less the files named in
# build/not-yet-built.txt (paths relative to src/main/java, one a line, '#' starts a comment),
# into target/sources, which both compilers read.
set -euo pipefail
base=$1 out=$2
src=$base/src/main/java dst=$out/sources
rm -rf "$dst"; mkdir -p "$dst"
(cd "$src" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > "$out/all-sources.txt"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$base/build/not-yet-built.txt" | sort -u > "$out/not-yet-built.sorted"
comm -23 "$out/all-sources.txt" "$out/not-yet-built.sorted" > "$out/built-sources.txt"
tar -C "$src" -cf - -T "$out/built-sources.txt" | tar -C "$dst" -xf -
echo "[sources] $(wc -l < "$out/built-sources.txt") of $(wc -l < "$out/all-sources.txt") source files in the build"
python3 "$base/build/manifest.py" "$base/src/main/AndroidManifest.xml" "$src" "$out/not-yet-built.sorted" "$out/AndroidManifest.xml"

#!/usr/bin/env bash
# Developer helper (not part of the build): compiles a list of sources the way the pom does, fast, without Maven.
# Needs one `mvn compile` first (target/classes holds the AAR classes, target/generated-sources/r the R classes).
# Usage: build/kc.sh LISTFILE OUTDIR   (LISTFILE: paths of .kt/.java files, one a line); errors on stdout.
set -uo pipefail
list=$1 out=$2 here=$(cd "$(dirname "$0")/.." && pwd) m=$HOME/.m2/repository
kv=2.3.21
[ -f "$here/target/cp.txt" ] || (cd "$here" && mvn -B -q dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$here/target/cp.txt" >/dev/null)
cp="$(cat "$here/target/cp.txt"):$here/target/classes"
kcp=$(ls $m/org/jetbrains/kotlin/kotlin-compiler-embeddable/$kv/*.jar $m/org/jetbrains/kotlin/kotlin-stdlib/$kv/kotlin-stdlib-$kv.jar \
  $m/org/jetbrains/kotlin/kotlin-script-runtime/$kv/*.jar $m/org/jetbrains/kotlin/kotlin-daemon-embeddable/$kv/*.jar \
  $m/org/jetbrains/kotlin/kotlin-reflect/1.6.10/*.jar $m/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/*.jar \
  $m/org/jetbrains/intellij/deps/trove4j/*/*.jar $m/org/jetbrains/annotations/13.0/*.jar 2>/dev/null | tr '\n' ':')
rm -rf "$out"; mkdir -p "$out"
rsrc=$(find "$here/target/generated-sources/r" -name '*.java')
grep '\.kt$' "$list" > "$out/kt.list" || true
java -Xmx10g -Xss4m -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -Xskip-prerelease-check \
  -Xplugin=$m/org/jetbrains/kotlin/kotlin-compose-compiler-plugin-embeddable/$kv/kotlin-compose-compiler-plugin-embeddable-$kv.jar \
  -Xplugin=$m/org/jetbrains/kotlin/kotlin-serialization-compiler-plugin-embeddable/$kv/kotlin-serialization-compiler-plugin-embeddable-$kv.jar \
  -cp "$cp" -d "$out/classes" $(cat "$list") $rsrc 2>&1 | grep -E '^(error|e):|error:' > "$out/kotlin.err"
if [ -s "$out/kotlin.err" ]; then cat "$out/kotlin.err"; exit 1; fi
grep '\.java$' "$list" > "$out/java.list" || true
[ -s "$out/java.list" ] || exit 0
javac -J-Xmx6g -Xmaxerrs 100000 -nowarn -proc:none -encoding UTF-8 --release 17 -cp "$cp:$out/classes" -d "$out/classes" $rsrc $(cat "$out/java.list") 2>&1 | grep -E ': error:' > "$out/java.err"
[ -s "$out/java.err" ] && { cat "$out/java.err"; exit 1; }
exit 0

#!/usr/bin/env bash
# Developer helper (not part of the build): compiles a list of sources the way the pom does, fast, without Maven.
# Needs one `mvn compile` first (target/classes holds the AAR classes, target/generated-sources/r the R classes).
# Usage: build/kc.sh LISTFILE OUTDIR   (LISTFILE: paths of .kt/.java files, one a line); errors on stdout.
set -uo pipefail
list=$1 out=$2 here=$(cd "$(dirname "$0")/.." && pwd) m=$HOME/.m2/repository
kv=2.3.21
[ -f "$here/target/cp.txt" ] || (cd "$here" && mvn -B -q dependency:build-classpath -Dmdep.includeScope=compile -Dmdep.outputFile="$here/target/cp.txt" >/dev/null)
# the AARs' own jars, not target/classes: that also holds the app's classes of the last Maven build, which would hide
# a file that no longer compiles
cp="$(cat "$here/target/cp.txt"):$(ls "$here"/target/aar/main/*/classes.jar "$here"/target/aar/main/*/libs/*.jar 2>/dev/null | tr '\n' ':')"
kcp=$(ls $m/org/jetbrains/kotlin/kotlin-compiler-embeddable/$kv/*.jar $m/org/jetbrains/kotlin/kotlin-stdlib/$kv/kotlin-stdlib-$kv.jar \
  $m/org/jetbrains/kotlin/kotlin-script-runtime/$kv/*.jar $m/org/jetbrains/kotlin/kotlin-daemon-embeddable/$kv/*.jar \
  $m/org/jetbrains/kotlin/kotlin-reflect/1.6.10/*.jar $m/org/jetbrains/kotlinx/kotlinx-coroutines-core-jvm/1.8.0/*.jar \
  $m/org/jetbrains/intellij/deps/trove4j/*/*.jar $m/org/jetbrains/annotations/13.0/*.jar 2>/dev/null | tr '\n' ':')
rm -rf "$out"; mkdir -p "$out"
# at most two compiles at a time on this machine (memory): wait for one of two slots
until { exec 9>/tmp/kc.slot1 && flock -n 9; } || { exec 9>/tmp/kc.slot2 && flock -n 9; }; do sleep 2; done
rsrc=$(find "$here/target/generated-sources/r" -name '*.java')
# stand-ins for libraries no registry serves (stubs/java), compiled with every list
rsrc="$rsrc $(find "$here/stubs/java" -name '*.java' -o -name '*.kt' 2>/dev/null)"
grep '\.kt$' "$list" > "$out/kt.list" || true
java -Xmx7g -Xss4m -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -Xskip-prerelease-check -Xnullability-annotations=@android.annotation:warn \
  -Xplugin=$m/org/jetbrains/kotlin/kotlin-compose-compiler-plugin-embeddable/$kv/kotlin-compose-compiler-plugin-embeddable-$kv.jar \
  -Xplugin=$m/org/jetbrains/kotlin/kotlin-serialization-compiler-plugin-embeddable/$kv/kotlin-serialization-compiler-plugin-embeddable-$kv.jar \
  -cp "$cp" -d "$out/classes" $(cat "$list") $rsrc > "$out/kotlin.log" 2>&1
krc=$?
grep -E '^(error|e):|error:' "$out/kotlin.log" > "$out/kotlin.err"
if [ -s "$out/kotlin.err" ]; then cat "$out/kotlin.err"; exit 1; fi
if [ $krc -ne 0 ]; then tail -20 "$out/kotlin.log"; echo "kotlinc failed (exit $krc) without error lines" >&2; exit 2; fi
grep '\.java$' "$list" > "$out/java.list" || true
[ -s "$out/java.list" ] || exit 0
javac -J-Xmx5g -Xmaxerrs 100000 -nowarn -proc:none -encoding UTF-8 --release 17 -cp "$cp:$out/classes" -d "$out/classes" $rsrc $(cat "$out/java.list") > "$out/javac.log" 2>&1
jrc=$?
grep -E ': error:' "$out/javac.log" > "$out/java.err"
[ -s "$out/java.err" ] && { cat "$out/java.err"; exit 1; }
[ $jrc -ne 0 ] && { tail -20 "$out/javac.log"; echo "javac failed (exit $jrc) without error lines" >&2; exit 2; }
exit 0

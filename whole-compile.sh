#!/usr/bin/env bash
# Compiles every file of src/main/java (and stubs/) at once, the exclude list ignored, and counts
# javac's errors per file. Run through the whole-compile profile:  mvn -q -Pwhole-compile generate-sources
# (add -DbuildDir=DIR to build outside target/).
# out: <build dir>/whole-compile/javac.log and errors-per-file.txt (count, file; the total last)
set -uo pipefail
B="${1:-$PWD/target}"
M2="${2:-$HOME/.m2/repository}"; EB="${3:-3.3.1}"
# the EventBus annotation processor writes events.BusIndex, as in the normal build
AP="$M2/org/greenrobot/eventbus-annotation-processor/$EB/eventbus-annotation-processor-$EB.jar:$M2/org/greenrobot/eventbus-java/$EB/eventbus-java-$EB.jar:$M2/de/greenrobot/java-common/2.3.1/java-common-2.3.1.jar"
W="$B/whole-compile"
rm -rf "$W/classes" "$W/generated"; mkdir -p "$W/classes" "$W/generated"
find src/main/java stubs "$B/generated-sources/r" -name '*.java' 2>/dev/null > "$W/sources.txt"
CP="$(cat "$W/classpath.txt"):$B/classes"
# 1. only the processor, which javac would otherwise let hide every error but unresolved names
javac -J-Xmx4g -cp "$CP" -proc:only -processorpath "$AP" -AeventBusIndex=events.BusIndex -s "$W/generated" \
  -nowarn -encoding UTF-8 --release 17 @"$W/sources.txt" > /dev/null 2>&1
find "$W/generated" -name '*.java' >> "$W/sources.txt"
# 2. the compile that counts
javac -J-Xmx4g -d "$W/classes" -cp "$CP" -proc:none -nowarn \
  -encoding UTF-8 -Xmaxerrs 1000000 --release 17 @"$W/sources.txt" > "$W/javac.log" 2>&1
grep -oE '^[^ ]+\.java:[0-9]+: error:' "$W/javac.log" | sed -E 's#:[0-9]+: error:##; s#^'"$PWD"'/##' \
  | sort | uniq -c | sort -rn > "$W/errors-per-file.txt"
total=$(awk '{s+=$1} END {print s+0}' "$W/errors-per-file.txt")
echo "$total errors in $(wc -l < "$W/errors-per-file.txt") files" | tee -a "$W/errors-per-file.txt"

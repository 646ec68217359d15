#!/usr/bin/env bash
# Compiles every file of src/main/java (and stubs/) at once, the exclude list ignored, and counts
# javac's errors per file. Run through the whole-compile profile:  mvn -q -Pwhole-compile generate-sources
# (add -DbuildDir=DIR to build outside target/).
# out: <build dir>/whole-compile/javac.log and errors-per-file.txt (count, file; the total last)
set -uo pipefail
B="${1:-$PWD/target}"
W="$B/whole-compile"
rm -rf "$W/classes"; mkdir -p "$W/classes"
find src/main/java stubs "$B/generated-sources/r" -name '*.java' 2>/dev/null > "$W/sources.txt"
javac -J-Xmx4g -d "$W/classes" -cp "$(cat "$W/classpath.txt"):$B/classes" -proc:none -nowarn \
  -encoding UTF-8 -Xmaxerrs 1000000 --release 17 @"$W/sources.txt" > "$W/javac.log" 2>&1
grep -oE '^[^ ]+\.java:[0-9]+: error:' "$W/javac.log" | sed -E 's#:[0-9]+: error:##; s#^'"$PWD"'/##' \
  | sort | uniq -c | sort -rn > "$W/errors-per-file.txt"
total=$(awk '{s+=$1} END {print s+0}' "$W/errors-per-file.txt")
echo "$total errors in $(wc -l < "$W/errors-per-file.txt") files" | tee -a "$W/errors-per-file.txt"

#!/bin/bash
# Recomputes build/left-out.txt from scratch in the current checkout: compiles every file of src/main/java,
# leaves out each file with an error, and repeats until the build is green. Keeps '# reason' comment lines
# of the form "path  # reason" for files that are still left out (those are kept out for good: second copies).
# Usage: bash build/refit.sh      (log of the last compile: target/refit.log)
set -u
top=$(git rev-parse --show-toplevel); cd "$top"
keep=$(grep -E '#' build/left-out.txt | grep -vE '^[[:space:]]*#' || true)   # lines with a reason stay
printf '%s\n' "$keep" | sed '/^$/d' > build/left-out.txt
for i in $(seq 1 20); do
  if mvn -B -o compile > target/refit.log 2>&1; then echo "green after $i compiles; $(grep -cvE '^[[:space:]]*(#|$)' build/left-out.txt) files left out"; exit 0; fi
  grep -E '^\[ERROR\] /.*/kept-src/' target/refit.log | sed -E 's#.*/kept-src/([^:]*):.*#\1#' | sort -u > target/refit-bad.txt
  n=$(wc -l < target/refit-bad.txt); echo "compile $i: $n files with errors"
  if [ "$n" = 0 ]; then echo "build fails without file errors:"; grep ERROR target/refit.log | head -20; exit 1; fi
  cat target/refit-bad.txt >> build/left-out.txt
  sort -u build/left-out.txt -o build/left-out.txt
done

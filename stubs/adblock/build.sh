#!/usr/bin/env bash
# Builds the project's stand-in native "adblock" library (adblock.c) used by
# com.bridetro.adblock.Engine.  Usage: bash stubs/adblock/build.sh OUTDIR
# Produces OUTDIR/libadblock.so; run Java with -Djava.library.path=OUTDIR.
set -euo pipefail
out=${1:?usage: $0 OUTDIR}
here=$(cd "$(dirname "$0")" && pwd)
if [ -z "${JAVA_HOME:-}" ]; then
    javac_path=$(readlink -f "$(command -v javac)")   # .../bin/javac
    JAVA_HOME=$(dirname "$(dirname "$javac_path")")
fi
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -Wextra \
    -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$out/libadblock.so" "$here/adblock.c"

#!/bin/bash
# Builds the stand-in native library `main` (libmain.so) from the C++ sources beside this script,
# on Debian's TagLib (libtag1-dev), for this machine (x86 or Arm). Usage: build.sh OUTDIR
set -e
here=$(dirname "$(readlink -f "$0")")
out=${1:-target/native}
mkdir -p "$out"
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
g++ -std=c++17 -O1 -shared -fPIC -I"$jh/include" -I"$jh/include/linux" "$here"/*.cpp \
  -o "$out/libmain.so" $(pkg-config --cflags --libs taglib)

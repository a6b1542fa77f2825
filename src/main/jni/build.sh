#!/bin/bash
# Builds the JNI libraries loaded by NetworkEventHandler:
#   OUTDIR/libspeex.so           (SpeexLoader; links the system libspeex.so.1 and libspeexdsp.so.1)
#   OUTDIR/libopenssl_wrapper.so (CryptoManager; links libcrypto)
# Usage: build.sh OUTDIR
# Needs gcc, a JDK (JAVA_HOME, else the one providing javac), libspeex-dev, libspeexdsp-dev and
# libssl-dev.
set -e

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
OUT=$1
SRC=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)

if [ -n "$JAVA_HOME" ]; then
    JDK=$JAVA_HOME
else
    JAVAC=$(command -v javac) || { echo "build.sh: set JAVA_HOME or put javac on PATH" >&2; exit 1; }
    JDK=$(dirname "$(dirname "$(readlink -f "$JAVAC")")")
fi
if [ ! -f "$JDK/include/jni.h" ]; then
    echo "build.sh: no jni.h under $JDK/include" >&2
    exit 1
fi

mkdir -p "$OUT"
FLAGS=(-shared -fPIC -O2 -Wall -fvisibility=hidden -I"$JDK/include" -I"$JDK/include/linux")
# No -L pointing at OUTDIR, so -lspeex resolves to the system library (DT_NEEDED libspeex.so.1),
# never to our own libspeex.so.
gcc "${FLAGS[@]}" -pthread -o "$OUT/libspeex.so" "$SRC/speex_jni.c" -Wl,--no-undefined -lspeex -lspeexdsp
gcc "${FLAGS[@]}" -o "$OUT/libopenssl_wrapper.so" "$SRC/openssl_wrapper.c" -Wl,--no-undefined -lcrypto

# A LIBRARY_PATH that contains OUTDIR would make -lspeex pick our own file; refuse that result.
if ! readelf -d "$OUT/libspeex.so" | grep -q 'NEEDED.*\[libspeex\.so\.1\]'; then
    echo "build.sh: $OUT/libspeex.so does not depend on the system libspeex.so.1" >&2
    exit 1
fi

#!/usr/bin/env bash
# Generates the Java bindings into target/gobind and builds their glue as target/libgojni.so for
# desktop Linux. Argument: the JDK's home (for jni.h).
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD java_home=${1:-$JAVA_HOME}
rm -rf target/gobind
go tool gobind -lang=go,java -outdir=target/gobind ./src/main/go
# The committed copies of these are compiled in their place.
rm target/gobind/java/obvilia/{Obvilia,Session,WebConnectivityConfig,WebConnectivityResults}.java
cd target/gobind/src/gobind
for f in *_android.go *_android.c; do mv "$f" "${f/_android./_jni.}"; done
sed -i '/#cgo LDFLAGS: -llog/d' seq_*.go
sed -i 's/AttachCurrentThread(jvm, &env, NULL)/AttachCurrentThreadAsDaemon(jvm, (void **)\&env, NULL)/' seq_*.c
CGO_CFLAGS="-D__GOBIND_ANDROID__ -I$root/stubs -I$java_home/include -I$java_home/include/linux" \
  go build -buildmode=c-shared -o "$root/target/libgojni.so" .

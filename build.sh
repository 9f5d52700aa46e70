#!/usr/bin/env bash
# Builds target/backend, the Java bindings and their glue target/libgojni.so. $1: the JDK's home.
set -eu
cd "$(dirname "$0")"
export CGO_CFLAGS="-D__GOBIND_ANDROID__ -I$PWD/stubs -I$1/include -I$1/include/linux"
rm -rf target/gobind
go build -o target/backend ./stubs/backend
go tool gobind -lang=go,java -outdir=target/gobind ./src/main/go
cp -r src/main/java/. stubs/java/. target/gobind/java
cd target/gobind/src/gobind
for f in *_android.go *_android.c; do mv "$f" "${f/_android./_jni.}"; done
sed -i -e "/#cgo LDFLAGS: -llog/d" -e "s/AttachCurrentThread(jvm, &env, NULL)/AttachCurrentThreadAsDaemon(jvm, (void **)\&env, NULL)/" seq_*
go build -buildmode=c-shared -o ../../../libgojni.so .

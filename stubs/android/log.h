// Stand-in for Android's log.h, which the gobind glue includes.
#pragma once
#include <stdio.h>
#define __android_log_print(p, tag, ...) (fprintf(stderr, "%s: ", tag), fprintf(stderr, __VA_ARGS__), fputc(10, stderr))

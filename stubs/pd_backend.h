/*
 * Stand-in for the native backend (pd_backend-0.1.0): shared helpers of the C files in stubs/.
 */
#ifndef PD_BACKEND_H
#define PD_BACKEND_H

#include <jni.h>

#define NI "kr/co/talralix/pdfront/nativeinterface/"

void set_int(JNIEnv *env, jobject obj, const char *name, int value);
void set_long(JNIEnv *env, jobject obj, const char *name, jlong value);
void set_str(JNIEnv *env, jobject obj, const char *name, const char *value);
jlong get_long(JNIEnv *env, jobject obj, const char *name);

#endif

/*
 * Stand-in for the native backend (pd_backend-0.1.0), device part: LJJSUSBDeviceScreen and
 * LJJSUSBDeviceTouch. The USB display is a folder: each sub-folder of $LJJS_DEVICE_DIR (default
 * /tmp/ljjs-devices) is one plugged-in device named by its serial number. Frames go to frame.ppm,
 * the backlight to brightness, and touches are read as "x y down" lines appended to touch.
 */
#include <dirent.h>
#include <limits.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

#include "pd_backend.h"

#define SCREEN_WIDTH 800
#define SCREEN_HEIGHT 480

typedef struct {
    char dir[PATH_MAX];
    long offset; /* touch: bytes of the touch file already read */
} device_t;

static const char *device_root(void) {
    const char *root = getenv("LJJS_DEVICE_DIR");
    return root && *root ? root : "/tmp/ljjs-devices";
}

static int is_dir(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static device_t *open_device(JNIEnv *env, jstring serial) {
    const char *s = (*env)->GetStringUTFChars(env, serial, NULL);
    device_t *d = calloc(1, sizeof *d);
    snprintf(d->dir, sizeof d->dir, "%s/%s", device_root(), s);
    int bad = !*s || strchr(s, '/') != NULL;
    (*env)->ReleaseStringUTFChars(env, serial, s);
    if (bad || !is_dir(d->dir)) {
        free(d);
        return NULL;
    }
    return d;
}

static int cmp_str(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

JNIEXPORT jobjectArray JNICALL Java_kr_co_talralix_pdfront_nativeinterface_LJJSUSBDeviceScreen_getSerialNumbers(JNIEnv *env, jclass cls) {
    char *names[256], path[PATH_MAX];
    int n = 0;
    DIR *dir = opendir(device_root());
    struct dirent *e;
    while (dir && n < 256 && (e = readdir(dir))) {
        snprintf(path, sizeof path, "%s/%s", device_root(), e->d_name);
        if (e->d_name[0] != '.' && is_dir(path)) names[n++] = strdup(e->d_name);
    }
    if (dir) closedir(dir);
    qsort(names, n, sizeof names[0], cmp_str);
    jobjectArray result = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, result, i, (*env)->NewStringUTF(env, names[i]));
        free(names[i]);
    }
    return result;
}

JNIEXPORT jobject JNICALL Java_kr_co_talralix_pdfront_nativeinterface_LJJSUSBDeviceScreen_openDevice(JNIEnv *env, jclass cls, jstring serial) {
    device_t *d = open_device(env, serial);
    if (!d) return NULL;
    jobject obj = (*env)->AllocObject(env, cls);
    set_int(env, obj, "vid", 0x4C4A);
    set_int(env, obj, "pid", 0x4A53);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "serialNumber", "Ljava/lang/String;"), serial);
    set_str(env, obj, "deviceName", "LJJS USB Display (stand-in)");
    set_int(env, obj, "hwMajorVersion", 1);
    set_int(env, obj, "firmwareMajorVersion", 0);
    set_int(env, obj, "firmwareMinorVersion", 1);
    set_int(env, obj, "screenWidth", SCREEN_WIDTH);
    set_int(env, obj, "screenHeight", SCREEN_HEIGHT);
    set_int(env, obj, "screenPixelFormat", 1);
    set_long(env, obj, "usbHandle", (jlong) (intptr_t) d);
    set_long(env, obj, "usbInfoHandle", (jlong) (intptr_t) d);
    return obj;
}

/* The frame is written as frame.ppm through a temporary file and a rename. */
JNIEXPORT jint JNICALL Java_kr_co_talralix_pdfront_nativeinterface_LJJSUSBDeviceScreen_sendFrame(JNIEnv *env, jclass cls, jlong handle, jobject buffer, jint width, jint height, jint format) {
    device_t *d = (device_t *) (intptr_t) handle;
    char tmp[PATH_MAX + 16], path[PATH_MAX + 16];
    const unsigned char *src = (*env)->GetDirectBufferAddress(env, buffer);
    if (!is_dir(d->dir)) return -1;
    if (!src) return -2;
    snprintf(tmp, sizeof tmp, "%s/frame.ppm.tmp", d->dir);
    snprintf(path, sizeof path, "%s/frame.ppm", d->dir);
    FILE *f = fopen(tmp, "wb");
    if (!f) return -3;
    fprintf(f, "P6\n%d %d\n255\n", width, height);
    for (long i = 0; i < (long) width * height; i++) {
        unsigned char rgb[3];
        if (format == 1) { /* ARGB8888, as BGRA bytes */
            rgb[0] = src[i * 4 + 2];
            rgb[1] = src[i * 4 + 1];
            rgb[2] = src[i * 4];
        } else { /* RGB565, little endian */
            unsigned p = src[i * 2] | (src[i * 2 + 1] << 8);
            rgb[0] = (p >> 11) << 3;
            rgb[1] = ((p >> 5) & 0x3f) << 2;
            rgb[2] = (p & 0x1f) << 3;
        }
        fwrite(rgb, 1, 3, f);
    }
    if (fclose(f) != 0 || rename(tmp, path) != 0) return -3;
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_talralix_pdfront_nativeinterface_LJJSUSBDeviceScreen_setBacklightBrightness(JNIEnv *env, jclass cls, jlong handle, jint percent) {
    device_t *d = (device_t *) (intptr_t) handle;
    char path[PATH_MAX + 16];
    snprintf(path, sizeof path, "%s/brightness", d->dir);
    FILE *f = is_dir(d->dir) ? fopen(path, "w") : NULL;
    if (!f) return -1;
    fprintf(f, "%d\n", percent);
    fclose(f);
    return 0;
}

JNIEXPORT jint JNICALL Java_kr_co_talralix_pdfront_nativeinterface_LJJSUSBDeviceScreen_setDefaultScreen(JNIEnv *env, jclass cls, jlong handle) {
    device_t *d = (device_t *) (intptr_t) handle;
    char path[PATH_MAX + 16];
    snprintf(path, sizeof path, "%s/frame.ppm", d->dir);
    remove(path);
    return 0;
}

JNIEXPORT void JNICALL Java_kr_co_talralix_pdfront_nativeinterface_LJJSUSBDeviceScreen_closeDevice(JNIEnv *env, jclass cls, jlong handle) {
    free((device_t *) (intptr_t) handle);
}

JNIEXPORT jobject JNICALL Java_kr_co_talralix_pdfront_nativeinterface_LJJSUSBDeviceTouch_openDevice(JNIEnv *env, jclass cls, jstring serial, jint vid, jint pid) {
    device_t *d = open_device(env, serial);
    if (!d) return NULL;
    struct stat st;
    strncat(d->dir, "/touch", sizeof d->dir - strlen(d->dir) - 1);
    /* Only touches appended after the device was opened count. */
    d->offset = stat(d->dir, &st) == 0 ? (long) st.st_size : 0;
    jobject obj = (*env)->AllocObject(env, cls);
    set_str(env, obj, "path", d->dir);
    set_int(env, obj, "xMax", SCREEN_WIDTH);
    set_int(env, obj, "yMax", SCREEN_HEIGHT);
    set_long(env, obj, "hidDeviceHandle", (jlong) (intptr_t) d);
    return obj;
}

/* 0 with the report filled while an unread line is there, 1 when none is left, negative when unplugged. */
JNIEXPORT jint JNICALL Java_kr_co_talralix_pdfront_nativeinterface_LJJSUSBDeviceTouch_getTouchReport(JNIEnv *env, jclass cls, jlong handle, jobject report) {
    device_t *d = (device_t *) (intptr_t) handle;
    char folder[PATH_MAX], line[256];
    snprintf(folder, sizeof folder, "%s", d->dir);
    *strrchr(folder, '/') = 0;
    if (!is_dir(folder)) return -1;
    FILE *f = fopen(d->dir, "r");
    if (!f) return 1;
    int result = 1, x, y, down;
    fseek(f, d->offset, SEEK_SET);
    while (result == 1 && fgets(line, sizeof line, f) && strchr(line, '\n')) {
        d->offset += (long) strlen(line);
        if (sscanf(line, "%d %d %d", &x, &y, &down) == 3) {
            set_int(env, report, "reportId", 1);
            set_int(env, report, "x", x);
            set_int(env, report, "y", y);
            set_int(env, report, "downUp", down);
            result = 0;
        }
    }
    fclose(f);
    return result;
}

JNIEXPORT void JNICALL Java_kr_co_talralix_pdfront_nativeinterface_LJJSUSBDeviceTouch_closeDevice(JNIEnv *env, jclass cls, jlong handle) {
    free((device_t *) (intptr_t) handle);
}

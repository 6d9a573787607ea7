/*
 * Stand-in for the native backend (pd_backend-0.1.0), windows part: AppWindow, KeySender,
 * CaptureWindow and TouchWindow, done through Xlib and XTest on the X server that DISPLAY names.
 */
#include <limits.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <X11/Xlib.h>
#include <X11/Xutil.h>
#include <X11/Xatom.h>
#include <X11/keysym.h>
#include <X11/extensions/XTest.h>

#include "pd_backend.h"

/* X errors on our own connections are recorded instead of ending the process. */
static __thread int x_error;
static XErrorHandler prev_handler;
static Display *ours[64];
static pthread_mutex_t ours_lock = PTHREAD_MUTEX_INITIALIZER;

static int on_x_error(Display *dpy, XErrorEvent *e) {
    for (int i = 0; i < 64; i++) {
        if (ours[i] == dpy) {
            x_error = e->error_code;
            return 0;
        }
    }
    return prev_handler ? prev_handler(dpy, e) : 0;
}

/*
 * GDK swaps the process-wide handler while it traps errors and puts back the one it found, so ours
 * is put in again before each use; errors on other connections go on to the handler it replaced.
 */
static void install_handler(void) {
    XErrorHandler current = XSetErrorHandler(on_x_error);
    if (current != on_x_error) prev_handler = current;
}

static Display *open_display(void) {
    install_handler();
    Display *dpy = XOpenDisplay(NULL);
    if (!dpy) return NULL;
    pthread_mutex_lock(&ours_lock);
    for (int i = 0; i < 64; i++) {
        if (!ours[i]) { ours[i] = dpy; break; }
    }
    pthread_mutex_unlock(&ours_lock);
    return dpy;
}

static void close_display(Display *dpy) {
    pthread_mutex_lock(&ours_lock);
    for (int i = 0; i < 64; i++) {
        if (ours[i] == dpy) ours[i] = NULL;
    }
    pthread_mutex_unlock(&ours_lock);
    XCloseDisplay(dpy);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    XInitThreads();
    return JNI_VERSION_1_8;
}

void set_int(JNIEnv *env, jobject obj, const char *name, int value) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

void set_long(JNIEnv *env, jobject obj, const char *name, jlong value) {
    (*env)->SetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J"), value);
}

void set_str(JNIEnv *env, jobject obj, const char *name, const char *value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "Ljava/lang/String;");
    (*env)->SetObjectField(env, obj, f, (*env)->NewStringUTF(env, value));
}

jlong get_long(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetLongField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "J"));
}

#define FNV_OFFSET 1469598103934665603ULL

/* One FNV-1a step: the icon hash and the capture's change check both use it. */
static uint64_t fnv(uint64_t hash, uint32_t value) {
    return (hash ^ value) * 1099511628211ULL;
}

/* A property's items, or NULL; free with XFree. */
static unsigned char *get_prop(Display *dpy, Window w, const char *name, Atom type, unsigned long *n) {
    Atom actual;
    int format;
    unsigned long after;
    unsigned char *data = NULL;
    *n = 0;
    if (XGetWindowProperty(dpy, w, XInternAtom(dpy, name, False), 0, 1L << 24, False, type,
                           &actual, &format, n, &after, &data) != Success || x_error) {
        x_error = 0;
        return NULL;
    }
    if (!data || actual == None) {
        if (data) XFree(data);
        *n = 0;
        return NULL;
    }
    return data;
}

static long window_pid(Display *dpy, Window w) {
    unsigned long n;
    unsigned char *data = get_prop(dpy, w, "_NET_WM_PID", XA_CARDINAL, &n);
    long pid = (data && n) ? ((long *) data)[0] : 0;
    if (data) XFree(data);
    return pid;
}

/* The WM_CLASS class of w, or 0 when it has none. */
static int window_class(Display *dpy, Window w, char *out, size_t size) {
    XClassHint hint = {0};
    if (!XGetClassHint(dpy, w, &hint) || x_error) {
        x_error = 0;
        return 0;
    }
    snprintf(out, size, "%s", hint.res_class ? hint.res_class : "");
    if (hint.res_name) XFree(hint.res_name);
    if (hint.res_class) XFree(hint.res_class);
    return 1;
}

static jobject make_app_window(JNIEnv *env, Display *dpy, Window w, Window myself) {
    char cls[512] = "", exe[PATH_MAX] = "", title[1024] = "";
    unsigned long n;
    unsigned char *data;
    if (!window_class(dpy, w, cls, sizeof cls)) cls[0] = 0;

    long pid = window_pid(dpy, w);
    if (pid > 0) {
        char link[64];
        snprintf(link, sizeof link, "/proc/%ld/exe", pid);
        ssize_t len = readlink(link, exe, sizeof exe - 1);
        exe[len > 0 ? len : 0] = 0;
    }

    data = get_prop(dpy, w, "_NET_WM_NAME", XInternAtom(dpy, "UTF8_STRING", False), &n);
    if (!data) data = get_prop(dpy, w, "WM_NAME", AnyPropertyType, &n);
    if (data) {
        snprintf(title, sizeof title, "%.*s", (int) n, (char *) data);
        XFree(data);
    }

    uint64_t hash = 0;
    data = get_prop(dpy, w, "_NET_WM_ICON", XA_CARDINAL, &n);
    if (data) {
        hash = FNV_OFFSET;
        for (unsigned long i = 0; i < n; i++) hash = fnv(hash, (uint32_t) ((long *) data)[i]);
        XFree(data);
    }

    Window transient = 0;
    if (!XGetTransientForHint(dpy, w, &transient) || x_error) transient = 0;
    x_error = 0;
    jboolean parent_me = pid == getpid() || (myself && transient == myself);

    jclass c = (*env)->FindClass(env, NI "AppWindow");
    jmethodID ctor = (*env)->GetMethodID(env, c, "<init>",
        "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;JJZ)V");
    return (*env)->NewObject(env, c, ctor, (*env)->NewStringUTF(env, cls), (*env)->NewStringUTF(env, exe),
                             (*env)->NewStringUTF(env, title), (jlong) hash, (jlong) w, parent_me);
}

/* The window's attributes; 0 when the window is gone. */
static int window_attributes(Display *dpy, Window w, XWindowAttributes *a) {
    int ok = XGetWindowAttributes(dpy, w, a) && !x_error;
    x_error = 0;
    return ok;
}

/* A connection of its own for one window, or NULL when there is no X server or the window is gone. */
static Display *open_for_window(Window w) {
    XWindowAttributes a;
    Display *dpy = open_display();
    if (dpy && !window_attributes(dpy, w, &a)) {
        close_display(dpy);
        return NULL;
    }
    return dpy;
}

static int is_viewable(Display *dpy, Window w) {
    XWindowAttributes a;
    return window_attributes(dpy, w, &a) && a.map_state == IsViewable && !a.override_redirect;
}

/* Viewable top-level program windows: the window manager's client list, else root's children with WM_CLASS. */
static Window *top_level_windows(Display *dpy, unsigned long *count) {
    char cls[512];
    unsigned long n = 0, kept = 0;
    Window *list = (Window *) get_prop(dpy, DefaultRootWindow(dpy), "_NET_CLIENT_LIST", XA_WINDOW, &n);
    Window *out = malloc(sizeof(Window) * (n + 1));
    if (list) {
        for (unsigned long i = 0; i < n; i++) {
            if (is_viewable(dpy, list[i])) out[kept++] = list[i];
        }
        XFree(list);
    } else {
        Window root, parent, *children = NULL;
        unsigned int nc = 0;
        XQueryTree(dpy, DefaultRootWindow(dpy), &root, &parent, &children, &nc);
        out = realloc(out, sizeof(Window) * (nc + 1));
        for (unsigned int i = 0; i < nc; i++) {
            if (is_viewable(dpy, children[i]) && window_class(dpy, children[i], cls, sizeof cls)) {
                out[kept++] = children[i];
            }
        }
        if (children) XFree(children);
    }
    *count = kept;
    return out;
}

JNIEXPORT jobjectArray JNICALL Java_kr_co_talralix_pdfront_nativeinterface_AppWindow_getCurrentAppWindows(JNIEnv *env, jclass cls) {
    jclass c = (*env)->FindClass(env, NI "AppWindow");
    Display *dpy = open_display();
    if (!dpy) return (*env)->NewObjectArray(env, 0, c, NULL);
    unsigned long n;
    Window *windows = top_level_windows(dpy, &n);
    jobjectArray result = (*env)->NewObjectArray(env, (jsize) n, c, NULL);
    for (unsigned long i = 0; i < n; i++) {
        (*env)->SetObjectArrayElement(env, result, (jsize) i, make_app_window(env, dpy, windows[i], 0));
    }
    free(windows);
    close_display(dpy);
    return result;
}

JNIEXPORT jobject JNICALL Java_kr_co_talralix_pdfront_nativeinterface_AppWindow_getMyselfAppWindow(JNIEnv *env, jclass cls) {
    Display *dpy = open_display();
    if (!dpy) return NULL;
    unsigned long n;
    jobject result = NULL;
    Window *windows = top_level_windows(dpy, &n);
    for (unsigned long i = 0; i < n && !result; i++) {
        if (window_pid(dpy, windows[i]) == getpid()) result = make_app_window(env, dpy, windows[i], 0);
    }
    free(windows);
    close_display(dpy);
    return result;
}

JNIEXPORT jlong JNICALL Java_kr_co_talralix_pdfront_nativeinterface_AppWindow_initGetCurrentAppWindow(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) open_display();
}

JNIEXPORT void JNICALL Java_kr_co_talralix_pdfront_nativeinterface_AppWindow_releaseGetCurrentAppWindow(JNIEnv *env, jclass cls, jlong h) {
    if (h) close_display((Display *) (intptr_t) h);
}

JNIEXPORT jobject JNICALL Java_kr_co_talralix_pdfront_nativeinterface_AppWindow_getCurrentAppWindow(JNIEnv *env, jclass cls, jlong h, jlong myself) {
    Display *dpy = (Display *) (intptr_t) h;
    install_handler();
    Window root = DefaultRootWindow(dpy), w = 0;
    unsigned long n;
    char name[512];
    Window *active = (Window *) get_prop(dpy, root, "_NET_ACTIVE_WINDOW", XA_WINDOW, &n);
    if (active) {
        w = n ? active[0] : 0;
        XFree(active);
    } else {
        int revert;
        XGetInputFocus(dpy, &w, &revert);
        if (w == PointerRoot) {
            /* Focus follows the pointer: the window under it has the keyboard. */
            Window r, child = 0;
            int rx, ry, wx, wy;
            unsigned int mask;
            XQueryPointer(dpy, root, &r, &child, &rx, &ry, &wx, &wy, &mask);
            w = child;
        }
        /* Walk up to the first window with WM_CLASS, or to the top-level window. */
        while (w && w != root && !window_class(dpy, w, name, sizeof name)) {
            Window r, parent = 0, *children = NULL;
            unsigned int nc;
            if (!XQueryTree(dpy, w, &r, &parent, &children, &nc) || x_error) parent = 0;
            x_error = 0;
            if (children) XFree(children);
            if (parent == root && window_pid(dpy, w) != getpid()) parent = 0;
            if (parent == root) break;
            w = parent;
        }
    }
    if (!w || w == root) return NULL;
    return make_app_window(env, dpy, w, (Window) myself);
}

/* The X keysym of a JavaFX KeyCode name, or NoSymbol. */
static KeySym key_sym(const char *name) {
    static const struct { const char *fx; KeySym sym; } table[] = {
        {"ENTER", XK_Return}, {"SPACE", XK_space}, {"ESCAPE", XK_Escape}, {"TAB", XK_Tab},
        {"BACK_SPACE", XK_BackSpace}, {"DELETE", XK_Delete}, {"INSERT", XK_Insert}, {"HOME", XK_Home},
        {"END", XK_End}, {"PAGE_UP", XK_Prior}, {"PAGE_DOWN", XK_Next}, {"UP", XK_Up}, {"DOWN", XK_Down},
        {"LEFT", XK_Left}, {"RIGHT", XK_Right}, {"COMMA", XK_comma}, {"PERIOD", XK_period},
        {"SLASH", XK_slash}, {"SEMICOLON", XK_semicolon}, {"EQUALS", XK_equal}, {"MINUS", XK_minus},
        {"OPEN_BRACKET", XK_bracketleft}, {"CLOSE_BRACKET", XK_bracketright}, {"BACK_SLASH", XK_backslash},
        {"QUOTE", XK_apostrophe}, {"BACK_QUOTE", XK_grave}, {"PRINTSCREEN", XK_Print}, {"PAUSE", XK_Pause},
        {"CAPS", XK_Caps_Lock}, {"MULTIPLY", XK_KP_Multiply}, {"ADD", XK_KP_Add},
        {"SUBTRACT", XK_KP_Subtract}, {"DIVIDE", XK_KP_Divide}, {"DECIMAL", XK_KP_Decimal},
    };
    for (size_t i = 0; i < sizeof table / sizeof table[0]; i++) {
        if (!strcmp(name, table[i].fx)) return table[i].sym;
    }
    if (strlen(name) == 1 && name[0] >= 'A' && name[0] <= 'Z') return XK_a + (name[0] - 'A');
    if (!strncmp(name, "DIGIT", 5) && strlen(name) == 6) return XK_0 + (name[5] - '0');
    if (!strncmp(name, "NUMPAD", 6) && strlen(name) == 7) return XK_KP_0 + (name[6] - '0');
    if (name[0] == 'F' && atoi(name + 1) >= 1 && atoi(name + 1) <= 24) return XK_F1 + atoi(name + 1) - 1;
    return XStringToKeysym(name);
}

/* Called as UserButton calls it: the KeyCode name, then the shift, ctrl, alt and meta flags. */
JNIEXPORT void JNICALL Java_kr_co_talralix_pdfront_nativeinterface_KeySender_sendKey(JNIEnv *env, jclass cls, jstring keyName, jint shift, jint ctrl, jint alt, jint meta) {
    const char *name = (*env)->GetStringUTFChars(env, keyName, NULL);
    KeySym sym = key_sym(name);
    (*env)->ReleaseStringUTFChars(env, keyName, name);
    Display *dpy = open_display();
    if (!dpy) return;
    KeyCode key = sym == NoSymbol ? 0 : XKeysymToKeycode(dpy, sym);
    KeyCode meta_key = XKeysymToKeycode(dpy, XK_Meta_L);
    KeyCode mods[4] = {
        shift ? XKeysymToKeycode(dpy, XK_Shift_L) : 0,
        ctrl ? XKeysymToKeycode(dpy, XK_Control_L) : 0,
        alt ? XKeysymToKeycode(dpy, XK_Alt_L) : 0,
        meta ? (meta_key ? meta_key : XKeysymToKeycode(dpy, XK_Super_L)) : 0,
    };
    if (key) {
        for (int i = 0; i < 4; i++) if (mods[i]) XTestFakeKeyEvent(dpy, mods[i], True, 0);
        XTestFakeKeyEvent(dpy, key, True, 0);
        XTestFakeKeyEvent(dpy, key, False, 0);
        for (int i = 3; i >= 0; i--) if (mods[i]) XTestFakeKeyEvent(dpy, mods[i], False, 0);
        XSync(dpy, False);
    }
    close_display(dpy);
}

typedef struct {
    Display *dpy;
    Window window;
    int width, height;
    unsigned char *buffer;
    uint64_t last_hash;
} capture_t;

JNIEXPORT jobject JNICALL Java_kr_co_talralix_pdfront_nativeinterface_CaptureWindow_initCaptureWindow(JNIEnv *env, jclass cls, jint width, jint height, jlong window) {
    if (width <= 0 || height <= 0) return NULL;
    Display *dpy = open_for_window((Window) window);
    if (!dpy) return NULL;
    capture_t *c = calloc(1, sizeof *c);
    c->dpy = dpy;
    c->window = (Window) window;
    c->width = width;
    c->height = height;
    c->buffer = calloc((size_t) width * height, 4);
    jobject obj = (*env)->AllocObject(env, cls);
    set_long(env, obj, "handle", (jlong) (intptr_t) c);
    jobject buffer = (*env)->NewDirectByteBuffer(env, c->buffer, (jlong) width * height * 4);
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, "captureBuffer", "Ljava/nio/ByteBuffer;"), buffer);
    return obj;
}

/* 0 when the picture changed since the last capture, 1 when not, negative when the window is gone. */
JNIEXPORT jint JNICALL Java_kr_co_talralix_pdfront_nativeinterface_CaptureWindow_captureWindow(JNIEnv *env, jclass cls, jobject obj) {
    capture_t *c = (capture_t *) (intptr_t) get_long(env, obj, "handle");
    XWindowAttributes a;
    install_handler();
    if (!window_attributes(c->dpy, c->window, &a)) return -1;
    /* Only the part of the window on the screen can be read; the rest stays black. */
    Window child;
    int rx, ry;
    XTranslateCoordinates(c->dpy, c->window, a.root, 0, 0, &rx, &ry, &child);
    int x0 = rx < 0 ? -rx : 0, y0 = ry < 0 ? -ry : 0;
    int x1 = a.width, y1 = a.height;
    if (rx + x1 > WidthOfScreen(a.screen)) x1 = WidthOfScreen(a.screen) - rx;
    if (ry + y1 > HeightOfScreen(a.screen)) y1 = HeightOfScreen(a.screen) - ry;
    if (x1 <= x0 || y1 <= y0) return 1;
    XImage *img = XGetImage(c->dpy, c->window, x0, y0, x1 - x0, y1 - y0, AllPlanes, ZPixmap);
    if (!img || x_error) {
        x_error = 0;
        if (img) XDestroyImage(img);
        return -2;
    }
    uint64_t hash = FNV_OFFSET;
    for (int y = 0; y < c->height; y++) {
        int sy = (int) ((long) y * a.height / c->height);
        for (int x = 0; x < c->width; x++) {
            int sx = (int) ((long) x * a.width / c->width);
            unsigned long p = sx >= x0 && sx < x1 && sy >= y0 && sy < y1 ? XGetPixel(img, sx - x0, sy - y0) : 0;
            unsigned char *d = c->buffer + ((size_t) y * c->width + x) * 4;
            d[0] = p & 0xff;
            d[1] = (p >> 8) & 0xff;
            d[2] = (p >> 16) & 0xff;
            d[3] = 0xff;
            hash = fnv(hash, p & 0xffffff);
        }
    }
    XDestroyImage(img);
    int same = hash == c->last_hash;
    c->last_hash = hash;
    return same ? 1 : 0;
}

JNIEXPORT void JNICALL Java_kr_co_talralix_pdfront_nativeinterface_CaptureWindow_closeCaptureWindow(JNIEnv *env, jclass cls, jobject obj) {
    capture_t *c = (capture_t *) (intptr_t) get_long(env, obj, "handle");
    close_display(c->dpy);
    free(c->buffer);
    free(c);
}

typedef struct {
    Display *dpy;
    Window window;
    int touch_width, touch_height;
    int down;
} touch_window_t;

/* Called as PaneAppStreamingScreen calls it: the window, then the touch panel's width and height. */
JNIEXPORT jobject JNICALL Java_kr_co_talralix_pdfront_nativeinterface_TouchWindow_open(JNIEnv *env, jclass cls, jlong window, jint touchWidth, jint touchHeight) {
    Display *dpy = open_for_window((Window) window);
    if (!dpy) return NULL;
    touch_window_t *t = calloc(1, sizeof *t);
    t->dpy = dpy;
    t->window = (Window) window;
    t->touch_width = touchWidth;
    t->touch_height = touchHeight;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(J)V");
    return (*env)->NewObject(env, cls, ctor, (jlong) (intptr_t) t);
}

JNIEXPORT void JNICALL Java_kr_co_talralix_pdfront_nativeinterface_TouchWindow_touch_1event(JNIEnv *env, jclass cls, jlong handle, jboolean down, jint x, jint y) {
    touch_window_t *t = (touch_window_t *) (intptr_t) handle;
    XWindowAttributes a;
    Window child;
    int rx, ry;
    install_handler();
    if (!window_attributes(t->dpy, t->window, &a) ||
        !XTranslateCoordinates(t->dpy, t->window, DefaultRootWindow(t->dpy), 0, 0, &rx, &ry, &child)) {
        x_error = 0;
        return;
    }
    int tw = t->touch_width > 0 ? t->touch_width : a.width;
    int th = t->touch_height > 0 ? t->touch_height : a.height;
    XTestFakeMotionEvent(t->dpy, -1, rx + (int) ((long) x * a.width / tw), ry + (int) ((long) y * a.height / th), 0);
    if (down != t->down) XTestFakeButtonEvent(t->dpy, 1, down, 0);
    t->down = down;
    XSync(t->dpy, False);
}

JNIEXPORT void JNICALL Java_kr_co_talralix_pdfront_nativeinterface_TouchWindow_close(JNIEnv *env, jclass cls, jlong handle) {
    touch_window_t *t = (touch_window_t *) (intptr_t) handle;
    if (t->down) XTestFakeButtonEvent(t->dpy, 1, False, 0);
    close_display(t->dpy);
    free(t);
}

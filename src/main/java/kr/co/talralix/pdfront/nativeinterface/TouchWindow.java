package kr.co.talralix.pdfront.nativeinterface;

public class TouchWindow {

    long handle = 0;

    /**
     * Package-private, so outside code gets instances only through open.
     */
    TouchWindow(long handle) {
        this.handle = handle;
    }

    /**
     * touchWidth and touchHeight are the touch panel's span, which touchEvent's x and y are scaled from.
     */
    public static native TouchWindow open(long windowHandle, int touchWidth, int touchHeight);

    public void touchEvent(boolean downUp, int x, int y) {
        if (handle == 0) {
            throw new IllegalStateException("TouchWindow not opened");
        }
        touch_event(handle, downUp, x, y);
    }

    private static native void touch_event(long handle, boolean downUp, int x, int y);

    public void close() {
        if (handle == 0) return;

        close(handle);
        // Reset so touchEvent throws and a second close returns at once.
        handle = 0;
    }

    private static native void close(long handle);
}

/*
 * initCaptureWindow builds the object for a width, height and window handle. capture then runs the
 * native grab on it, and close frees it.
 */
package kr.co.talralix.pdfront.nativeinterface;

import java.nio.ByteBuffer;

public class CaptureWindow {

    public long handle;

    public ByteBuffer captureBuffer;

    public static native CaptureWindow initCaptureWindow(int width, int height, long windowHandle);

    private static native int captureWindow(CaptureWindow capWindow);

    public int capture() {
        if (handle == 0) {
            throw new IllegalStateException("CaptureWindow not initialized");
        }
        return captureWindow(this);
    }

    private static native void closeCaptureWindow(CaptureWindow capWindow);

    public void close() {
        if (handle == 0) {
            return;
        }
        closeCaptureWindow(this);
        // Zeroing the handle turns later close calls into no-ops and makes capture throw.
        handle = 0;
    }
}

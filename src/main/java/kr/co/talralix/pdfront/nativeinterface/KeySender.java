package kr.co.talralix.pdfront.nativeinterface;

public class KeySender {
    /**
     * The target window is chosen by wmClassName, not by a window handle.
     */
    public static native void sendKey(String wmClassName, int keyCode, int keyDown, int modifier, int keyMask);
}

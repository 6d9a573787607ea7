package kr.co.talralix.pdfront.nativeinterface;

public class KeySender {
    /**
     * keyCodeName is a JavaFX KeyCode name; the modifiers are 1 or 0. The key goes to the window that has focus.
     */
    public static native void sendKey(String keyCodeName, int shift, int ctrl, int alt, int meta);
}

/*
 * Holds one window's class name, executable path, title, icon hash, native handle and isParentMe
 * flag, all filled in by native methods. Windows are fetched all at once, for this application
 * alone, or one by one: initGetCurrentAppWindow's value is the h passed to getCurrentAppWindow and
 * is then released with releaseGetCurrentAppWindow.
 */
package kr.co.talralix.pdfront.nativeinterface;

/**
 * 창(Window)의 구조체 역할을 하는 클래스
 */
public class AppWindow {
    public String wmClassName;
    public String execPath;
    public String windowTitle;
    public long iconHash;
    public long windowHandle;
    public boolean isParentMe;

    // 기본 생성자
    public AppWindow() {}

    public AppWindow(String wmClassName, String execPath, String windowTitle, long iconHash, long windowHandle, boolean isParentMe) {
        this.wmClassName = wmClassName;
        this.execPath = execPath;
        this.windowTitle = windowTitle;
        this.iconHash = iconHash;
        this.windowHandle = windowHandle;
        this.isParentMe = isParentMe;
    }

    public static native AppWindow [] getCurrentAppWindows();

    public static native long initGetCurrentAppWindow();
    public static native AppWindow getCurrentAppWindow(long h, long winId);
    public static native void releaseGetCurrentAppWindow(long h);

    public static native AppWindow getMyselfAppWindow();

    /**
     * Returns false whenever either side lacks a class name or executable path, and it ignores
     * title and handle. For example, the same class and path with icon hashes 0x1 and 0x2 match
     * only when checkIcon is false.
     */
    public boolean isSame(AppWindow other, boolean checkIcon) {
        if (wmClassName == null || execPath == null || other.wmClassName == null || other.execPath == null)
            return false;

        if (wmClassName.equals(other.wmClassName) && execPath.equals(other.execPath)) {
            if (checkIcon) {
                return iconHash == other.iconHash;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return "["+wmClassName + "][" +
                windowTitle + "][winHandle:" +
                String.format("0x%x", windowHandle) + "][icon:" +
                String.format("0x%x", iconHash) + "][" +
                execPath + "][isParentMe:" +
                isParentMe + "]";
    }
}

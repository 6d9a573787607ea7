/*
 * Returns the first window whose WM class name equals the target's class name, ignoring executable
 * path; null when none match.
 */
package kr.co.talralix.pdfront

import kr.co.talralix.pdfront.nativeinterface.AppWindow

object AppWindowMatcher {
    fun matchAppWindow(appWindows: List<AppWindow>, targetAppData: TargetAppData): AppWindow? {
        for (appWindow in appWindows) {
            if (appWindow.wmClassName == targetAppData.className) {
                return appWindow
            }
        }
        return null
    }
}

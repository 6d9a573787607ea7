package kr.co.talralix.pdfront

import javafx.animation.Animation
import javafx.animation.KeyFrame
import javafx.animation.Timeline
import javafx.util.Duration
import kr.co.talralix.pdfront.nativeinterface.AppWindow

/**
 * 현재 포커스된 프로그램을 자동으로 찾아서 설정하는 기능을 담당.
 */
object FocusAppDetector {
    private var handle: Long = 0
    private val lockForAccessAppWindow: Any = Any()
    
    /**
     * 포커스 된 앱을 반환.
     */
    fun getCurrentAppWindow(): AppWindow? = synchronized(lockForAccessAppWindow) {
        // A handle of 0 means not started, failed to start, or already stopped.
        if (handle != 0L) {
            AppWindow.getCurrentAppWindow(handle, SharedData.appWindowMyself?.windowHandle ?: 0)
        }
        else null
    }
    
    // true이면 타이머가 포커스 탐색을 건너뜀.
    private var skip = false
    
    /**
     * Polls every 300 ms on the JavaFX thread, so SharedData can be updated here directly.
     */
    private val timer = Timeline(KeyFrame(Duration.millis(300.0), {
        // 스트리밍 중인 앱이 없을 때만 탐색.
        if (SharedData.streamingApp == null && !skip) {
            val currentApp: AppWindow? = getCurrentAppWindow()
            if (currentApp != null) {
                setFocusApp(currentApp)
            }
            else {
                // 포커스된 앱을 얻지 못하면 선택 해제.
                SharedData.selectedApp = null
                previousApp = null
            }
        }
    }))
    
    /**
     * 탐색용 타이머 재생.
     */
    fun start() {
        println("Starting FocusAppDetector")
        
        handle = AppWindow.initGetCurrentAppWindow()
        // On failure the timer is never played, so detection stays off until start succeeds.
        if (handle == 0L) {
            println("Failed to initialize FocusAppDetector")
            return
        }
        
        timer.play()
    }
    
    /**
     * 탐색용 타이머 정지 및 핸들 해제.
     */
    fun stop() {
        // Resetting to 0 prevents a second release and makes getCurrentAppWindow return null.
        if (handle != 0L) {
            AppWindow.releaseGetCurrentAppWindow(handle)
            handle = 0
        }
        
        timer.stop()
    }
    
    init {
        timer.cycleCount = Animation.INDEFINITE
    }
    
    private var previousApp: AppWindow? = null
    
    /**
     * 포커스 된 프로그램을 탐색해서 등록. 이미 같은게 등록되어 있다면 아무일도 하지 않음.
     */
    private fun setFocusApp(currentApp: AppWindow) {
        // 부모가 현재 프로그램인 경우 그대로 둠.
        if (currentApp.isParentMe) {
            return
        }
        
        // 창이 포커스 되어 있지 않으면 통과.
        if (SharedData.stage?.isFocused == false) {
            val wmClassName = currentApp.wmClassName
            
            // LJJS 전용 프로그램을 띄우려는 경우에는 자동 등록에서 제외.
            if (wmClassName == "kr.co.talralix.pdfront.LJJSApplication") {
                return
            }
            
            // 이전에 감지된 것과 같으면 무시.
            val lastDetectedApp = previousApp
            // Updates selectedApp only when the window differs from the last one detected, not on
            // every tick.
            if (lastDetectedApp == null) {
                previousApp = currentApp
            }
            else {
                if (currentApp.isSame(lastDetectedApp, true)) {
                    return
                }
                
                previousApp = currentApp
            }
            
            println("${currentApp.wmClassName} / ${currentApp.execPath}")
            SharedData.selectedApp = currentApp
        }
    }
}

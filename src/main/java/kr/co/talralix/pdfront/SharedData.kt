/*
 * Holds app-wide state in a companion object whose setters push changes out to the panes. Setting
 * usbDevice mirrors it to PaneTop, and setting selectedApp refreshes the app info in two panes.
 * Setting streamingApp also swaps the right side of the stage's BorderPane root between button
 * streaming and app streaming. deviceDisconnected tears down both USB devices and every streaming
 * and touch worker.
 */
package kr.co.talralix.pdfront

import java.util.ResourceBundle

import javafx.scene.layout.BorderPane
import javafx.stage.Stage

import kr.co.talralix.pdfront.nativeinterface.AppWindow
import kr.co.talralix.pdfront.nativeinterface.LJJSUSBDeviceScreen
import kr.co.talralix.pdfront.nativeinterface.LJJSUSBDeviceTouch

class SharedData {
    companion object {
        var version: String = "Unknown"

        var usbDevice: LJJSUSBDeviceScreen? = null
            set(value) {
                field = value
                PaneTop.selectedDevice = value
            }

        var hidDevice: LJJSUSBDeviceTouch? = null

        /**
         * Loaded lazily, so AppConfig.load runs the first time msg is read, before its locale is
         * looked up.
         */
        val msg: ResourceBundle by lazy {
            AppConfig.load()
            ResourceBundle.getBundle("i18n.messages", AppConfig.locale())
        }

        var selectedApp: AppWindow? = null
            set(value) {
                field = value
                PaneLeft.updateAppInfo(value)
                PaneButtonScreen.updateAppInfo(value)
            }

        var stage: Stage? = null

        fun setLogWindowVisible(visible: Boolean) {
            stage?.let { s ->
                val root = s.scene.root as BorderPane
                if (visible) {
                    root.bottom = PaneLog
                    PaneLog.isVisible = true
                    PaneLog.isManaged = true
                } else {
                    root.bottom = null
                    PaneLog.isVisible = false
                    PaneLog.isManaged = false
                }
                // Resizes only a visible window, so hidden stages keep their size.
                if (s.isShowing) s.sizeToScene()
            }
        }

        /**
         * Closes both devices first; clearing usbDevice also clears PaneTop's selection. The panes
         * are stopped before ScreenStreamer.stop(true), which closes its own device reference and
         * waits up to one second for the streamer thread.
         */
        fun deviceDisconnected() {
            usbDevice?.close()
            usbDevice = null
            hidDevice?.close()
            hidDevice = null
            PaneButtonScreen.stopStreaming()
            PaneAppStreamingScreen.stopStreaming()
            ScreenStreamer.stop(true)
            TouchHandler.stop()
        }

        var streamingApp: AppWindow? = null
            set(value) {
                field = value
                PaneLeft.updateStreamingMode(value != null)
                PaneButtonScreen.updateStreamingMode(value != null)
                if (value != null) {
                    println("Streaming app set: ${value.wmClassName}")
                } else {
                    println("Streaming app cleared")
                }

                // Swap the right pane in the Scene
                val root = stage?.scene?.root
                // With no stage, or a root that is not a BorderPane, only the pane modes are
                // updated and no streaming is started or stopped.
                if (root is BorderPane) {
                    if (value != null) {
                        root.right = PaneAppStreamingScreen
                        // Button streaming stops before app streaming starts, so only one source
                        // runs at a time.
                        PaneButtonScreen.stopStreaming()
                        PaneAppStreamingScreen.startStreaming(value)
                    } else {
                        root.right = PaneButtonScreen
                        PaneButtonScreen.startStreaming()
                        PaneAppStreamingScreen.stopStreaming()
                    }
                }
            }

        var appWindowMyself: AppWindow? = null

        const val defaultButtonWidth = 150.0
        const val defaultButtonHeight = 100.0
        const val defaultButtonFontSize = 24.0
    }
}

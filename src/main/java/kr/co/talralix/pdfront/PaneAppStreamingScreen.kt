/*
 * Runs one capture loop for a chosen application window. startStreaming ends any earlier session,
 * checks the streamer's screen size, then starts a daemon thread that opens native capture and
 * touch windows and feeds frames into ScreenStreamer.frameQueue about every 50 ms. The volatile
 * fields are shared between the FX thread and that thread. captureRunning is the stop signal that
 * stopStreaming clears before joining, and the thread's finally block closes both native windows.
 */
package kr.co.talralix.pdfront

import javafx.application.Platform
import javafx.geometry.Pos
import javafx.scene.control.Label
import javafx.scene.layout.StackPane
import javafx.scene.layout.VBox
import javafx.scene.paint.Color

import kr.co.talralix.pdfront.nativeinterface.AppWindow
import kr.co.talralix.pdfront.nativeinterface.CaptureWindow
import kr.co.talralix.pdfront.nativeinterface.TouchWindow

/**
 * Streaming view that shows the currently selected application window.
 * Capture and touch handling run on a background thread.
 */
object PaneAppStreamingScreen : StackPane() {
    @Volatile
    var streamingApp: AppWindow? = null

    private val titleLabel = Label(SharedData.msg.getString("pane.appstreaming.title"))
    private val appName = Label("")
    private val appExec = Label("")

    @Volatile
    private var captureWindow: CaptureWindow? = null

    @Volatile
    var touchWindow: TouchWindow? = null

    @Volatile
    private var captureRunning = false

    private var captureThread: Thread? = null

    init {
        titleLabel.textFill = Color.WHITE
        appName.textFill = Color.WHITE
        appExec.textFill = Color.WHITE

        VBox(10.0).apply {
            alignment = Pos.CENTER
            children.addAll(titleLabel, appName, appExec)
        }.also { children.add(it) } // 자식 1개만 추가
    }

    fun startStreaming(appWindow: AppWindow) {
        // Stopping first asks the previous loop to end and waits up to a second for it before the
        // new session starts.
        stopStreaming()

        streamingApp = appWindow
        appName.text = appWindow.wmClassName
        appExec.text = appWindow.execPath
        val width = ScreenStreamer.screenWidth
        val height = ScreenStreamer.screenHeight

        // Either side being zero, for example 0x480, aborts before any thread or native window is
        // created and shows the size in the labels.
        if (width == 0 || height == 0) {
            println("Invalid screen dimensions: ${width}x${height}")
            appName.text = "Wrong Dimensions: ${width}x${height}"
            appExec.text = ""
            streamingApp = null
            return
        }

        captureRunning = true
        captureThread = Thread {
            var localCaptureWindow: CaptureWindow? = null
            try {
                localCaptureWindow = CaptureWindow.initCaptureWindow(
                    width,
                    height,
                    appWindow.windowHandle
                )
                // This branch runs on the capture thread, so label and streamingApp updates go
                // through Platform.runLater.
                if (localCaptureWindow == null) {
                    println("Failed to create capture window")
                    Platform.runLater {
                        appName.text = "Failed to create capture window"
                        appExec.text = ""
                        streamingApp = null
                    }
                    captureRunning = false
                    return@Thread
                }
                captureWindow = localCaptureWindow
                println("Capture window created successfully")

                // 터치 윈도우 설정
                touchWindow = TouchWindow.open(
                    appWindow.windowHandle,
                    TouchHandler.getTouchWidth(),
                    TouchHandler.getTouchHeight()
                ).also {
                    if (it != null) {
                        println("Touch window created successfully")
                    } else {
                        println("Failed to create touch window")
                    }
                }

                while (captureRunning) {
                    // While the streamer is paused or the app is cleared, the loop only sleeps,
                    // and the native windows stay open until captureRunning goes false.
                    if (ScreenStreamer.running && streamingApp != null) {
                        val code = localCaptureWindow.capture()
                        // Code 0 yields a frame and 1 is skipped silently; any other code is
                        // logged, and the loop continues.
                        if (code == 0) {
                            val frame = ScreenStreamerFrame(
                                null,
                                localCaptureWindow.captureBuffer
                            )
                            // Dropping the oldest queued frame before offering the new one keeps a
                            // slow consumer near the latest image instead of letting a backlog
                            // grow.
                            ScreenStreamer.frameQueue.poll()
                            ScreenStreamer.frameQueue.offer(frame)
                        } else if (code != 1) {
                            println("Failed to capture window: $code")
                        }
                    }
                    Thread.sleep(50)
                }
            } catch (t: Throwable) {
                println("Capture thread exception: ${t.message}")
                t.printStackTrace()
            } finally {
                // Each close runs in its own runCatching, so a failed capture close still lets the
                // touch window close; the fields are then nulled, so later touch events are
                // ignored.
                runCatching { localCaptureWindow?.close() }.onFailure {
                    println("Capture close failed: ${it.message}")
                }
                runCatching { touchWindow?.close() }.onFailure {
                    println("Touch close failed: ${it.message}")
                }
                captureWindow = null
                touchWindow = null
                captureRunning = false
            }
        }.apply {
            name = "Windows-Capture-Thread"
            isDaemon = true
            start()
        }
    }

    fun stopStreaming() {
        // The loop checks this flag after each 50 ms sleep, so the join normally returns quickly;
        // if a capture call blocks past a second, join gives up and the thread finishes on its
        // own.
        captureRunning = false
        try {
            captureThread?.join(1000)
        } catch (e: InterruptedException) {
        }
        captureThread = null
        streamingApp = null
        // Label text is changed directly here, so callers should be on the FX application thread,
        // as LJJSApplication.stop is.
        appName.text = ""
        appExec.text = ""
    }

    fun handleTouchEvent(downUp: Boolean, x: Int, y: Int) {
        touchWindow?.touchEvent(downUp, x, y)
    }
}

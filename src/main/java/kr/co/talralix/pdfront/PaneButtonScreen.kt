/*
 * Shows the selected application's name, executable path and its AppPane of buttons in a
 * vertically scrolling area, and can mirror the whole pane to the USB screen. updateAppInfo finds
 * or creates the matching TargetAppData in AppConfig.data.targetApps and hands it to setAppPane,
 * which swaps the scroll content and the appPane field; addButton and addButtons then forward to
 * that AppPane. startStreaming sizes a WritableImage from ScreenStreamer's screen size and starts
 * a timer that snapshots this pane into it and pushes frames to ScreenStreamer.frameQueue. Until
 * the screen size is nonzero, startStreaming does nothing.
 */
package kr.co.talralix.pdfront

import javafx.animation.AnimationTimer
import javafx.scene.SnapshotParameters
import javafx.scene.control.Label
import javafx.scene.control.ScrollPane
import javafx.scene.image.WritableImage
import javafx.scene.layout.AnchorPane
import javafx.scene.layout.Priority
import javafx.scene.layout.VBox

import kr.co.talralix.pdfront.nativeinterface.AppWindow

object PaneButtonScreen: AnchorPane() {
    private val vBox = VBox()
    private val scrollPane = ScrollPane()
    private val appName = Label()
    private val appExec = Label()
    private val snapshotParameters = SnapshotParameters()
    private val timer: AnimationTimer
    /**
     * Null until startStreaming sees a nonzero screen size; while null the timer skips capturing.
     * The one image is reused for every snapshot and shared by every frame.
     */
    private var captureImage: WritableImage? = null



    init {
        vBox.spacing = 10.0
        vBox.children += appName
        vBox.children += scrollPane
        children += vBox
        children += appExec
        setLeftAnchor(vBox, 5.0)
        setTopAnchor(vBox, 5.0)
        setRightAnchor(vBox, 5.0)
        setBottomAnchor(vBox, 20.0)
        appName.style = "-fx-text-fill: white;"
        appExec.style = "-fx-text-fill: white;"
        setRightAnchor(appExec, 5.0)
        setBottomAnchor(appExec, 5.0)
        scrollPane.styleClass.add("pane-right-bg-color")
        vBox.styleClass.add("pane-right-bg-color")
        vBox.isFillWidth = true
        VBox.setVgrow(scrollPane, Priority.ALWAYS)

        scrollPane.isFitToWidth = true // 너비만큼 확장
        scrollPane.hbarPolicy = ScrollPane.ScrollBarPolicy.NEVER // 수평 스크롤 비활성화
        scrollPane.vbarPolicy = ScrollPane.ScrollBarPolicy.AS_NEEDED // 세로 스크롤바 자동


        updateAppInfo(null)

        // handle runs on each JavaFX pulse with now in nanoseconds; lastTime starting at 0 lets
        // the first pulse through, and the 50,000,000 ns gate then caps captures at about 20 per
        // second.
        timer = object : AnimationTimer() {
            private var lastTime = 0L

            override fun handle(now: Long) {
                if (now - lastTime < 50_000_000L) return  // 50ms 제한
                lastTime = now

                // 스크린 사용 중지가 된 경우 무시
                if (!ScreenStreamer.running) {
                    return
                }

                val captureImageLocal = captureImage ?: return

                // Renders this whole AnchorPane, labels included, not only the scroll content.
                snapshot(snapshotParameters, captureImageLocal)

                // The frame carries the shared image and null; polling one old frame before
                // offering the new one keeps the consumer on the newest capture instead of a
                // backlog.
                val frame = ScreenStreamerFrame(
                    captureImageLocal,
                    null,
                )
                // 기존 프레임 제거
                ScreenStreamer.frameQueue.poll()
                // 새 프레임 삽입
                ScreenStreamer.frameQueue.offer(frame)
            }
        }
    }

    fun startStreaming() {
        val width = ScreenStreamer.screenWidth
        val height = ScreenStreamer.screenHeight
        // A zero dimension means the device size is unknown, so nothing is allocated or started.
        if (width == 0 || height == 0) return
        captureImage = WritableImage(width, height)
        timer.start()
    }

    /**
     * Only stops the timer; captureImage is kept, and the next startStreaming allocates a new one.
     */
    fun stopStreaming() {
        timer.stop()
    }

    // 스크롤 필요 여부 확인
    fun isScrollable(): Boolean {
        val content = scrollPane.content ?: return false
        val contentHeight = content.boundsInLocal.height
        val viewportHeight = scrollPane.viewportBounds.height
        // The 1 pixel margin keeps rounding from counting as scrollable, e.g. content 301.5
        // against viewport 300.8 gives false.
        return contentHeight > viewportHeight + 1
    }

    fun updateStreamingMode(appStreamingMode: Boolean) {
    }

    /**
     * The AppPane now in the scroll pane, or null when no app is selected; addButton and
     * addButtons refuse to act while it is null.
     */
    var appPane: AppPane? = null

    /**
     * Builds a new AppPane on every call, so the previous pane is dropped rather than reused.
     */
    private fun setAppPane(appData: TargetAppData?, appWindow: AppWindow? = null) {
        if (appData != null) {
            val appPaneNew = AppPane(appData)
            appPane = appPaneNew
            AnchorPane.setTopAnchor(appPaneNew, 10.0)
            AnchorPane.setLeftAnchor(appPaneNew, 10.0)
            AnchorPane.setRightAnchor(appPaneNew, 10.0)
            scrollPane.content = appPaneNew
            // When appWindow is null the template prints the literal text null for title and icon
            // hash.
            appName.text = "[${appData.className}] - [${appWindow?.windowTitle}/${appWindow?.iconHash}]"
            appExec.text = appData.exePath
        } else {
            appPane = null
            scrollPane.content = null
        }
    }

    fun updateAppInfo(appWindow: AppWindow?) {

        if (appWindow == null) {
            appName.text = SharedData.msg.getString("pane.right.no_app_selected")
            appExec.text = ""
            setAppPane(null)
            return
        }

        // 현재 appWindow 가 AppConfig.targetApp 에 포함되어 있는지 확인한다.
        // 포함 안되어 있으면 배열에 넣어주고 현재꺼에 대한 AppPane 을 출력한다.
        // 이미 있으면 그걸로 AppPane 을 출력하면 된다.
        var alreadyHasIt = false
        val className: String = appWindow.wmClassName
        println("PaneButtonScreen: $appWindow")
        // Each saved entry becomes a temporary AppWindow with empty title, 0 and false, compared
        // by isSame with true. Every match, not just the first, runs the body, so with duplicate
        // entries the last match is the one shown.
        for (appData in AppConfig.data.targetApps) {
            val savedAppWindow = AppWindow(
                appData.className, appData.exePath, "", appData.iconHash, 0, false)
            if (appWindow.isSame(savedAppWindow, true)) {
                for (buttonData in appData.buttons) {
                    println("  Button: ${buttonData.name} with hotkey ${buttonData.hotkey}")
                }
                // The matched entry's iconHash is overwritten in memory with the live window's
                // value.
                alreadyHasIt = true
                // 저장된 아이콘 해시를 현재 창의 값으로 변경
                appData.iconHash = appWindow.iconHash
                setAppPane(appData, appWindow)
            }
        }
        // With no match, a new entry from the window's class name, exec path and icon hash is
        // appended to the config list; no save happens here.
        if (alreadyHasIt == false) {
            val execPath: String = appWindow.execPath
            val newAppData = TargetAppData(
                className,
                execPath,
                appWindow.iconHash,
            )
            AppConfig.data.targetApps.add(newAppData)
            setAppPane(newAppData, appWindow)
        }
    }

    /**
     * Without a selected app the button is only logged and dropped.
     */
    fun addButton(buttonData: UserButtonData) {
        if (appPane == null) {
            println("No app selected. Cannot add button.")
            return
        }
        appPane?.addButton(buttonData)
    }

    fun addButtons(buttonDataList: List<UserButtonData>) {
        if (appPane == null) {
            println("No app selected. Cannot add buttons.")
            return
        }
        appPane?.addButtons(buttonDataList)
    }
}

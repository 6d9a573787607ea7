/*
 * Boots the JavaFX control panel. The companion initializer loads the native backend library
 * before any instance exists. start resets shared device state, builds a fixed-size BorderPane
 * around the singleton panes and the menu bar, and sends console output to the log pane. The
 * native self-window lookup and the focus detector wait until after the stage is shown, and stop
 * tears down detection, streaming, touch handling and both device handles.
 */
package kr.co.talralix.pdfront

import java.io.PrintStream
import java.util.Properties

import javafx.application.Application
import javafx.application.Platform
import javafx.scene.Scene
import javafx.scene.image.Image
import javafx.scene.layout.BorderPane
import javafx.scene.layout.Region
import javafx.scene.layout.VBox
import javafx.scene.text.Font
import javafx.stage.Stage

import kr.co.talralix.pdfront.nativeinterface.AppWindow

class LJJSApplication : Application() {
    companion object {
        init {
            // Runs once when the class is first initialized, so the backend is loaded before start
            // or anything after it calls into it.
            System.loadLibrary("pd_backend-0.1.0")
        }
    }

    override fun start(stage: Stage) {
        SharedData.stage = stage
        SharedData.usbDevice = null
        SharedData.hidDevice = null

        stage.isResizable = false

        // NanumGothic.ttf 폰트 로딩
        Font.loadFont(javaClass.getResourceAsStream("/NanumGothic.ttf"), 12.0)

        stage.icons.add(Image(javaClass.getResourceAsStream("/icon.png")))

        // load version.properties
        javaClass.getResourceAsStream("/version.properties")?.use { input ->
            val props = Properties()
            props.load(input)
            val version = props.getProperty("version", "Unknown")
            // This print runs before System.out is redirected below, so it reaches the original
            // console, not the log pane.
            println("LJJS Control Panel Version: $version")
            SharedData.version = version
        }

        // 먼저 BorderPane 생성
        val rootPane = BorderPane()
        rootPane.style = "-fx-font-family: 'Nanum Gothic';"

        // 왼쪽 패널 너비 200, 오른쪽 패널은 800
        val paneWidthLeft = 200.0
        val paneWidthRight = 800.0

        PaneAppStreamingScreen.styleClass.add("pane-right-bg-color")
        PaneAppStreamingScreen.prefWidth = paneWidthRight
        PaneAppStreamingScreen.prefHeight = 480.0
        // Pinning min and max to the preferred size keeps the pane at exactly 480 pixels high
        // whatever space the layout offers.
        PaneAppStreamingScreen.minHeight = Region.USE_PREF_SIZE
        PaneAppStreamingScreen.maxHeight = Region.USE_PREF_SIZE

        // 앱 창 목록이 채워진 Pane은 항상 표시
        PaneButtonScreen.styleClass.add("pane-right-bg-color")
        PaneButtonScreen.prefWidth = paneWidthRight
        PaneButtonScreen.prefHeight = 480.0
        PaneButtonScreen.minHeight = Region.USE_PREF_SIZE
        PaneButtonScreen.maxHeight = Region.USE_PREF_SIZE

        PaneLeft.style = "-fx-background-color: #4E6E81;" +
                "-fx-border-color: #3A5666;" +
                "-fx-border-width: 0 1 0 0;"        // 오른쪽만 1픽셀
        PaneLeft.prefWidth = paneWidthLeft

        val paneTop = VBox()

        val mainAppMenuBar = MainMenuBar()

        paneTop.children.add(mainAppMenuBar)

        PaneTop.style = "-fx-background-color: #3C3F41;" + // 중간톤 짙은 회색
                "-fx-border-color: #666666;" +
                "-fx-border-width: 0 0 1 0;"       // 아래쪽만 1픽셀
        PaneTop.prefHeight = 40.0
        paneTop.children.add(PaneTop)

        PaneLog.style = "-fx-background-color: lightcoral;" +
                "-fx-border-width: 2;" +
                "-fx-border-color: gray;"
        PaneLog.prefHeight = 200.0
        PaneLog.prefWidth = paneWidthLeft + paneWidthRight // 전체 너비에 맞게 설정

        // 전역 콘솔 출력 Pane에 연동 (System.out, System.err 모두)
        val paneLogStream = PrintStream(PaneLogOutputStream(PaneLog), true)
        System.setOut(paneLogStream)
        System.setErr(paneLogStream)

        // BorderPane 구성
        rootPane.left = PaneLeft
        rootPane.right = PaneButtonScreen
        rootPane.bottom = PaneLog
        rootPane.top = paneTop

        val scene = Scene(rootPane)

        stage.title = SharedData.msg.getString("app.title")
        stage.scene = scene

        // CSS 적용
        scene.stylesheets.add(javaClass.getResource("/style.css")!!.toExternalForm())

        SharedData.setLogWindowVisible(AppConfig.data.debugWindow)

        stage.show()

        println("LJJS Touch Paan App Version: ${SharedData.version}")
        println("Config file loaded: ${AppConfig.configFilePath()}")

        SharedData.streamingApp = null

        // Queued to run after start returns, so the native lookup of this app's own window happens
        // once the stage is shown, and detection starts only after that handle is stored.
        Platform.runLater {
            SharedData.appWindowMyself = AppWindow.getMyselfAppWindow()
            println("AppWindow myself: ${SharedData.appWindowMyself}")

            // BorderPane에 포커스 설정
            rootPane.requestFocus()

            // Start focused app detector
            FocusAppDetector.start()
        }
    }

    /**
     * JavaFX calls this after Platform.exit or when the last window closes; streaming is stopped,
     * and its capture thread joined, before the streamer and devices are released.
     */
    override fun stop() {
        super.stop()
        FocusAppDetector.stop()
        PaneButtonScreen.stopStreaming()
        ScreenStreamer.stop(true)
        SharedData.usbDevice?.close()
        TouchHandler.stop()
        SharedData.hidDevice?.close()
    }
}

// entry
fun main() {
    Application.launch(LJJSApplication::class.java)
}
